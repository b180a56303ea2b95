/*
 * POST sign-in with a third-party account. The caller fills the public token, sns, openid and
 * expires fields before sending. The system version goes out as a "Source" header, and no user id
 * is sent because there is not one yet.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.util.DeviceUtils;

public class SigninReqAction extends BaseReqAction {

    public String token;
    /**
     * Sent under the key "sns". BindReqAction and SignupReqAction send the same kind of value as
     * "type".
     */
    public String sns;
    public String openid;
    public long expires;
    public String source;

    public SigninReqAction() {
        super("https://app-api.example/api/v1/user/signin");
        source = "android_" + DeviceUtils.getSystemVersion();
        setAsPostMethod();
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("sns", sns);
        params.put("openid", openid);
        // The expiry goes out as a decimal string, so an unset field is sent as "0".
        params.put("expires", Long.toString(expires));
        return params;
    }

    @Override
    public Map<String, String> buildRequestHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", source);
        return params;
    }
}
