/*
 * Registers itself with the enclosing ParallaxScrollView at the start of every touch, so that view
 * can decide whether to keep each drag or leave it to this list.
 */
package qsbk.app.ye.ui.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import qsbk.app.ye.ui.widget.parallax.ParallaxScrollView;

/**
 * XListView inside a ParallaxScrollView: the scroll view moves until its header docks, then the
 * list scrolls.
 */
public class XInnerListView extends XListView {
    private ParallaxScrollView mParentScrollView;

    public XInnerListView(Context context) {
        super(context);
    }

    public XInnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentScrollView(ParallaxScrollView parentScrollView) {
        mParentScrollView = parentScrollView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only on down: the parent's intercept pass has just cleared the previous list, and it
        // uses this one for the moves that follow.
        if (mParentScrollView != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mParentScrollView.setInnerScrollView(this);
        }
        return super.dispatchTouchEvent(ev);
    }
}
