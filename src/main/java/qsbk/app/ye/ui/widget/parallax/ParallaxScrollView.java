/*
 * Stretches a header image in place of vertical overscroll and hands drags over to a nested list
 * once the content has scrolled far enough. overScrollBy grows the image while the content sits at
 * its top and shrinks it back before the content moves, and onTouchEvent animates any remaining
 * stretch back on release. For nested scrolling, the inner list registers itself on each down, and
 * onInterceptTouchEvent compares the scroll position with the hit-top height to decide whether
 * this view or that list gets each drag.
 */
package qsbk.app.ye.ui.widget.parallax;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;

/**
 * ScrollView whose header image grows while the content is pulled down past the top and springs
 * back on release. Once scrolled to the hit-top height the header is docked and an inner list
 * (see setInnerScrollView) takes the vertical drags until it is back at its own top.
 */
public class ParallaxScrollView extends ScrollView {
    /**
     * All listeners are called on every overScrollBy; a true from any of them skips the normal
     * scroll.
     */
    private final List<OnOverScrollByListener> mOverScrollListeners = new ArrayList<OnOverScrollByListener>();
    private OnScrollChangeListener mOnScrollChangeListener;
    private ImageView mImageView;
    /**
     * The image's natural height, recorded on the first stretch; -1 until then, which also keeps
     * the spring-back from running.
     */
    private int mImageHeight = -1;
    private final float mZoomRatio;
    private int mHitTopHeight;
    private View mInnerScrollView;
    private final int mTouchSlop;
    private float mDownY;

    public ParallaxScrollView(Context context) {
        this(context, null);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScrollView);
        // Kept at 1 or more so the stretch limit is never below the natural height.
        mZoomRatio = Math.max(1f, a.getFloat(R.styleable.ParallaxScrollView_zoomRatio, 2f));
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public void setImageViewToParallax(ImageView imageView) {
        mImageView = imageView;
    }

    public void addOnScrolledListener(OnOverScrollByListener listener) {
        mOverScrollListeners.add(listener);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    /**
     * Scroll position at which the header docks and the inner list takes over.
     */
    public void setHitTopHeight(int hitTopHeight) {
        mHitTopHeight = hitTopHeight;
    }

    /**
     * The inner list that the current touch started on.
     */
    public void setInnerScrollView(View inner) {
        mInnerScrollView = inner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            // Each gesture forgets the previous inner list; XInnerListView sets it again in
            // dispatchTouchEvent, which runs after this on the same down.
            mInnerScrollView = null;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mInnerScrollView != null && mHitTopHeight > 0) {
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) <= mTouchSlop) {
                    return false;
                }
                // How far the content can scroll: the child's height minus the visible inner
                // height.
                int range = getChildCount() > 0 ? getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()) : 0;
                // Docked at the hit-top height, or at the end of the range if the content cannot
                // scroll that far: hit-top 500 with range 300 docks at 300.
                boolean docked = getScrollY() >= Math.min(mHitTopHeight, Math.max(0, range));
                // Before docking this view takes the drag. Once docked it takes only a downward
                // drag while the inner list is at its own top, which pulls the header back into
                // view.
                return !docked || (dy > 0 && !mInnerScrollView.canScrollVertically(-1));
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean handled = false;
        // The results are OR-ed, so every listener runs even after one returns true.
        for (OnOverScrollByListener l : mOverScrollListeners) {
            handled |= l.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        // Stretching happens only during touch drags while the content is at its top, so fling
        // overscroll passes through.
        if (mImageView != null && isTouchEvent && scrollY == 0) {
            if (mImageHeight < 0) {
                mImageHeight = mImageView.getHeight();
            }
            int height = mImageView.getHeight();
            // pulling down at the top grows the image up to zoomRatio times its height
            if (deltaY < 0 && height < mImageHeight * mZoomRatio) {
                // Growth is half the finger distance: height 400 with deltaY -30 gives 415, capped
                // at the natural height times the zoom ratio (800 at ratio 2).
                setImageHeight((int) Math.min(mImageHeight * mZoomRatio, height - deltaY / 2f));
                return true;
            } else if (deltaY > 0 && height > mImageHeight) {
                // Pushing up shrinks the stretched image by the full finger distance, never below
                // its natural height, and returns true so the content does not scroll meanwhile.
                setImageHeight(Math.max(mImageHeight, height - deltaY));
                return true;
            }
        }
        // maxOverScrollY is forced to 0, so the content itself never overscrolls vertically.
        return handled || super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, 0, isTouchEvent);
    }

    private void setImageHeight(int height) {
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.height = height;
        mImageView.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mImageView != null
                && mImageHeight > 0 && mImageView.getHeight() > mImageHeight) {
            // spring the image back to its own height
            final int from = mImageView.getHeight();
            final long start = System.currentTimeMillis();
            post(new Runnable() {
                @Override
                public void run() {
                    // Linear return over 200 ms by wall clock: from 600 back to 400, 100 ms in,
                    // gives 500.
                    float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
                    setImageHeight((int) (from - (from - mImageHeight) * t));
                    if (t < 1f) {
                        postOnAnimation(this);
                    }
                }
            });
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChange(int x, int y, int oldx, int oldy);
    }
}
