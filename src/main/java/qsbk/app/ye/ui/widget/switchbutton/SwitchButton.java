/*
 * Draws a CompoundButton's checked state itself: the track color follows isChecked, and the thumb
 * circle sits at the right end when on and at the left end when off. Toggling comes from the
 * inherited click handling, enabled here by setClickable.
 */
package qsbk.app.ye.ui.widget.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import qsbk.app.ye.R;

/**
 * On/off switch drawn as a rounded track with a round thumb; a tap toggles it.
 */
public class SwitchButton extends CompoundButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mOnColor, mOffColor, mThumbColor;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        mOnColor = a.getColor(R.styleable.SwitchButton_onColor, 0xff4caf50);
        mOffColor = a.getColor(R.styleable.SwitchButton_offColor, 0xffcccccc);
        mThumbColor = a.getColor(R.styleable.SwitchButton_thumbColor, 0xffffffff);
        a.recycle();
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 48 by 28 dp plus padding; resolveSize uses an exact spec in its
        // place and caps it under an at-most spec.
        setMeasuredDimension(resolveSize((int) (48 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = mRect.height() / 2;
        mPaint.setAlpha(255);
        mPaint.setColor(isChecked() ? mOnColor : mOffColor);
        // A disabled switch draws its track at half opacity; setColor for the thumb then brings
        // back the thumb color's own alpha.
        if (!isEnabled()) {
            mPaint.setAlpha(128);
        }
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        mPaint.setColor(mThumbColor);
        // The thumb radius is the track radius less a sixth: a 28 px track gives radius 14, inset
        // about 2.33 and a thumb radius of about 11.67.
        float inset = radius / 6;
        float cx = isChecked() ? mRect.right - radius : mRect.left + radius;
        canvas.drawCircle(cx, mRect.centerY(), radius - inset, mPaint);
    }
}
