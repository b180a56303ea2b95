// Stand-in for android-spinnerwheel's ArrayWheelAdapter: the items of an array as wheel texts.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        mItems = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= mItems.length) {
            return null;
        }
        T item = mItems[index];
        // A null item gives the text "null" here, while the library calls toString on it and
        // throws.
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }
}
