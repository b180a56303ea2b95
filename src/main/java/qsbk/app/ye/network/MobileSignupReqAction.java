package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.util.DeviceUtils;

/**
 * 手机号注册或找回密码（由url区分），password为md5后的密码，ident_code为短信验证码
 */
public class MobileSignupReqAction extends BaseReqAction {

    public String phone_number;
    public String password;
    public String ident_code;
    public String source;

    public MobileSignupReqAction(String url) {
        super(url);
        source = "android_" + DeviceUtils.getSystemVersion();
        setAsPostMethod();
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone_number);
        params.put("password", password);
        params.put("ident_code", ident_code);
        return params;
    }

    @Override
    public Map<String, String> buildRequestHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", source);
        return params;
    }
}
