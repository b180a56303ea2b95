/*
 * Forwards each release of the back key seen before the input method to an optional listener, then
 * lets the normal handling run.
 */
package qsbk.app.ye.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key pressed while the soft keyboard is up.
 */
public class CommonEditText extends EditText {
    private IKeycodeBackListener mKeycodeBackListener;

    public CommonEditText(Context context) {
        super(context);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeycodeBackListener(IKeycodeBackListener listener) {
        mKeycodeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the input method uses it to close the keyboard. Only the
        // release is reported, so each press calls the listener once, and with no listener set
        // nothing is called.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mKeycodeBackListener != null) {
            mKeycodeBackListener.onKeycodeBack();
        }
        // Always passes the key on to the superclass, so the keyboard still closes and the
        // listener cannot consume the key.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface IKeycodeBackListener {
        void onKeycodeBack();
    }
}
