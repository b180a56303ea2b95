/*
 * Drags and flings its first child along both axes by moving this view's scroll offset, never past
 * the child's edges. Measurement leaves the child unbounded. onInterceptTouchEvent decides when a
 * gesture becomes a drag, onTouchEvent scrolls and starts flings on the OverScroller, and
 * computeScroll steps each fling while scrollTo keeps every position in range.
 */
package qsbk.app.ye.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * FrameLayout whose single child may be larger than it in both directions; dragging and flinging
 * scroll the child horizontally and vertically.
 */
public class HVScrollView extends FrameLayout {
    private final OverScroller mScroller;
    /**
     * Touch slop and fling limits from the system configuration, scaled for the screen density.
     */
    private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public HVScrollView(Context context) {
        this(context, null);
    }

    public HVScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        // the child keeps its own size in both directions
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Unbounded specs with no used space let the child grow past this view in both directions,
        // which is what gives it a scroll range.
        super.measureChildWithMargins(child, unspecified, 0, unspecified, 0);
    }

    private int getRangeX() {
        // How far the child reaches past the right edge: 0 with no child or with a child no wider
        // than this view. A 2000 px child in a 1080 px view gives 920.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    private int getRangeY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including scrollBy and each fling step, is clamped here. With a 920 px
        // range, scrollTo(1000, y) lands at 920 and a negative x lands at 0.
        super.scrollTo(Math.max(0, Math.min(x, getRangeX())), Math.max(0, Math.min(y, getRangeY())));
    }

    @Override
    public void computeScroll() {
        // Advances a running fling by one frame and requests another frame until the scroller
        // finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = ev.getX();
            mDownY = mLastY = ev.getY();
            // A touch during a fling stops the fling and is taken as a drag at once, so the
            // children never receive it.
            mDragging = !mScroller.isFinished();
            mScroller.forceFinished(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // Movement beyond the slop on either axis turns the gesture into a drag. Updating the
            // last point here keeps the first scroll step from jumping by the slop.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                mDragging = true;
                mLastX = ev.getX();
                mLastY = ev.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        }
        // Returning true hands the rest of the gesture to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event, including the down event, goes to the tracker that the fling velocity is
        // computed from.
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mScroller.forceFinished(true);
            mLastX = ev.getX();
            mLastY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The content follows the finger, so the offset changes by the negative of the
            // finger's travel. The parent is then told not to take over the gesture.
            scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
            mLastX = ev.getX();
            mLastY = ev.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_UP:
            // Velocity in pixels per second, capped at the system maximum. A fling starts only
            // when either axis is above the minimum, with the sign flipped as in the drag and
            // bounded to the scroll range.
            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
            int vx = (int) mVelocityTracker.getXVelocity(), vy = (int) mVelocityTracker.getYVelocity();
            if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
                mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getRangeX(), 0, getRangeY());
                postInvalidateOnAnimation();
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            // Both up and cancel end the drag and recycle the tracker, so the next gesture gets a
            // fresh one.
            mDragging = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        // Claims every event so this view keeps receiving the gesture, including one that started
        // on an empty area.
        return true;
    }
}
