/*
 * Keeps the account and loose settings in one private SharedPreferences file behind a process-wide
 * singleton. The token is stored as a plain string and the user as Gson JSON, and the parsed user
 * is cached in memory. Every write uses commit(), so it is synchronous and finished when the
 * method returns. Login state is judged by the token alone, so a stored user without a token still
 * counts as logged out.
 */
package qsbk.app.ye.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.bean.User;

/**
 * 应用的 SharedPreferences("ye")，也是保存登录用户(key "user"，JSON)和 token(key "token")的唯一位置
 */
public class PreferenceUtils {

    private static final String NAME = "ye";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";

    private static PreferenceUtils mInstance;

    private Context context;
    private SharedPreferences sp;
    private User mUser;

    private PreferenceUtils(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Rebuilt whenever the application context differs, as SpPlayCountUtil does.
     */
    public static synchronized PreferenceUtils instance() {
        Context context = YeApplication.getAppContext();
        // A new instance is built when the application context object changes, which also drops
        // the cached user along with the old SharedPreferences handle.
        if (mInstance == null || mInstance.context != context) {
            mInstance = new PreferenceUtils(context);
        }
        return mInstance;
    }

    // ---------------- account ----------------

    public String getToken() {
        return sp.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        sp.edit().putString(KEY_TOKEN, token).commit();
    }

    /**
     * 登录用户，未登录时为 null
     */
    public synchronized User getUser() {
        // Parsed lazily on first use. A missing, empty or unparseable value leaves mUser null, and
        // parsing is tried again on the next call.
        if (mUser == null) {
            String json = sp.getString(KEY_USER, null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    mUser = new Gson().fromJson(json, User.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mUser;
    }

    public synchronized void setUser(User user) {
        // The cache is set before the write, so getUser returns the new value whatever the commit
        // result.
        mUser = user;
        if (user == null) {
            sp.edit().remove(KEY_USER).commit();
        } else {
            sp.edit().putString(KEY_USER, new Gson().toJson(user)).commit();
        }
    }

    public long getUserId() {
        User user = getUser();
        // Returns 0 when no user is stored or its JSON could not be parsed.
        return user != null ? user.id : 0;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * 本地退出登录: 清除用户、token 和推送的用户绑定
     */
    public synchronized void clearAccount() {
        mUser = null;
        // All three keys are removed in a single editor commit.
        sp.edit().remove(KEY_USER).remove(KEY_TOKEN).remove("push_user_bind").commit();
    }

    // ---------------- key-value ----------------

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).commit();
    }

    public void removeKey(String key) {
        sp.edit().remove(key).commit();
    }
}
