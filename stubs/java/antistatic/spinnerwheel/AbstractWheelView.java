// Stand-in for android-spinnerwheel's AbstractWheelView: a vertical wheel that draws the adapter's
// texts around a centre row between two dividers, follows drags and flings, and settles on an item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public abstract class AbstractWheelView extends AbstractWheel {
    private static final int DIVIDER_COLOR = 0xFF33B5E5;

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /** Pixels the items are moved down from their resting place, within half an item. */
    private int mOffset;
    private int mLastScrollY;
    private boolean mScrolling;
    private boolean mJustifying;

    private final Runnable mAnimation = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                scrollItems(y - mLastScrollY);
                mLastScrollY = y;
                post(this);
            } else if (!mJustifying) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public AbstractWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                scrollItems(Math.round(-distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                mJustifying = false;
                mLastScrollY = 0;
                mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
                post(mAnimation);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mScroller.forceFinished(true);
            removeCallbacks(mAnimation);
        }
        if (!mGestureDetector.onTouchEvent(event) && mScrolling
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            justify();
        }
        return true;
    }

    @Override
    protected void onJumpTo() {
        mScroller.forceFinished(true);
        removeCallbacks(mAnimation);
        mOffset = 0;
        if (mScrolling) {
            finishScrolling();
        }
    }

    private void startScrolling() {
        if (!mScrolling) {
            mScrolling = true;
            notifyScrolling(true);
        }
    }

    private void finishScrolling() {
        mJustifying = false;
        mScrolling = false;
        invalidate();
        notifyScrolling(false);
    }

    /** Moves the items back to rest on the nearest one. */
    private void justify() {
        mJustifying = true;
        mLastScrollY = 0;
        if (mOffset != 0) {
            mScroller.startScroll(0, 0, 0, -mOffset, 200);
        }
        post(mAnimation);
    }

    private void scrollItems(int dy) {
        int h = itemHeight();
        int count = getItemsCount();
        int item = mCurrentItem;
        mOffset += dy;
        while (mOffset > h / 2 && item > 0) {
            item--;
            mOffset -= h;
        }
        while (mOffset < -h / 2 && item < count - 1) {
            item++;
            mOffset += h;
        }
        // Scrolling always stops at the first and last items here; android-spinnerwheel can
        // instead wrap around when the wheel is set cyclic, which this stub does not support.
        if (item == 0 && mOffset > 0 || item == count - 1 && mOffset < 0) {
            mOffset = 0;
            mScroller.forceFinished(true);
        }
        changeCurrentItem(item);
        invalidate();
    }

    private float textSizePx() {
        int sp = mViewAdapter == null ? 24 : mViewAdapter.getTextSize();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private int itemHeight() {
        return getHeight() > 0 ? Math.max(1, getHeight() / mVisibleItems) : (int) (textSizePx() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPaint.setTextSize(textSizePx());
        int width = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            CharSequence text = mViewAdapter.getItemText(i);
            if (text != null) {
                width = Math.max(width, (int) mPaint.measureText(text, 0, text.length()));
            }
        }
        width += (int) textSizePx() * 2;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize((int) (textSizePx() * 2) * mVisibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int h = itemHeight();
        float centerY = getHeight() / 2f;
        mPaint.setTextSize(textSizePx());
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2;
        int half = mVisibleItems / 2 + 1;
        // Items are painted here as plain text taken from getItemText, whereas
        // android-spinnerwheel lays out and draws the item views its adapter builds.
        for (int i = Math.max(0, mCurrentItem - half); i <= Math.min(count - 1, mCurrentItem + half); i++) {
            CharSequence text = mViewAdapter.getItemText(i);
            if (text == null) {
                continue;
            }
            float y = centerY + (i - mCurrentItem) * h + mOffset;
            mPaint.setColor(mViewAdapter.getTextColor());
            mPaint.setAlpha((int) (255 * Math.max(0.2f, 1 - Math.abs(y - centerY) / (h * half))));
            text = TextUtils.ellipsize(text, mPaint, getWidth(), TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), getWidth() / 2f, y + baseline, mPaint);
        }
        mPaint.setColor(DIVIDER_COLOR);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, mPaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, mPaint);
    }
}
