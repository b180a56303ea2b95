/*
 * Posts a status-bar notification for a pushed message. A "daily_article" message opens
 * VideoDetailActivity for the "pic_id" from extra, only when that id is positive and the app is in
 * the background. Any other type opens MsgNotifyActivity, only for a logged-in user. Both add a
 * "notification" extra, sound and vibration, and the common one can be removed with
 * cancelCommonNotification.
 */
package qsbk.app.ye.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.ui.MsgNotifyActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";

    /**
     * Separate IDs let a daily-article notice and a common notice coexist; posting again under the
     * same ID replaces the earlier one.
     */
    private static final int NOTIFY_ID_COMMON = 1;
    private static final int NOTIFY_ID_DAILY_ARTICLE = 2;
    private static NotificationUtils mInstance;
    /**
     * Title, content and notification of the last call, overwritten on each showNotification.
     */
    private Notification mNotification;
    private String mTitle;
    private String mContent;

    public static NotificationUtils instance() {
        if (mInstance == null) {
            synchronized (NotificationUtils.class) {
                if (mInstance == null) {
                    mInstance = new NotificationUtils();
                }
            }
        }
        return mInstance;
    }

    public static final String DAILY_ARTICLE = "daily_article";
    public static final String NOTIFICATION = "notification";

    public void showNotification(String type, String title, String content, long timestamp, JSONObject extra) {
        mTitle = title;
        mContent = content;

        Context context = YeApplication.getAppContext();
        // 每日推荐打开视频详情（仅在应用处于后台时），其余消息打开消息列表（需已登录）

        Intent notificationIntent = null;
        int notifyId = NOTIFY_ID_COMMON;

        if (DAILY_ARTICLE.equals(type)) {
            boolean isAppRunInBackground = UiHelper.isBackground(context);
            long videoId = 0;
            if (extra != null) {
                videoId = extra.optLong("pic_id");
            }

            LogUtils.d(TAG, "showNotification dailyArticle - videoId:" + videoId +
                    ", isAppRunInBackground:" + isAppRunInBackground);

            // Example: a missing extra gives videoId 0, and an app in the foreground gives false;
            // either case returns without posting anything.
            if (videoId <= 0 || !isAppRunInBackground) {
                return;
            } else {
                notifyId = NOTIFY_ID_DAILY_ARTICLE;
            }

            notificationIntent = new Intent(context, VideoDetailActivity.class);

            Article article = new Article();
            article.id = videoId;
            notificationIntent.putExtra("article", article);
            notificationIntent.putExtra("from", "notifycation");
        } else {
            if (!PreferenceUtils.instance().isLogin()) {
                return;
            }

            notificationIntent = new Intent(context, MsgNotifyActivity.class);
        }

        notificationIntent.putExtra(NOTIFICATION, true);
        // Request code and FLAG_UPDATE_CURRENT make a newer notice for the same activity overwrite
        // the extras of the existing pending intent rather than creating a separate one.
        PendingIntent contentItent = PendingIntent.getActivity(context, NOTIFY_ID_COMMON, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder build = new NotificationCompat.Builder(context);
        build.setContentTitle(mTitle);
        build.setContentText(mContent);
        build.setWhen(timestamp);
        build.setSmallIcon(R.drawable.ic_launcher);
        build.setAutoCancel(true);
        build.setTicker(mTitle);
        build.setContentIntent(contentItent);

        mNotification = build.build();
        // Sound and vibration defaults are added on top of whatever the builder set.
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, mNotification);
    }

    /**
     * Removes whichever notification was posted under this ID, such as NOTIFY_ID_COMMON or
     * NOTIFY_ID_DAILY_ARTICLE.
     */
    public void cancelNotification(int id) {
        LogUtils.d(TAG, "cancelNotification");

        NotificationManager notificationManager = (NotificationManager) YeApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public void cancelCommonNotification() {
        cancelNotification(NOTIFY_ID_COMMON);
    }
}
