package qsbk.app.ye.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's tab host: each tab's fragment is added under the tab's tag.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
