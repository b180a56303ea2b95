/*
 * Runs one sign-in at a time: doBind starts a provider SDK, and its answer comes back through
 * mWechatReceiver, a listener or onActivityResult. Every path with a token ends in onAuthorized,
 * which fetches the profile and calls onUserInfo, which calls requestBind on the subclass. The
 * protected token and profile fields are shared state that each new sign-in overwrites, so
 * requestBind must read them before the next sign-in starts. onCreate and onDestroy pair the
 * receiver registration, and onActivityResult must keep forwarding results or the Weibo, QQ and
 * QiuBai sign-ins never finish.
 */
package qsbk.app.ye.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import lib.open.cytatro.com.QbAPI;
import lib.open.cytatro.com.QiuBai;
import lib.open.cytatro.com.QiubaiAuthListener;
import lib.open.cytatro.com.QiubaiException;

import org.apache.http.Header;
import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.ui.share.AccessTokenKeeper;
import qsbk.app.ye.util.HttpUtil;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

/**
 * Signs in to WeChat, Weibo, QQ or QiuBai through each provider's SDK. Once the provider answers,
 * the token fields and the user's profile are filled in and requestBind(flag) hands them on.
 * Flags: 1 WeChat, 2 Weibo, 3 QQ, 4 QiuBai.
 */
public abstract class BaseBindActivity extends BaseActivity {
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QIUBAI_APP_ID = "YOUR_QIUBAI_APP_ID";
    /**
     * WXEntryActivity relays WeChat's answer to SendAuth in this broadcast.
     */
    private static final String ACTION_WECHAT_LOGIN = "huoshan_login";
    /**
     * Given to StatusController with mHandler in toPushUserBind, so a subclass can tell the
     * push-bind reply apart from its other requests.
     */
    protected static final int FLAG_PUSH_USER_BIND = 0x0a;

    /**
     * Filled by initData with one row per provider, in the order WeChat, Weibo, QQ, QiuBai.
     */
    protected Item[] mAccountItems;
    /**
     * Set by onAuthorized before the profile read, so the profile URLs and the QiuBai thread read
     * it from here.
     */
    protected String token;
    /**
     * type and sns always hold the same short code from getSnsTypeByFlag.
     */
    protected String type;
    protected String sns;
    protected String openid;
    /**
     * nickname, icon and gender are reset to null at each sign-in and stay null if the profile
     * read fails or a value is missing.
     */
    protected String nickname;
    protected String icon;
    protected String gender;
    /**
     * The provider's expires_in as sent, or 0 when it is absent or, for Weibo, not a number.
     */
    protected long expires;

    /**
     * Non-null only between sendReq and the matching broadcast; it holds the millisecond clock
     * value sent as state, which the answer must echo back.
     */
    private String mWechatState;
    /**
     * The three SDK objects below stay set after first use, so onActivityResult keeps forwarding
     * to them.
     */
    private SsoHandler mSsoHandler;
    private Tencent mTencent;
    private QiuBai mQiuBai;

    /**
     * One provider row; resultCode is the flag from 1 to 4 that doBind switches on.
     */
    protected static class Item {
        public int iconResId;
        public String title;
        public int resultCode;

        public Item(int iconResId, String title, int resultCode) {
            this.iconResId = iconResId;
            this.title = title;
            this.resultCode = resultCode;
        }
    }

