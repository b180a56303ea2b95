/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the incoming intent to the SDK,
 * which calls onReq or onResp on this activity. onResp reports every response to the app as a
 * package-limited broadcast, adds the auth state and code after a successful login, and then
 * closes the activity.
 */
package qsbk.app.ye.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.ToastUtil;

public class WXEntryActivity extends FragmentActivity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();

    private IWXAPI mWechat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWechat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        mWechat.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this newer one, not the
        // launch intent.
        setIntent(intent);

        if (mWechat == null) {
            mWechat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        }
        boolean result = mWechat.handleIntent(intent, this);
        LogUtils.d(TAG, "onNewIntent:" + result);
    }

    @Override
    public void onReq(BaseReq req) {
        LogUtils.d(TAG, "onReq:" + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.d(TAG, "onResp:" + resp + " - " + resp.errCode + " - " + resp.errStr);
        Intent intent = new Intent("huoshan_login");
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        // Zero means success. On any other code, the broadcast still goes out, but without state
        // or code extras.
        if (resp.errCode == 0) {
            // type 2: response to a message sent to WeChat (share)
            if (resp.getType() == 2) {
                ToastUtil.Short("分享成功");
            } else if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                intent.putExtra("state", authResp.state);
                intent.putExtra("code", authResp.code);

                String formatString = "errCode:%s, errStr:/%s, openId:%s, transaction:%s, code:%s, state:%s, url:%s";
                LogUtils.d(TAG, "onResp:"
                        + String.format(formatString, authResp.errCode, authResp.errStr, authResp.openId, authResp.transaction, authResp.code, authResp.state, authResp.url));
            }
        }
        // Sent for shares, failures and logins alike, so a receiver must check whether the code
        // extra is present.
        sendBroadcast(intent);
        finish();
    }
}
