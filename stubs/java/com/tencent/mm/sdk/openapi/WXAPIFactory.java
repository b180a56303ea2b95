// Stand-in for the WeChat SDK's WXAPIFactory. WeChat counts as installed when the package manager knows
// com.tencent.mm (none is on this host unless a test installs it); a request is then handed to that
// package in an intent (a sign-in carries its state). Nothing is registered. WeChat's answers come in as
// intents (a test plays WeChat's part) whose extras handleIntent hands to the event handler as they are.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /** Extras of an answer intent; the command type is 1 (SendAuth) or 2 (SendMessageToWX). */
    public static final String EXTRA_TYPE = "_wxapi_command_type";
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    public static final String EXTRA_OPEN_ID = "_wxapi_baseresp_openId";
    public static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
    public static final String EXTRA_AUTH_STATE = "_wxapi_sendauth_resp_state";
    public static final String EXTRA_AUTH_URL = "_wxapi_sendauth_resp_url";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    Log.w("WXAPI", "WeChat is not installed, request not sent: " + req);
                    return false;
                }
                Intent intent = new Intent().setPackage("com.tencent.mm").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra(EXTRA_TYPE, 1).putExtra(EXTRA_AUTH_STATE, ((SendAuth.Req) req).state);
                }
                context.startActivity(intent.putExtra(EXTRA_TRANSACTION, req.transaction));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int type = intent == null ? 0 : intent.getIntExtra(EXTRA_TYPE, 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                    auth.state = intent.getStringExtra(EXTRA_AUTH_STATE);
                    auth.url = intent.getStringExtra(EXTRA_AUTH_URL);
                    resp = auth;
                } else if (type == 2) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                resp.openId = intent.getStringExtra(EXTRA_OPEN_ID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
