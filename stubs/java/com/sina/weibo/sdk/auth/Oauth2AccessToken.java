// Stand-in for the Weibo SDK's Oauth2AccessToken: a Weibo access token read from an authorization result.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String mToken = "";

    public String getToken() {
        return mToken;
    }

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (bundle != null && bundle.getString("access_token") != null) {
            token.mToken = bundle.getString("access_token");
        }
        return token;
    }
}
