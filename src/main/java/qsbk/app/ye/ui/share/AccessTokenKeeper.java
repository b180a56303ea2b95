package qsbk.app.ye.ui.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in its own preferences file, so later shares can reuse it.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_access_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("access_token", token.getToken())
                .commit();
    }

    /**
     * Returns an empty token when none was written.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Bundle values = new Bundle();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            values.putString("access_token", pref.getString("access_token", ""));
        }
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
