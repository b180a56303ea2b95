/*
 * Downloads an app update APK and launches the system installer when it finishes. Callers use the
 * static startService, which ignores the request if the URL is empty or a download is already
 * running. onStartCommand reads the URL and starts the download. Download callbacks post messages
 * to mHandler, which updates a progress notification, opens the installer on success, or shows a
 * toast on failure. Both success and failure stop the service, and onDestroy clears the guard
 * flag.
 */
package qsbk.app.ye.network.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

import qsbk.app.ye.R;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.network.download.FileDownload;
import qsbk.app.ye.network.download.IDownloadListener;
import qsbk.app.ye.util.LogUtils;

public class UpdateService extends Service {

    private final String TAG = UpdateService.class.getSimpleName();

    private final int MSG_LOADING = 1;
    private final int MSG_LOAD_SUCCESS = 2;
    private final int MSG_LOAD_FAILED = 3;
    /**
     * Process-wide guard, set by startService and cleared only in onDestroy, so at most one update
     * is started until the service is destroyed.
     */
    private static boolean isUpgrading = false;

    /**
     * Last percent shown in the notification. The notification is rebuilt only when progress rises
     * above it.
     */
    private int mOldProgress = 0;

    private NotificationManager mNotifiManager;
    private String mApkUrl;
    private int mLoadingProgress;

    public static final String APK_URL = "apk_url";
    public static final String SERVICE_ACTION = "com.kklink.yuexia.service.versionupdate";

    /**
     * Must match the directory and file name passed to downLoad in downLoadApk, because the
     * installer is opened on this path.
     */
    private String mApkFileLocalPath = LocalPath.VIDEO + "/ye.apk";

    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                case MSG_LOADING:

                    mLoadingProgress = msg.arg1;

                    // Progress callbacks of 5, 5, 6 produce notifications at 5 and 6 only, which
                    // avoids rebuilding the notification for repeated values.
                    if (mLoadingProgress > mOldProgress) {
                        displayNotificationMessage(mLoadingProgress);
                        mOldProgress = mLoadingProgress;
                    }
                    break;
                case MSG_LOAD_SUCCESS:
                    // Id 0 is the same id used by displayNotificationMessage, so this removes the
                    // progress notification.
                    mNotifiManager.cancel(0);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    LogUtils.d(TAG, mApkFileLocalPath);
                    // The package-archive MIME type makes the system open the downloaded file with
                    // its installer.
                    intent.setDataAndType(Uri.fromFile(new File(mApkFileLocalPath)), "application/vnd.android.package-archive");
                    // Required because the activity is started from a service context rather than
                    // from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Stopping leads to onDestroy, which clears isUpgrading so a later update can
                    // start.
                    UpdateService.this.stopSelf();
                    break;
                case MSG_LOAD_FAILED:
                    mNotifiManager.cancel(0);
                    Toast.makeText(UpdateService.this, "下载失败", Toast.LENGTH_SHORT).show();
                    UpdateService.this.stopSelf();
                    break;
                default:
                    break;
                }

            }
            super.handleMessage(msg);
        }

    };

    public static void startService(Context context, String url) {
        // The flag is set only after startService is called, so a second call made before that
        // point is not blocked.
        if (!TextUtils.isEmpty(url) && !isUpgrading) {
            Intent service = new Intent(context, UpdateService.class);
            service.setAction(SERVICE_ACTION);
            service.putExtra(APK_URL, url);
            context.startService(service);
            isUpgrading = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A null intent throws here; the catch below then stops the service.
            mApkUrl = intent.getStringExtra(APK_URL);
            downLoadApk();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateService.this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void downLoadApk() {
        // Must be set before the download starts, because the handler uses it for every progress
        // and result message.
        mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LogUtils.d(TAG, "download start...");
        FileDownload fileDownload = new FileDownload(mApkUrl);
        fileDownload.addDownloadListener(new IDownloadListener() {

            @Override
            public void onSuccess(String url) {
                sendMsg(MSG_LOAD_SUCCESS, 0);
            }

            @Override
            public void onProgress(String url, int current, int total) {
                // The multiply is done in long to avoid int overflow. For example, current
                // 30,000,000 of total 60,000,000 gives 3,000,000,000, which exceeds int range; in
                // long the result is 50.
                sendMsg(MSG_LOADING, (int) (current * 100L / total));
            }

            @Override
            public void onFailed(String url, String fault) {
                mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            }

        });
        File file = new File(mApkFileLocalPath);

        // Removes any APK left at the target path before downloading to the same name.
        if (file.exists()) {
            file.delete();
        }
        fileDownload.downLoad(LocalPath.VIDEO, "ye.apk");
    }

    private void displayNotificationMessage(int progress) {

        Notification notification;

        Intent notificationIntent = new Intent(this, getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = "正在下载";
        notification.when = System.currentTimeMillis();
        // Ongoing and no-clear together keep the user from dismissing the progress notification
        // while the download runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_update_notification);
        contentView.setTextViewText(R.id.n_title, "升级提示");
        contentView.setTextViewText(R.id.n_text, "当前进度：" + progress + "% ");
        // Maximum 100 matches the percent scale computed in onProgress.
        contentView.setProgressBar(R.id.n_progress, 100, progress, false);
        notification.contentView = contentView;
        notification.contentIntent = intent;

        // Reusing id 0 replaces the previous progress notification instead of adding a new one.
        mNotifiManager.notify(0, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isUpgrading = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is used only as a started service.
        return null;
    }

    /**
     * Sends what and arg1 through mHandler, so notification and activity work runs on the
     * handler's thread rather than on the download callback's thread.
     */
    private void sendMsg(int what, int arg) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg;
        mHandler.sendMessage(msg);
    }

}
