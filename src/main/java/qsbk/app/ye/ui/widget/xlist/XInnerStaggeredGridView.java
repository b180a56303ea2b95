/*
 * Registers this grid as the inner scroll view of an enclosing ParallaxScrollView on every
 * touch-down, then lets the staggered grid handle the event as usual. Call setParentScrollView
 * first; without a parent, touches are handled exactly as by the plain grid.
 */
package qsbk.app.ye.ui.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import qsbk.app.ye.ui.widget.parallax.ParallaxScrollView;

/**
 * Grid inside a ParallaxScrollView: the scroll view moves until its header docks, then the grid
 * scrolls.
 */
public class XInnerStaggeredGridView extends XStaggeredGridView {
    private ParallaxScrollView mParentScrollView;

    public XInnerStaggeredGridView(Context context) {
        super(context);
    }

    public XInnerStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentScrollView(ParallaxScrollView parentScrollView) {
        mParentScrollView = parentScrollView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event registers, so the parent is told before the base class handles the
        // rest of the gesture.
        if (mParentScrollView != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mParentScrollView.setInnerScrollView(this);
        }
        return super.dispatchTouchEvent(ev);
    }
}
