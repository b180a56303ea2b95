/*
 * Drives the app's push handling under Robolectric. push sends the app a MESSAGE broadcast and
 * idles the main looper so the receiver runs. The tests then inspect the resulting notifications,
 * dialogs, the me-button icon, preferences and started activities. Going by the assertions,
 * message pushes use notification id 1 and daily_article uses id 2. Further tests cover the
 * registration RESULT broadcast, which stores a push token and binds it first anonymously and then
 * to a signed-in user, and the WeChat entry activity, which relays share and auth answers. State
 * is kept in PreferenceUtils (push_on, push_token, push_user_bind, unread_message) and in the
 * shadowed system services, so each test sets what it relies on first.
 */
package qsbk.app.ye.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.MsgNotifyActivity;
import qsbk.app.ye.ui.login.MobileLoginActivity;
import qsbk.app.ye.ui.more.SettingActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.wxapi.WXEntryActivity;

public class PushJobsTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plays the push service: its MESSAGE broadcast to the app. */
    private static void push(String type, String body, int incr, String extra) {
        // The JSON is built by plain concatenation, so type and body must contain no quotes or
        // backslashes. extra is inserted raw and must itself be a JSON object, for example
        // {"pic_id":103}.
        app().sendBroadcast(new Intent("com.ixintui.action.MESSAGE").setPackage(app().getPackageName())
                .putExtra("com.ixintui.MESSAGE", "{\"type\":\"" + type + "\",\"body\":\"" + body + "\",\"incr_count\":"
                        + incr + ",\"extra\":" + extra + "}"));
        // The broadcast is delivered only when the main looper runs, so its effects are visible as
        // soon as this returns.
        ShadowLooper.idleMainLooper();
    }

    private static Notification notification(int id) {
        // Returns null when no notification with that id is posted; the switched-off tests depend
        // on this.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Intent tap(Notification n) throws Exception {
        // Sends the content PendingIntent as a tap would and returns the next activity the
        // application started, or null if it started none.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void appInForeground() {
        // Puts MainActivity at the top of the running tasks so the app counts as being in the
        // foreground. In that state a popup daily_article shows a dialog instead of a
        // notification.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void pushOfEachTypeNotifiesBadgesMainAndOpensMessages() throws Exception {
        signIn(1001);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The check after the loop uses at least rather than equals, because unread_message may
        // already hold a count. Each of the five pushes sends incr_count 1, so together they add
        // at least 5.
        int before = PreferenceUtils.instance().getInt("unread_message", 0);
        for (String type : new String[] {"system_notice", "article_vote", "article_reply", "comment_reply", "user_follow"}) {
            push(type, "新消息 " + type, 1, "{}");
            // All five types post under id 1, so each notification replaces the one before it and
            // only the last one is tapped below.
            Notification n = notification(1);
            assertEquals("火山通知", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("新消息 " + type, n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(PreferenceUtils.instance().getInt("unread_message", 0) >= before + 5);
        ImageView me = main.get().findViewById(R.id.iv_up);
        // After the pushes arrive, the side-menu button switches to its message-icon variant.
        assertEquals(R.drawable.ic_me_msg_selector, shadowOf(me.getDrawable()).getCreatedFromResId());
        assertEquals(MsgNotifyActivity.class.getName(), tap(notification(1)).getComponent().getClassName());
        main.pause().stop().destroy();
    }

    @Test
    public void pushIsNotShownWhenSwitchedOffOrSignedOut() throws Exception {
        // push_on is switched off before signing in, so neither id 1 nor id 2 is posted. Next,
        // push is switched on again while signed out, and that still posts nothing for a message
        // push.
        PreferenceUtils.instance().putBoolean("push_on", false);
        signIn(1001);
        push("article_vote", "赞", 1, "{}");
        push("daily_article", "精选", 0, "{\"pic_id\":101}");
        assertNull(notification(1));
        assertNull(notification(2));
        PreferenceUtils.instance().putBoolean("push_on", true);
        PreferenceUtils.instance().clearAccount();
        push("article_vote", "赞", 1, "{}");
        assertNull(notification(1));
    }

    @Test
    public void dailyArticleNotifiesInBackgroundAndPopsUpInForeground() throws Exception {
        // No foreground task is set here, so the daily article becomes notification 2. Tapping it
        // opens the detail screen with the article id taken from pic_id and a from extra of
        // notifycation.
        push("daily_article", "今日精选", 0, "{\"pic_id\":103}");
        Intent open = tap(notification(2));
        assertEquals(VideoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(103, ((Article) open.getSerializableExtra("article")).id);
        assertEquals("notifycation", open.getStringExtra("from"));

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier notification is cancelled first, so the null check below sees only what this
        // push produces.
        appInForeground();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With is_popup set and the app in the foreground, the push takes its dialog title from
        // title and its message from body. The positive button then starts the detail screen from
        // MainActivity for pic_id 104.
        push("daily_article", "快来看", 0, "{\"pic_id\":104,\"is_popup\":true,\"title\":\"每日精选\"}");
        assertNull(notification(2));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("每日精选", shadowOf(dialog).getTitle().toString());
        assertEquals("快来看", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(104, ((Article) open.getSerializableExtra("article")).id);
        main.pause().stop().destroy();
    }

    @Test
    public void serverLogoutPushSignsOutWithItsText() throws Exception {
        signIn(1001);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // system_logout signs the user out without any notification and shows its body as the
        // dialog message. The menu icon falls back to the signed-out sofa variant.
        push("system_logout", "你的账号在另一台设备登录", 0, "{}");
        assertFalse(PreferenceUtils.instance().isLogin());
        assertNull(notification(1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("你的账号在另一台设备登录", shadowOf(dialog).getMessage().toString());
        ImageView me = main.get().findViewById(R.id.iv_up);
        assertEquals(R.drawable.ic_me_sofa_selector, shadowOf(me.getDrawable()).getCreatedFromResId());
        main.pause().stop().destroy();

        signIn(1001);
        // The same push is repeated over another screen. Confirming the dialog there starts
        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        ActivityController<MsgNotifyActivity> msgs = Robolectric.buildActivity(MsgNotifyActivity.class).setup();
        push("system_logout", "请重新登录", 0, "{}");
        assertFalse(PreferenceUtils.instance().isLogin());
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("请重新登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(msgs.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        msgs.pause().stop().destroy();
    }

    @Test
    public void pushTokenIsBoundAnonymouslyThenForTheSignedInUser() throws Exception {
        // Registering on its own stores no token. Only the RESULT broadcast whose COMMAND is
        // register, with the token in ADDITION, stores it.
        PushApi.register("ye", null);
        ShadowLooper.idleMainLooper();
        assertEquals("", PreferenceUtils.instance().getString("push_token", ""));

        // Built from nanoTime, so each run uses a new token.
        String token = "tok" + System.nanoTime();
        Intent result = new Intent("com.ixintui.action.RESULT").setPackage(app().getPackageName())
                .putExtra("com.ixintui.COMMAND", "register").putExtra("com.ixintui.ADDITION", token);
        app().sendBroadcast(result);
        ShadowLooper.idleMainLooper();
        assertEquals(token, PreferenceUtils.instance().getString("push_token", ""));
        // Polls push/unbind until it answers err 0, which is taken to mean the app's anonymous
        // bind reached the backend. Any exception from api counts as not yet.
        waitFor("anonymous bind", () -> {
            try {
                return api("push/unbind?push_token=" + token).get("err").getAsInt() == 0;
            } catch (Exception e) {
                return false;
            }
        });

        // Waits a flat 500 ms so the app has handled its answer to the anonymous bind before the
        // user signs in.
        long settle = System.currentTimeMillis() + 500;
        waitFor("the app's answer to the anonymous bind", () -> System.currentTimeMillis() > settle);
        signIn(1001);
        // The same RESULT is sent again while signed in, which must lead to a user bind that sets
        // push_user_bind.
        app().sendBroadcast(result);
        waitFor("user bind", () -> PreferenceUtils.instance().getBoolean("push_user_bind", false));
        // A second bind for the same token and session is expected to answer -805, which the test
        // reads as the app's bind having gone through.
        assertEquals(-805, api("push/user/bind?push_token=" + token + "&token=" + PreferenceUtils.instance().getToken()).get("err").getAsInt());
    }

    @Test
    public void afterALogOutThePushTokenIsBoundToTheNextUser() throws Exception {
        String token = "tok" + System.nanoTime();
        // The token is stored up front, so no registration broadcast is needed. MainActivity's
        // setup then binds it for the user returned by freshUser.
        PreferenceUtils.instance().putString("push_token", token);
        freshUser();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("bind for the first user", 100, () -> PreferenceUtils.instance().getBoolean("push_user_bind", false));
        // MainActivity is only paused, not destroyed, so resuming it after the next sign-in is
        // what triggers the second bind.
        main.pause();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.rl_logout).performClick();
        // Confirming the logout dialog must sign the user out and finish SettingActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("log out", setting::isFinishing);

        MobileLoginActivity mobile = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        ((EditText) mobile.findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) mobile.findViewById(R.id.et_pwd)).setText("123456");
        mobile.findViewById(R.id.btn_commit).performClick();
        waitFor("phone sign-in", mobile::isFinishing);
        main.resume();
        waitFor("bind for the next user", 100, () -> PreferenceUtils.instance().getBoolean("push_user_bind", false));
        assertEquals(-805, api("push/user/bind?push_token=" + token + "&token=" + PreferenceUtils.instance().getToken()).get("err").getAsInt());
    }

    @Test
    public void weChatAnswersAreRelayedAndTheEntryCloses() {
        // In these tests EXTRA_TYPE 2 is a share and 1 is an auth. A share with error code 0 shows
        // a toast, and the entry activity finishes.
        Intent share = new Intent(app(), WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_TYPE, 2)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, share).setup().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        Intent auth = new Intent(app(), WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_TYPE, 1)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0).putExtra(WXAPIFactory.EXTRA_AUTH_CODE, "code-1")
                .putExtra(WXAPIFactory.EXTRA_AUTH_STATE, "st-1");
        entry = Robolectric.buildActivity(WXEntryActivity.class, auth).setup().get();
        assertTrue(entry.isFinishing());
        // The auth code and state must be rebroadcast as huoshan_login, limited to the app's
        // package. huoshan_login broadcasts without a code are skipped, and get() fails the test
        // if no broadcast matches.
        Intent relayed = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "huoshan_login".equals(i.getAction()) && i.hasExtra("code")).findFirst().get();
        assertEquals("code-1", relayed.getStringExtra("code"));
        assertEquals("st-1", relayed.getStringExtra("state"));
        assertEquals(app().getPackageName(), relayed.getPackage());
    }
}
