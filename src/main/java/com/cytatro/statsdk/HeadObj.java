/*
 * Holds the app and device identity that heads every statistics batch: StatSDK sets the
 * package-visible fields, and fill copies them, with the SDK version, OS release and device model,
 * into a batch's head JSON.
 */
package com.cytatro.statsdk;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报数据的头部: 应用与设备信息
 */
public class HeadObj {

    String appKey;
    String appVersion;
    String channel;
    String deviceId;
    private String cuid;

    public String getCUID() {
        return cuid;
    }

    public void setCUID(String cuid) {
        this.cuid = cuid;
    }

    /**
     * 把头部写入 head(上报时的 headJSONData)
     */
    void fill(JSONObject head) throws JSONException {
        head.put("app_key", appKey);
        head.put("app_ver", appVersion);
        head.put("chn", channel);
        head.put("did", deviceId);
        // org.json drops a key whose value is null, so an unset CUID or app field is left out of
        // the head.
        head.put("cuid", cuid);
        head.put("sdk_ver", Constant.VERSION);
        head.put("os", "android_" + Build.VERSION.RELEASE);
        head.put("model", Build.MODEL);
    }
}
