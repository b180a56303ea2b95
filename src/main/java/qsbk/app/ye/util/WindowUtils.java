/*
 * Reads screen size and converts dp to pixels from the application context's display metrics.
 */
package qsbk.app.ye.util;

import android.content.res.Resources;

import qsbk.app.ye.YeApplication;

/**
 * 窗口相关工具类
 */
public class WindowUtils {

    public static int getScreenWidth(){
        return YeApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return YeApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2Px(int dp){
        Resources r = YeApplication.getAppContext().getResources();
        // Rounds to the nearest pixel: density 1.5 and 3 dp give 4.5, which rounds to 5.
        return Math.round(r.getDisplayMetrics().density * dp);
    }


}