    /**
     * Swaps WeChat's one-time code for an access token over HTTP, then passes the token on as flag
     * 1.
     */
    private BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // WeChat's share answers come the same way; only a pending sign-in is handled.
            if (mWechatState == null) {
                return;
            }
            String code = intent.getStringExtra("code");
            // No code means WeChat refused or the user cancelled.
            if (TextUtils.isEmpty(code) || !mWechatState.equals(intent.getStringExtra("state"))) {
                mWechatState = null;
                ToastUtil.Short(R.string.setting_bind_account_bind_cancel);
                return;
            }
            // Cleared before the network call, so a second copy of the broadcast is ignored by the
            // null check.
            mWechatState = null;
            // Hidden here on failure; on success onAuthorized shows it again and onUserInfo hides
            // it.
            showSavingDialog(R.string.setting_bind_account_request_user_info);
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    WECHAT_APP_ID, WECHAT_APP_SECRET, code);
            HttpUtil.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A success reply with no access_token counts as a failed bind.
                    if (TextUtils.isEmpty(response.optString("access_token"))) {
                        hideSavingDialog();
                        ToastUtil.Short(R.string.setting_bind_account_bind_error);
                        return;
                    }
                    onAuthorized(1, response.optString("access_token"), response.optString("openid"), response.optLong("expires_in"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    hideSavingDialog();
                    ToastUtil.Short(R.string.setting_bind_account_bind_error);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Sends a JSON error body to the string overload, so both failures hide the
                    // dialog and show the same toast.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    };

    /**
     * The same listener is used for login and for Tencent.onActivityResultData, so either route
     * ends here.
     */
    private IUiListener mQQListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            // A result that is not a JSONObject becomes an empty one and falls into the error
            // toast.
            JSONObject json = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
            if (TextUtils.isEmpty(json.optString("access_token"))) {
                ToastUtil.Short(R.string.setting_bind_account_bind_error);
            } else {
                onAuthorized(3, json.optString("access_token"), json.optString("openid"), json.optLong("expires_in"));
            }
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtil.Short(R.string.setting_bind_account_bind_error);
        }

        @Override
        public void onCancel() {
            ToastUtil.Short(R.string.setting_bind_account_bind_cancel);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's whole life, so a WeChat answer that arrives while another
        // screen is in front is still caught.
        registerReceiver(mWechatReceiver, new IntentFilter(ACTION_WECHAT_LOGIN));
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate; leaving it out would leak the receiver after the
        // activity is destroyed.
        unregisterReceiver(mWechatReceiver);
        super.onDestroy();
    }

    /**
     * Each of these four returns the icon resource for one provider row built in initData.
     */
    public abstract int getLoginItemQsbk();

    public abstract int getLoginItemWechat();

    public abstract int getLoginItemQQ();

    public abstract int getLoginItemSina();

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        // The titles are display text; resultCode (1 to 4) is the only field doBind reads.
        mAccountItems = new Item[] {
                new Item(getLoginItemWechat(), "微信", 1),
                new Item(getLoginItemSina(), "微博", 2),
                new Item(getLoginItemQQ(), "QQ", 3),
                new Item(getLoginItemQsbk(), "糗事百科", 4), };
    }

    /**
     * Called on the main path after the profile step, with token, openid, expires, sns and any
     * profile values already set.
     */
    protected abstract void requestBind(int flag);

    /**
     * For example, flag 2 gives "wb"; any flag outside 1 to 4 gives an empty string.
     */
    protected String getSnsTypeByFlag(int flag) {
        switch (flag) {
            case 1:
                return "wx";
            case 2:
                return "wb";
            case 3:
                return "qq";
            case 4:
                return "qb";
            default:
                return "";
        }
    }

    /**
     * Starts the provider's sign-in. Its answer arrives later, through the broadcast, a listener
     * or onActivityResult.
     */
    protected void doBind(Item item) {
        switch (item.resultCode) {
            case 1: {
                IWXAPI wechat = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
                wechat.registerApp(WECHAT_APP_ID);
                // Breaks without setting mWechatState, so no sign-in is left pending and later
                // broadcasts are ignored.
                if (!wechat.isWXAppInstalled()) {
                    ToastUtil.Short(R.string.wechat_client_inavailable);
                    break;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state is stored before sendReq, so the receiver can match the answer even if
                // it arrives at once.
                req.state = mWechatState = Long.toString(System.currentTimeMillis());
                wechat.sendReq(req);
            }
            break;
            case 2:
                // A new SsoHandler is made for each tap; onActivityResult forwards to the newest
                // one.
                mSsoHandler = new SsoHandler(this, new AuthInfo(this, WEIBO_APP_KEY, "http://api.example/api/v1/user/signup", ""));
                mSsoHandler.authorize(new WeiboAuthListener() {
                    @Override
                    public void onComplete(Bundle bundle) {
                        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(bundle);
                        if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())) {
                            ToastUtil.Short(R.string.setting_bind_account_bind_error);
                            return;
                        }
                        // Saved before the profile read, so a later share can reuse it even if the
                        // bind fails.
                        AccessTokenKeeper.writeAccessToken(getApplicationContext(), accessToken);
                        long expiresIn = 0;
                        // A missing expires_in makes parseLong throw NumberFormatException as
                        // well, so expiresIn stays 0.
                        try {
                            expiresIn = Long.parseLong(bundle.getString("expires_in"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Weibo's uid stands in as openid for the profile URL and for requestBind.
                        onAuthorized(2, accessToken.getToken(), bundle.getString("uid"), expiresIn);
                    }

                    @Override
                    public void onWeiboException(WeiboException e) {
                        ToastUtil.Short(R.string.setting_bind_account_bind_error);
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.Short(R.string.setting_bind_account_bind_cancel);
                    }
                });
                break;
            case 3:
                // Created on each tap; mTencent keeps the latest for onActivityResult.
                mTencent = Tencent.createInstance(QQ_APP_ID, this);
                mTencent.login(this, "all", mQQListener);
                break;
            case 4:
                mQiuBai = new QiuBai(QIUBAI_APP_ID, QiuBai.DEFAULT_REDIRECTURL, this);
                mQiuBai.authorize(new QiubaiAuthListener() {
                    @Override
                    public void onComplete(JSONObject values) {
                        // QiuBai's keys are open_id and expire_in; missing ones become an empty
                        // string and 0 through optString and optLong.
                        onAuthorized(4, values.optString("access_token"), values.optString("open_id"), values.optLong("expire_in"));
                    }

                    @Override
                    public void onAuthException(QiubaiException e) {
                        ToastUtil.Short(R.string.setting_bind_account_bind_qb_error);
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.Short(R.string.setting_bind_account_bind_cancel);
                    }
                });
                break;
        }
    }

    /**
     * Keeps the provider's token, then reads the user's name, avatar and gender from the provider
     * before requestBind. A failed profile read still binds, since the token alone signs in.
     */
    private void onAuthorized(final int flag, String accessToken, String uid, long expiresIn) {
        token = accessToken;
        openid = uid;
        expires = expiresIn;
        sns = type = getSnsTypeByFlag(flag);
        // Clears the previous sign-in's profile, so a failed read cannot bind with old values.
        nickname = icon = gender = null;
        showSavingDialog(R.string.setting_bind_account_request_user_info);
        // The QbAPI call blocks, so it runs on its own thread and posts the result back through
        // mHandler; onUserInfo then runs on mHandler's thread.
        if (flag == 4) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = null;
                    try {
                        // Any failure, such as a network error or a reply that is not JSON, leaves
                        // json null and is treated as a failed profile read.
                        json = new JSONObject(new QbAPI().getUserInfo(token, openid));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final JSONObject user = json;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUserInfo(flag, user);
                        }
                    });
                }
            }).start();
            return;
        }
        String url;
        // Only flags 1 to 3 reach here, so the final else is QQ.
        if (flag == 1) {
            url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", token, openid);
        } else if (flag == 2) {
            url = "https://api.weibo.com/2/users/show.json?access_token=" + token + "&uid=" + openid;
        } else {
            url = "https://graph.qq.com/user/get_user_info?access_token=" + token + "&oauth_consumer_key=" + QQ_APP_ID + "&openid=" + openid;
        }
        // Both failure overloads pass null, so a failed read still ends in requestBind.
        HttpUtil.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onUserInfo(flag, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onUserInfo(flag, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onUserInfo(flag, null);
            }
        });
    }

    /**
     * Maps each provider's profile keys onto the shared fields; on a null user it shows a toast
     * and still binds with the token alone.
     */
    private void onUserInfo(int flag, JSONObject user) {
        hideSavingDialog();
        if (user == null) {
            ToastUtil.Short(R.string.setting_bind_account_request_user_info_error);
        } else if (flag == 1) {
            nickname = user.optString("nickname");
            icon = user.optString("headimgurl");
            // WeChat's sex is a number, and optString turns it into text: 2 gives "2", which maps
            // to "f"; 0 maps to null.
            gender = toGender(user.optString("sex"), "2", "1");
        } else if (flag == 2) {
            nickname = user.optString("name");
            icon = user.optString("avatar_large");
            gender = toGender(user.optString("gender"), "f", "m");
        } else if (flag == 3) {
            nickname = user.optString("nickname");
            icon = user.optString("figureurl_qq_1");
            gender = toGender(user.optString("gender"), "女", "男");
        } else {
            nickname = user.optString("login");
            icon = user.optString("icon");
            gender = toGender(user.optString("gender"), "f", "m");
        }
        requestBind(flag);
    }

    /**
     * Returns "f" or "m" only on an exact match; for example, Weibo's "n" gives null.
     */
    private static String toGender(String value, String female, String male) {
        return female.equals(value) ? "f" : male.equals(value) ? "m" : null;
    }

    /**
     * Does nothing unless a non-empty push_token is saved; otherwise it posts push_name and
     * push_token, and the reply goes to mHandler under FLAG_PUSH_USER_BIND.
     */
    protected void toPushUserBind() {
        String pushToken = PreferenceUtils.instance().getString("push_token", "");
        if (!TextUtils.isEmpty(pushToken)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("push_name", "ixintui");
            params.put("push_token", pushToken);
            StatusModel model = new StatusModel("http://app-service.example/api/v1/push/user/bind");
            model.setReqAsPost();
            model.setParams(params);
            new StatusController(mHandler, FLAG_PUSH_USER_BIND, model).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every SDK created so far sees every activity result, not only the one just used.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
        }
        if (mQiuBai != null) {
            mQiuBai.onActivityResult(requestCode, resultCode, data);
        }
    }
}
