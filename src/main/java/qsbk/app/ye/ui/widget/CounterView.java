package qsbk.app.ye.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a count that rises by the server's speed every duration ms between two syncs with the
 * server (setKnownCount, adjustExtraCount).
 */
public class CounterView extends TextView {
    public boolean mIsPaused = false;

    private AnimationMode mAnimationMode = new AnimationMode(true, false, false);
    private double mCount;
    private float mSpeed;
    private int mDuration = 1000;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mCount += mSpeed;
            invalidateCounterUI();
            schedule();
        }
    };

    public CounterView(Context context) {
        super(context);
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAnimationMode(AnimationMode mode) {
        mAnimationMode = mode;
    }

    public void invalidateCounterUI() {
        long count = (long) mCount;
        setText(mAnimationMode.grouping ? String.format("%,d", count) : Long.toString(count));
    }

    public void setKnownCount(int count, float speed, int durationMs) {
        mCount = count;
        setVelocity(speed, durationMs);
    }

    /**
     * Syncs with the count the server reports. A lower count is only taken when the mode lets the
     * counter go down.
     */
    public void adjustExtraCount(int serverCount, float speed, int durationMs) {
        if (serverCount > mCount || mAnimationMode.decrease) {
            mCount = serverCount;
        }
        setVelocity(speed, durationMs);
    }

    private void setVelocity(float speed, int durationMs) {
        mSpeed = speed;
        mDuration = durationMs > 0 ? durationMs : 1000;
        invalidateCounterUI();
        schedule();
    }

    private void schedule() {
        removeCallbacks(mTick);
        if (!mIsPaused && mAnimationMode.increase && mSpeed > 0) {
            postDelayed(mTick, mDuration);
        }
    }

    public void resume() {
        mIsPaused = false;
        schedule();
    }

    public void pause() {
        mIsPaused = true;
        removeCallbacks(mTick);
    }

    public int getKnowCount() {
        return (int) mCount;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    public static class AnimationMode {
        /** the count rises at the speed between syncs */
        final boolean increase;
        /** a sync may lower the count */
        final boolean decrease;
        /** digits are grouped by thousands */
        final boolean grouping;

        public AnimationMode(boolean increase, boolean decrease, boolean grouping) {
            this.increase = increase;
            this.decrease = decrease;
            this.grouping = grouping;
        }
    }
}
