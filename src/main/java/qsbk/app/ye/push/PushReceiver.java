/*
 * Receives push SDK broadcasts. Message broadcasts are passed to PushProcesser.distributeMessage.
 * Result broadcasts are logged, and a "register" result carrying extra data has that data bound to
 * the server as the push token. Notification clicks are only logged.
 */
package qsbk.app.ye.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import qsbk.app.ye.util.LogUtils;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.ixintui.action.MESSAGE")) {
            // 收到消息
            String msg = intent.getStringExtra("com.ixintui.MESSAGE");
            String extra = intent.getStringExtra("com.ixintui.ADDITION");

            LogUtils.d(TAG, "message received, msg is: " + msg + "extra: " + extra);

            // 分发消息
            PushProcesser.getInstance().distributeMessage(msg);

        } else if (action.equals("com.ixintui.action.RESULT")) {
            String command = intent.getStringExtra("com.ixintui.COMMAND");
            int code = intent.getIntExtra("com.ixintui.CODE", 0);
            // A missing code defaults to 0, so it is logged as OK.
            if (code != 0) {
                String msg = intent.getStringExtra("com.ixintui.ERROR");
                LogUtils.d(TAG, "command is: " + command + " result error: " + msg);
            } else {
                LogUtils.d(TAG, "command is: " + command + "result OK");
            }

            // 附带信息
            String extra = intent.getStringExtra("com.ixintui.ADDITION");
            // The bind call depends only on extra being present and the command being "register",
            // not on the result code.
            if (extra != null) {
                LogUtils.d(TAG, "result extra: " + extra);
                // Comparing from the literal side means a null command does not throw.
                if ("register".equals(command)) {
                    // 注册返回时extra中是push token，向服务器绑定
                    PushProcesser.getInstance().bindPushToken(extra);
                }
            }

        } else if (action.equals("com.ixintui.action.notification.CLICK")) {
            // 通知被点击
            String msg = intent.getStringExtra("com.ixintui.MESSAGE");

            LogUtils.d(TAG, "notification click received, msg is: " + msg);
        }
    }

}
