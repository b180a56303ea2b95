/*
 * POST request for phone sign-in: callers fill phone_number and password, which go out as params,
 * while the Android system version goes as the Source header.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.util.DeviceUtils;

/**
 * 手机号登录，password为md5后的密码
 */
public class MobileSigninReqAction extends BaseReqAction {

    public String phone_number;
    public String password;
    public String source;

    public MobileSigninReqAction() {
        this(UrlConstants.MOBILE_SIGNIN);
    }

    /**
     * Lets a subclass use another URL while keeping the POST method and the Source header.
     */
    protected MobileSigninReqAction(String url) {
        super(url);
        source = "android_" + DeviceUtils.getSystemVersion();
        setAsPostMethod();
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone_number);
        params.put("password", password);
        return params;
    }

    @Override
    public Map<String, String> buildRequestHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", source);
        return params;
    }
}
