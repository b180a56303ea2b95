// Stand-in for the WeChat SDK's BaseResp: the common part of an answer WeChat sends back to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    /** 1 = SendAuth, 2 = SendMessageToWX. */
    public abstract int getType();
}
