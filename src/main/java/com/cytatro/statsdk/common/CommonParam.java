/*
 * Derives a device identifier by hashing ANDROID_ID with the manufacturer and model into 32
 * uppercase hex digits.
 */
package com.cytatro.statsdk.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 设备公共参数
 */
public class CommonParam {

    /**
     * 设备标识: ANDROID_ID 与机型的 MD5(大写十六进制)；取不到 ANDROID_ID 时用随机 UUID 代替
     */
    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.length() == 0) {
            // With a random UUID the result differs on every call.
            androidId = UUID.randomUUID().toString();
        }
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest((androidId + Build.MANUFACTURER + Build.MODEL).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte gives two hex digits, e.g. -1 becomes FF, so 16 MD5 bytes make 32
                // characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the unhashed id or UUID is returned as it is.
            return androidId;
        }
    }
}
