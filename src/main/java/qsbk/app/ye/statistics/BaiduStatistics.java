/*
 * Forwards an activity's resume and pause to Baidu StatService page tracking; neither method adds
 * logic of its own.
 */
package qsbk.app.ye.statistics;

import android.app.Activity;

import com.baidu.mobstat.StatService;

/**
 * 百度统计: 页面访问
 */
public class BaiduStatistics {

    public static void activityPageOnResume(Activity activity) {
        StatService.onResume(activity);
    }

    public static void acticityPageOnPause(Activity activity) {
        StatService.onPause(activity);
    }
}
