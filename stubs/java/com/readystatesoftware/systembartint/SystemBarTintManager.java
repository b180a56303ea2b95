// Stand-in for the patched SystemBarTintManager the app was built with: a coloured view under a
// translucent status bar, MIUI V6 / Meizu Smartbar detection and dark status bar icons.
package com.readystatesoftware.systembartint;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class SystemBarTintManager {
    public static final boolean sPostLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean sIsMiuiV6 = miuiVersion() >= 6;
    public static final boolean sHasSmartbar = hasSmartbar();

    private final View mStatusBarTintView;

    /**
     * The tint view is always added here, at the status bar's height. The library adds it only
     * when the window or theme asks for a translucent status bar, and it also tints the navigation
     * bar, which this stub never does.
     */
    public SystemBarTintManager(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
        mStatusBarTintView = new View(activity);
        mStatusBarTintView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        mStatusBarTintView.setVisibility(View.GONE);
        decor.addView(mStatusBarTintView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintResource(int res) {
        mStatusBarTintView.setBackgroundResource(res);
    }

    /** Dark status bar icons: MIUI's window extra flag where it exists, else the platform flag (API 23+). */
    public void setStatusBarDarkMode(boolean darkmode, Activity activity) {
        Window window = activity.getWindow();
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Window.class.getMethod("setExtraFlags", int.class, int.class).invoke(window, darkmode ? flag : 0, flag);
            return;
        } catch (Exception e) {
            // not MIUI
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = darkmode ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    private static int miuiVersion() {
        try {
            String name = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return name != null && name.startsWith("V") ? Integer.parseInt(name.substring(1)) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean hasSmartbar() {
        try {
            return (Boolean) Build.class.getMethod("hasSmartBar").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }
}
