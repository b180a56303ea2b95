/*
 * Adds ident_code to the sign-in params, so this request sends phone number, password and code to
 * the URL given.
 */
package qsbk.app.ye.network;

import java.util.Map;

/**
 * 手机号注册或找回密码（由url区分），password为md5后的密码，ident_code为短信验证码
 */
public class MobileSignupReqAction extends MobileSigninReqAction {

    public String ident_code;

    public MobileSignupReqAction(String url) {
        super(url);
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = super.buildRequestParams();
        params.put("ident_code", ident_code);
        return params;
    }
}
