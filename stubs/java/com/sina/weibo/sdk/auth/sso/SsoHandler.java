// Stand-in for the Weibo SDK's SsoHandler (sign-in through the Weibo client). No Weibo client is present
// on this host, so authorize reports an error. The client's answer would come back through the
// activity's onActivityResult (request REQUEST_CODE); authorizeCallBack hands what that intent carries
// to the listener: its extras ("access_token", "expires_in", "uid") on RESULT_OK, else a cancel.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE = 32973;

    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        listener.onWeiboException(new WeiboException("Weibo is not installed"));
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            mListener.onComplete(data.getExtras());
        } else {
            mListener.onCancel();
        }
    }
}
