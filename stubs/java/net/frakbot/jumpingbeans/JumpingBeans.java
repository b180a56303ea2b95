// Stand-in for the JumpingBeans library: three dots appended to a TextView that jump one after another
// until stopJumping() restores the original text.
package net.frakbot.jumpingbeans;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

public final class JumpingBeans {
    private static final int DOTS = 3;
    private static final long LOOP_MS = 1300;

    private final TextView mTextView;
    private final CharSequence mOriginalText;
    private final ValueAnimator[] mAnimators = new ValueAnimator[DOTS];

    private JumpingBeans(TextView textView) {
        mTextView = textView;
        mOriginalText = textView.getText() == null ? "" : textView.getText();
        SpannableStringBuilder text = new SpannableStringBuilder(mOriginalText).append("...");
        int start = mOriginalText.length();
        final int height = (int) (textView.getTextSize() / 3);
        for (int i = 0; i < DOTS; i++) {
            final JumpingSpan span = new JumpingSpan();
            text.setSpan(span, start + i, start + i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ValueAnimator animator = ValueAnimator.ofInt(0, -height, 0, 0);
            animator.setDuration(LOOP_MS);
            animator.setStartDelay(i * LOOP_MS / 6);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    span.shift = (Integer) animation.getAnimatedValue();
                    mTextView.invalidate();
                }
            });
            mAnimators[i] = animator;
        }
        textView.setText(text);
        for (ValueAnimator animator : mAnimators) {
            animator.start();
        }
    }

    public void stopJumping() {
        for (ValueAnimator animator : mAnimators) {
            animator.cancel();
        }
        mTextView.setText(mOriginalText);
    }

    public static class Builder {
        private TextView mTextView;

        public Builder appendJumpingDots(TextView textView) {
            mTextView = textView;
            return this;
        }

        public JumpingBeans build() {
            return new JumpingBeans(mTextView);
        }
    }

    private static class JumpingSpan extends MetricAffectingSpan {
        int shift;

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.baselineShift += shift;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.baselineShift += shift;
        }
    }
}
