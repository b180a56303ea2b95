/*
 * Tests the sign-in, sign-up, password reset, third-party sign-in and account linking screens
 * under Robolectric, against the server that AppTest's api and post helpers reach. Each test types
 * into EditTexts and clicks views. The intent one screen starts is passed to the next screen
 * through next and open. Activity results are fed back with receiveResult or callOnActivityResult,
 * so the calling screen reacts as it would on a device. SMS codes are read by redirecting
 * System.out while a request runs and taking the six digits printed after the phone number. All
 * tests share the SEQ counter to build phone numbers and ids, and they read the signed-in user and
 * token back from PreferenceUtils.
 */
package qsbk.app.ye.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.network.SignupReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.WebViewActivity;
import qsbk.app.ye.ui.login.InfoCompleteActivity;
import qsbk.app.ye.ui.login.LoginActivity;
import qsbk.app.ye.ui.login.MobileLoginActivity;
import qsbk.app.ye.ui.login.RegisterActivity;
import qsbk.app.ye.ui.login.SnsSignupActivity;
import qsbk.app.ye.ui.more.SettingActivity;
import qsbk.app.ye.ui.user.BindAccountActivity;
import qsbk.app.ye.util.Md5Utils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import lib.open.cytatro.com.SSO;

/**
 * Every test drives real activities and the server through AppTest, so signed-in state left in
 * PreferenceUtils by one step is what the next assertion reads.
 */
public class LoginJobsTest extends AppTest {
    /**
     * Seeded from the clock modulo 10,000,000, so runs started at different times begin far apart.
     * For example, a clock ending in 1234567 makes the first unique() return "1234568".
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 10000000);

    /**
     * Each call returns the next counter value as a decimal string. The phone builders use the
     * same counter, so no two values repeat within one run.
     */
    private static String unique() {
        return Long.toString(SEQ.incrementAndGet());
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener at once on the test thread, and it does so even
        // when the view is disabled.
        a.findViewById(id).performClick();
    }

