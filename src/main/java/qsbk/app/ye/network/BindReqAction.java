/*
 * POST request that binds a third-party account to the current user. The caller fills the public
 * token, type, openid and expires fields before sending. The user id is read once at construction,
 * and the system version goes out as a "Source" header.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.util.DeviceUtils;
import qsbk.app.ye.util.PreferenceUtils;

public class BindReqAction extends BaseReqAction {

    public long uid;
    public String token;
    public String type;
    public String openid;
    public long expires;
    public String source;

    public BindReqAction() {
        super("https://app-api.example/api/v1/user/bind");
        // The user id is taken when the object is built, so a login that happens later is not
        // reflected in uid.
        uid = PreferenceUtils.instance().getUserId();
        source = "android_" + DeviceUtils.getSystemVersion();
        setAsPostMethod();
    }

    /**
     * A field left null is still put as a key with a null value, so the key is always present in
     * the map.
     */
    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("type", type);
        params.put("openid", openid);
        params.put("expires", Long.toString(expires));
        params.put("uid", Long.toString(uid));
        return params;
    }

    @Override
    public Map<String, String> buildRequestHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", source);
        return params;
    }
}
