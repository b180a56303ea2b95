// Stand-in for android-spinnerwheel's AbstractWheelTextAdapter: item texts plus their colour and size (sp).
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
    private int mTextColor = 0xFF585858;
    private int mTextSize = 24;

    /**
     * The context is ignored in this stub; the library's adapter keeps it to build item views.
     */
    protected AbstractWheelTextAdapter(Context context) {
    }

    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }
}