    private static String toast() {
        // Returns the latest toast of the whole run, so a waitFor on it can match only after a new
        // toast replaces the one shown by the step before.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The code the server texts to the phone: read as the user reads the SMS (the server prints it). */
    private static String smsCode(String phone, Runnable ask) {
        // The real stdout is kept so the finally block can put it back even if ask or waitFor
        // throws.
        PrintStream orig = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // Autoflush is on so each line the server prints reaches the buffer before the waitFor
        // check reads it.
        System.setOut(new PrintStream(sms, true));
        try {
            ask.run();
            // The code is only parsed after the phone number has appeared in the captured output.
            waitFor("SMS to " + phone, () -> sms.toString().contains(phone));
        } finally {
            System.setOut(orig);
        }
        // Matches the phone number, one or more non-digits, then exactly six digits. For example,
        // "13901234568 code 482913" yields "482913".
        Matcher m = Pattern.compile(phone + "\\D+(\\d{6})").matcher(sms.toString());
        // Fails the test if no six-digit code follows the number.
        assertTrue(m.find());
        return m.group(1);
    }

    private static String newPhoneUser(String password) throws Exception {
        // Builds "139" plus an eight-digit zero-padded counter. A counter of 1234568 gives
        // "13901234568", the eleven digits the phone screen accepts; the ten-digit number in
        // phoneInputChecksAndServerRefusals is refused.
        String phone = "139" + String.format("%08d", SEQ.incrementAndGet());
        // Requests the code with source=signup, so the account is created with it on the next
        // line.
        String code = smsCode(phone, () -> api("user/phone/getcode?source=signup&phone_number=" + phone));
        // The password goes to the server as an MD5 hash, the same form the sign-in calls in
        // resetPassword and firstLinkOfAPhoneUserShowsAsLinked send.
        post("user/phone/signup", "phone_number=" + phone + "&password=" + Md5Utils.encryptMD5(password) + "&ident_code=" + code);
        return phone;
    }

    private static String binds(String token) {
        // Returns the raw JSON text. Callers test it with contains, for "\"err\":0" or a provider
        // key such as "\"qq\"".
        return api("user/bind?token=" + token).toString();
    }

    private static void clickGridItem(LoginActivity login, int position) {
        AdapterView<?> grid = login.findViewById(R.id.grid);
        // Clicks the row view the adapter builds fresh for that position, not a view already laid
        // out. Position 0 starts WeChat sign-in and 1 starts Weibo in the tests below.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    /** QQ's answer to its sign-in, as the QQ client would hand it back. */
    private static void answerQq(Activity a, String openid) {
        // The result is sent under Tencent.REQUEST_LOGIN so LoginActivity or BindAccountActivity
        // hands it to the QQ SDK. key_response carries the token, the given openid and expires_in
        // of 7776000 seconds (90 × 86400).
        shadowOf(a).callOnActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra("key_response",
                "{\"access_token\":\"qqtoken\",\"openid\":\"" + openid + "\",\"expires_in\":7776000}"));
    }

    @Test
    public void phoneSignInFromMainOpensTheDrawer() throws Exception {
        // Signed out, the iv_up button on the home screen leads to LoginActivity rather than the
        // drawer.
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.iv_up);
        Intent toLogin = next(main, LoginActivity.class);
        LoginActivity login = open(LoginActivity.class, toLogin);
        click(login, R.id.ll_phone_login);
        Intent toMobile = next(login, MobileLoginActivity.class);
        MobileLoginActivity mobile = open(MobileLoginActivity.class, toMobile);
        type(mobile, R.id.et_phone, "13800000001");
        type(mobile, R.id.et_pwd, "123456");
        click(mobile, R.id.btn_commit);
        waitFor("phone sign-in", mobile::isFinishing);
        assertEquals("登录成功", toast());
        // The server maps 13800000001 with password 123456 to user 1001.
        assertEquals(1001, PreferenceUtils.instance().getUserId());
        assertTrue(binds(PreferenceUtils.instance().getToken()).contains("\"err\":0"));

        // Passing the phone screen's result code back makes LoginActivity finish too. The home
        // screen then gets LoginActivity's code in turn.
        shadowOf(login).receiveResult(toMobile, shadowOf(mobile).getResultCode(), null);
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        click(main, R.id.iv_up);
        // Now signed in, iv_up starts no activity, because the home screen opens its drawer
        // instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void phoneInputChecksAndServerRefusals() throws Exception {
        MobileLoginActivity mobile = open(MobileLoginActivity.class, new Intent());
        // Ten digits fail the length check before any request is sent.
        type(mobile, R.id.et_phone, "1380000000");
        type(mobile, R.id.et_pwd, "123456");
        click(mobile, R.id.btn_commit);
        assertEquals("手机号长度不对", toast());
        type(mobile, R.id.et_phone, "13800000001");
        type(mobile, R.id.et_pwd, "");
        // An empty password disables commit, but performClick below still reaches the listener, so
        // the screen's own empty-password toast can be checked.
        assertFalse(mobile.findViewById(R.id.btn_commit).isEnabled());
        click(mobile, R.id.btn_commit);
        assertEquals("请输入密码", toast());
        // Five characters break the 6-to-20 length rule.
        type(mobile, R.id.et_pwd, "12345");
        click(mobile, R.id.btn_commit);
        assertEquals("密码由6~20位字符组成", toast());
        // A well-formed but wrong password reaches the server. The screen then shows the server's
        // error -224 in parentheses and stays open.
        type(mobile, R.id.et_pwd, "654321");
        click(mobile, R.id.btn_commit);
        waitFor("refusal", () -> toast().startsWith("(-224)"));
        assertFalse(mobile.isFinishing());

        click(mobile, R.id.btn_register);
        RegisterActivity reg = open(RegisterActivity.class, next(mobile, RegisterActivity.class));
        // The "137" prefix keeps these numbers apart from the "139" accounts other tests create.
        String phone = "137" + String.format("%08d", SEQ.incrementAndGet());
        type(reg, R.id.et_phone, phone);
        String code = smsCode(phone, () -> click(reg, R.id.btn_get_code));
        waitFor("code sent", () -> "验证码已发送到您的手机".equals(toast()));
        // Chooses a code that is sure to differ from the real one: 000001 if the server sent
        // 000000, otherwise 000000. The server answers -223.
        type(reg, R.id.et_code, code.equals("000000") ? "000001" : "000000");
        type(reg, R.id.et_pwd, "abcdef");
        click(reg, R.id.btn_commit);
        waitFor("wrong code", () -> toast().startsWith("(-223)"));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void registerWithPhoneThenCompleteProfile() throws Exception {
        String phone = "139" + String.format("%08d", SEQ.incrementAndGet());
        MobileLoginActivity mobile = open(MobileLoginActivity.class, new Intent());
        type(mobile, R.id.et_phone, phone);
        // The number typed on the phone screen is carried into RegisterActivity, as the assertion
        // two lines down checks.
        click(mobile, R.id.btn_register);
        RegisterActivity reg = open(RegisterActivity.class, next(mobile, RegisterActivity.class));
        assertEquals(phone, ((TextView) reg.findViewById(R.id.et_phone)).getText().toString());
        String code = smsCode(phone, () -> click(reg, R.id.btn_get_code));
        // After sending a code, the button switches to a resend countdown label.
        waitFor("countdown", () -> ((TextView) reg.findViewById(R.id.btn_get_code)).getText().toString().startsWith("重新发送"));
        type(reg, R.id.et_code, code);
        type(reg, R.id.et_pwd, "abcdef");
        click(reg, R.id.btn_commit);
        waitFor("sign-up", reg::isFinishing);
        assertEquals("注册成功", toast());
        long id = PreferenceUtils.instance().getUserId();
        // A successful sign-up stores the new user id at once, before the profile step.
        assertTrue(id > 0);

        // After sign-up, RegisterActivity starts InfoCompleteActivity to collect a nickname.
        InfoCompleteActivity info = open(InfoCompleteActivity.class, next(reg, InfoCompleteActivity.class));
        // Going back without a nickname keeps the screen open and shows a dialog asking for one.
        info.onBackPressed();
        assertFalse(info.isFinishing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("请输入昵称完成注册"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The unique suffix keeps this nickname from clashing with names created by earlier runs.
        String name = "叶" + unique();
        type(info, R.id.et_nick_name, name);
        click(info, R.id.tv_action);
        waitFor("profile saved", info::isFinishing);
        assertEquals(name, PreferenceUtils.instance().getUser().name);
        // Checks the server copy too, not just the profile cached in PreferenceUtils.
        assertEquals(name, api("user/" + id).getAsJsonObject("user").get("name").getAsString());
    }

    @Test
    public void resetPassword() throws Exception {
        String phone = newPhoneUser("oldpass");
        MobileLoginActivity mobile = open(MobileLoginActivity.class, new Intent());
        type(mobile, R.id.et_phone, phone);
        // Forget-password opens the same RegisterActivity in reset mode, which the commit button's
        // label shows.
        click(mobile, R.id.btn_forget_pwd);
        RegisterActivity reg = open(RegisterActivity.class, next(mobile, RegisterActivity.class));
        assertEquals("提交", ((TextView) reg.findViewById(R.id.btn_commit)).getText().toString());
        String code = smsCode(phone, () -> click(reg, R.id.btn_get_code));
        type(reg, R.id.et_code, code);
        type(reg, R.id.et_pwd, "newpass");
        click(reg, R.id.btn_commit);
        waitFor("reset", reg::isFinishing);
        assertEquals("已重新设置密码", toast());
        // A reset also leaves the user signed in, and unlike sign-up it starts no profile screen.
        assertTrue(PreferenceUtils.instance().isLogin());
        assertEquals(null, shadowOf(reg).getNextStartedActivity());
        String signin = "user/phone/signin?phone_number=" + phone + "&password=";
        // Afterwards the new hash signs in with err 0, and the old one gets -224, the same
        // wrong-password error seen in phoneInputChecksAndServerRefusals.
        assertEquals(0, api(signin + Md5Utils.encryptMD5("newpass")).get("err").getAsInt());
        assertEquals(-224, api(signin + Md5Utils.encryptMD5("oldpass")).get("err").getAsInt());
    }

    @Test
    public void readUserAgreement() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.tv_user_protocol);
        WebViewActivity web = open(WebViewActivity.class, next(login, WebViewActivity.class));
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        // Reads the URL the shadow WebView was last asked to load, then fetches it over real HTTP
        // and expects status 200.
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void signInWithWechat() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // With no WeChat package installed, the tap only shows a toast.
        clickGridItem(login, 0);
        assertEquals("请先安装微信客户端", toast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers a bare package named com.tencent.mm so the SDK treats the WeChat client as
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        clickGridItem(login, 0);
        // The sign-in request is an intent addressed to that package. Its state extra is echoed
        // back below.
        Intent req = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", req.getPackage());
        // Asks the authorize URL for a code tied to openid wx-openid-1002, which the server maps
        // to user 1002.
        String code = json("https://api.weixin.qq.com/sns/oauth2/authorize?openid=wx-openid-1002").get("code").getAsString();
        // Opens WXEntryActivity as the WeChat client would answer: type 1, err code 0, the code,
        // and the request's own state, so the state check passes.
        open(WXEntryActivity.class, new Intent()
                .putExtra(WXAPIFactory.EXTRA_TYPE, 1)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0)
                .putExtra(WXAPIFactory.EXTRA_AUTH_CODE, code)
                .putExtra(WXAPIFactory.EXTRA_AUTH_STATE, req.getStringExtra(WXAPIFactory.EXTRA_AUTH_STATE)));
        waitFor("WeChat sign-in", login::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_success), toast());
        assertEquals(1002, PreferenceUtils.instance().getUserId());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void newWeiboUserFinishesSigningUp() throws Exception {
        // A fresh openid has no account yet, so the server answers -214 and LoginActivity starts
        // SnsSignupActivity instead of finishing.
        String openid = "wb-" + unique();
        LoginActivity login = open(LoginActivity.class, new Intent());
        clickGridItem(login, 1);
        // The Weibo SDK's answer, sent under SsoHandler.REQUEST_CODE with the token, the expiry as
        // the string "86400" and the uid.
        shadowOf(login).callOnActivityResult(SsoHandler.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "wbtoken").putExtra("expires_in", "86400").putExtra("uid", openid));
        waitFor("-214", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = next(login, SnsSignupActivity.class);
        // The expiry arrives in the intent as the long 86400 under the key "expires".
        assertEquals(86400, intent.getLongExtra("expires", 0));
        SnsSignupActivity signup = open(SnsSignupActivity.class, intent);
        String name = "微博" + unique();
        type(signup, R.id.et_nick_name, name);
        click(signup, R.id.tv_action);
        waitFor("sign-up", signup::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signup_success), toast());
        assertEquals(name, PreferenceUtils.instance().getUser().name);
        assertTrue(binds(PreferenceUtils.instance().getToken()).contains("\"wb\""));
        // Passing SnsSignupActivity's result back makes LoginActivity finish as well.
        shadowOf(login).receiveResult(intent, shadowOf(signup).getResultCode(), null);
        assertTrue(login.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpWithAnAvatarThatCannotBeDecodedSendsNoAvatar() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        Files.write(picked.toPath(), "not a picture".getBytes("UTF-8"));
        SignupReqAction signup = new SignupReqAction();
        signup.avatar = picked.getPath();
        signup.avatar_type = "bit";
        Map<String, String> params = signup.buildRequestParams();
        // A picture that cannot be decoded sends no avatar key, and avatar_type is set to the
        // empty string even though "bit" was given.
        assertFalse(params.toString(), params.containsKey("avatar"));
        assertEquals("", params.get("avatar_type"));
    }

    @Test
    public void fakeLoginOfChannelYe() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        // Three taps on the logo open the dialog for signing in by user id.
        for (int i = 0; i < 3; i++) {
            click(main, R.id.iv_logo);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_user_id)).setText("1003");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("fake login", () -> PreferenceUtils.instance().getUserId() == 1003);
        assertTrue(PreferenceUtils.instance().isLogin());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Once signed in, the home screen unlocks its side drawer.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(main.findViewById(R.id.navdrawer)));
    }

    @Test
    public void logOutGatesTheDrawerAgain() throws Exception {
        signIn(1001);
        String token = PreferenceUtils.instance().getToken();
        MainActivity main = open(MainActivity.class, new Intent());
        ListView drawer = main.findViewById(R.id.navdrawer);
        // Drawer position 3 starts SettingActivity, as the next(...) call checks.
        drawer.performItemClick(null, 3, 3);
        Intent toSetting = next(main, SettingActivity.class);
        SettingActivity setting = open(SettingActivity.class, toSetting);
        click(setting, R.id.rl_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("log out", setting::isFinishing);
        assertFalse(PreferenceUtils.instance().isLogin());
        // After logging out, the server refuses the old token with -401, so logout is also done on
        // the server.
        assertEquals(-401, api("user/bind?token=" + token).get("err").getAsInt());
        shadowOf(main).receiveResult(toSetting, shadowOf(setting).getResultCode(), null);
        // Signed out again, iv_up leads back to LoginActivity.
        click(main, R.id.iv_up);
        next(main, LoginActivity.class);
    }

    @Test
    public void linkAccounts() throws Exception {
        // Signs in as a newly created Weibo account, so "wb" is its only link to start with.
        signIn(signUp("wb"));
        String token = PreferenceUtils.instance().getToken();
        BindAccountActivity bind = open(BindAccountActivity.class, new Intent());
        ListView list = bind.findViewById(R.id.list);
        // The screen caches the server's link list under "bind_list". Rows are read only once it
        // lists wb.
        waitFor("bind list", () -> PreferenceUtils.instance().getString("bind_list", "").contains("wb"));
        // Row 2 is QQ, which answerQq then answers.
        list.getAdapter().getView(2, null, list).findViewById(R.id.tv_bind).performClick();
        // qq-openid-1003 already belongs to another account, so the server answers -215 and no qq
        // link is added.
        answerQq(bind, "qq-openid-1003");
        waitFor("already linked", () -> toast().startsWith("(-215)"));
        assertFalse(binds(token).contains("\"qq\""));

        list.getAdapter().getView(2, null, list).findViewById(R.id.tv_bind).performClick();
        // A fresh QQ openid links, the success toast shows and the row's linked mark becomes
        // visible.
        answerQq(bind, "qq-" + unique());
        String done = RuntimeEnvironment.getApplication().getString(R.string.setting_bind_account_bind_success);
        waitFor("QQ linked", () -> done.equals(toast()));
        assertTrue(binds(token).contains("\"qq\""));
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.tv_binded).getVisibility());

        PackageInfo qiubai = new PackageInfo();
        qiubai.packageName = SSO.QB_PACKAGE_NAME;
        // The SSO class checks the app's signing certificate. The expected value is read from its
        // private QB_APP_SIGNATURE so the fake package passes that check.
        Field cert = SSO.class.getDeclaredField("QB_APP_SIGNATURE");
        cert.setAccessible(true);
        qiubai.signatures = new Signature[] {new Signature((String) cert.get(null))};
        shadowOf(bind.getPackageManager()).installPackage(qiubai);
        // Registers the authorize activity too, so the SSO lookup finds a component to start.
        shadowOf(bind.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(SSO.QB_PACKAGE_NAME, SSO.QB_SSO_AUTHORIZE_ACTIVITY_NAME));
        // Row 3 starts that authorize activity instead of an SDK dialog.
        list.getAdapter().getView(3, null, list).findViewById(R.id.tv_bind).performClick();
        Intent sso = shadowOf(bind).getNextStartedActivity();
        assertEquals(SSO.QB_SSO_AUTHORIZE_ACTIVITY_NAME, sso.getComponent().getClassName());
        String qb = "qb-" + unique();
        // The answer uses the keys json_resp, open_id and expire_in, which differ from QQ's.
        shadowOf(bind).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("json_resp",
                "{\"access_token\":\"qbtoken\",\"open_id\":\"" + qb + "\",\"expire_in\":86400}"));
        waitFor("QiuBai linked", () -> binds(token).contains("\"qb\""));
    }

    @Test
    public void firstLinkOfAPhoneUserShowsAsLinked() throws Exception {
        // Signs in with the response of a direct phone sign-in, so this account has no other
        // linked provider when the QQ link is made.
        String phone = newPhoneUser("123456");
        signIn(post("user/phone/signin", "phone_number=" + phone + "&password=" + Md5Utils.encryptMD5("123456")));
        BindAccountActivity bind = open(BindAccountActivity.class, new Intent());
        ListView list = bind.findViewById(R.id.list);
        list.getAdapter().getView(2, null, list).findViewById(R.id.tv_bind).performClick();
        answerQq(bind, "qq-" + unique());
        String done = RuntimeEnvironment.getApplication().getString(R.string.setting_bind_account_bind_success);
        waitFor("QQ linked", () -> done.equals(toast()));
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.tv_binded).getVisibility());
    }
}
