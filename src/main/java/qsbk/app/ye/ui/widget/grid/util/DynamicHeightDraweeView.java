/*
 * Once a positive ratio is set, it takes the height from the width spec alone and ignores the
 * height spec; a zero or negative ratio leaves measuring to SimpleDraweeView.
 */
package qsbk.app.ye.ui.widget.grid.util;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee whose height is its width times the height ratio, so a tile has its final size before
 * the image arrives.
 */
public class DynamicHeightDraweeView extends SimpleDraweeView {
    private double mHeightRatio;

    public DynamicHeightDraweeView(Context context) {
        super(context);
    }

    public DynamicHeightDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicHeightDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeightRatio(double ratio) {
        // Only a changed ratio requests layout, so setting the same ratio again does not trigger
        // one.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 with ratio 1.5 measures 450 tall, truncated toward zero.
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
