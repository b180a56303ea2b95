/*
 * Stores the device CUID in the app-private SharedPreferences file NAME through one shared
 * instance; getDeviceCUID returns null until setDeviceCUID has saved a value.
 */
package com.cytatro.statsdk;

import android.content.Context;

/**
 * SDK 在设备上保存的数据(SharedPreferences "cytatro_statsdk")
 */
public class StoreTool {

    private static final String NAME = "cytatro_statsdk";
    private static final String KEY_CUID = "cuid";

    private static StoreTool mInstance = new StoreTool();

    public static StoreTool getInstance() {
        return mInstance;
    }

    public String getDeviceCUID(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_CUID, null);
    }

    public void setDeviceCUID(Context context, String cuid) {
        // commit writes synchronously, blocking the caller until the value is stored.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_CUID, cuid).commit();
    }
}
