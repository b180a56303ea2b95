/*
 * Singleton that handles incoming push messages and the binding of the device's push token to the
 * server. distributeMessage parses a message and records a stat event. It then passes the message
 * to every listener and shows a system notification, unless the message is a logout or the push_on
 * preference is off. bindPushToken and unbindPushToken send requests through a StatusController.
 * The results come back to mHandler, which updates the push_token and push_user_bind preferences.
 * Most bind failures are retried after 10 seconds.
 */
package qsbk.app.ye.push;

import android.os.Handler;
import android.os.Message;

import com.cytatro.statsdk.StatSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.controller.BaseController;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.NotificationUtils;
import qsbk.app.ye.util.PreferenceUtils;

public class PushProcesser {

    public static final String SYTEM_NOTICE = "system_notice";
    public static final String SYSTEM_LOGOUT = "system_logout";

    // 推送相关信息
    public static final String ARTICLE_VOTE = "article_vote";
    public static final String ARTICLE_REPLY = "article_reply";
    public static final String COMMENT_REPLY = "comment_reply";
    public static final String USER_FOLLOW = "user_follow";

    private static final String TAG = PushProcesser.class.getSimpleName();

    /**
     * Created lazily with double-checked locking in getInstance.
     */
    private static PushProcesser mInstance = null;

    /* 消息监听器 */
    public interface INoticeListener {
        void onNotice(String type, String content, int curCount, JSONObject extra);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and releaseListener removes
     * one occurrence per call.
     */
    private List<INoticeListener> mListeners = new ArrayList<INoticeListener>();

    /**
     * Holds the controller from the latest bind or unbind call; the handler's release and retry
     * act on whichever one is current.
     */
    private StatusController mController;

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case BaseController.MSG_SUCCESSED:
                    mController.release();
                    // 注销成功即清除push token
                    if (message.arg1 == 1) {
                        // Unbinding drops the stored token and marks the device as not bound to a
                        // user.
                        PreferenceUtils.instance().removeKey("push_token");
                        PreferenceUtils.instance().putBoolean("push_user_bind", false);
                    } else {
                        // After a bind, the flag reflects login state, so a bind made while logged
                        // out is recorded as not bound to a user.
                        PreferenceUtils.instance().putBoolean("push_user_bind", PreferenceUtils.instance().isLogin());
                    }
                    break;
                case BaseController.MSG_FAILED:
                    // 其他错误标记为未绑定，10秒后重试
                    if (message.arg2 == -804 || message.arg2 == -805) {
                        // These two codes set the flag as on success and are not retried.
                        PreferenceUtils.instance().putBoolean("push_user_bind", PreferenceUtils.instance().isLogin());
                    } else {
                        PreferenceUtils.instance().putBoolean("push_user_bind", false);
                        // There is no retry limit: every failed retry schedules another one 10
                        // seconds later.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs whatever controller is current when the delay ends, which
                                // may be a newer bind or unbind than the one that failed.
                                mController.execute();
                            }
                        }, 10000);
                    }
                    break;

            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    private PushProcesser() {
    }

    public static PushProcesser getInstance() {
        if (mInstance == null) {
            synchronized (PushProcesser.class) {
                if (mInstance == null) {
                    mInstance = new PushProcesser();
                }
            }
        }
        return mInstance;
    }

    /** 添加监听 */
    public void addListener(INoticeListener listener) {
        mListeners.add(listener);
    }

    /** 取消监听 */
    public void releaseListener(INoticeListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * 分发消息
     */
    public void distributeMessage(String msg) {
        LogUtils.d(TAG, msg);

        JSONObject messageJson;
        try {
            // A message that is not valid JSON throws here and is dropped: nothing is dispatched
            // and no notification is shown.
            messageJson = new JSONObject(msg);
            String type = messageJson.optString("type");
            String content = messageJson.optString("body");
            // A missing incr_count gives 0.
            int incr_count = messageJson.optInt("incr_count");
            // A missing extra defaults to "{}", giving an empty object. If extra is present but
            // not valid JSON, the stat event is still recorded, and the parse on the next line
            // then throws, so nothing is dispatched.
            String extraStr = messageJson.optString("extra", "{}");
            statPush(type, extraStr);
            JSONObject extra = new JSONObject(extraStr);
            // Push is treated as on when the preference has never been set.
            boolean isPushOn = PreferenceUtils.instance().getBoolean("push_on", true);

            LogUtils.d(TAG, " notification listener size:" + mListeners.size() + ", and is push on :" + isPushOn);

            // Listeners get every parsed message, including logout messages and messages received
            // while push is off.
            for (INoticeListener listener : mListeners) {
                listener.onNotice(type, content, incr_count, extra);
            }

            // 系统登出消息不显示通知
            if (!SYSTEM_LOGOUT.equalsIgnoreCase(type) && isPushOn) {
                NotificationUtils.instance().showNotification(type, "火山通知", content, System.currentTimeMillis(), extra);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    protected void statPush(String type, String extraStr) {
        try {
            // All exceptions are caught so that a stat failure never stops message dispatch.
            String dataTime = DateUtil.getDateStr(System.currentTimeMillis());
            String pushToken = PreferenceUtils.instance().getString("push_token", "");
            StatSDK.onEvent(YeApplication.getAppContext(), "push", type, pushToken, dataTime, extraStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 绑定push */
    public void bindPushToken(String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("push_name", "ixintui");
        params.put("push_token", token);
        StatusModel model;
        // When logged out, the device-only endpoint is used. A token that differs from the cached
        // one also clears the user-bind flag.
        if (!PreferenceUtils.instance().isLogin()) {
            model = new StatusModel("http://api.example/api/v1/push/bind");
            String cachedToken = PreferenceUtils.instance().getString("push_token", "");
            if (!token.equals(cachedToken)) {
                PreferenceUtils.instance().putBoolean("push_user_bind", false);
            }
        } else {
            model = new StatusModel("http://api.example/api/v1/push/user/bind");
        }
        model.setReqAsPost();
        model.setParams(params);

        mController = new StatusController(mHandler, 0, model);
        mController.execute();

        // The token is cached only after the request starts, so the comparison above sees the
        // previous token. unbindPushToken and statPush later read this value.
        PreferenceUtils.instance().putString("push_token", token);
    }

    /** 注销push */
    public void unbindPushToken() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("push_name", "ixintui");
        // Uses the cached token; this is an empty string if none was ever stored.
        params.put("push_token", PreferenceUtils.instance().getString("push_token", ""));
        StatusModel model = new StatusModel("http://api.example/api/v1/push/unbind");
        model.setParams(params);
        model.setReqAsPost();

        mController = new StatusController(mHandler, 1, model);
        mController.execute();
    }

}
