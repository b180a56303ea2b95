/*
 * Static helpers that read device and app details through the application context. They return a
 * cached, hashed device identifier, the app version name and code, the OS release, the model,
 * whether external storage is mounted and its path, and a brand check.
 */
package qsbk.app.ye.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import qsbk.app.ye.YeApplication;

/**
 * 设备相关工具
 */
public class DeviceUtils {
    /**
     * Filled on the first getAndroidId call and returned unchanged afterwards for the life of the
     * process.
     */
    private static String CACHE_ANDROID_ID = null;

    /**
     * 根据设备deviceID和android_id生成唯一标识
     */
    public static String getAndroidId() {
        if (CACHE_ANDROID_ID != null) {
            return CACHE_ANDROID_ID;
        }
        TelephonyManager tManager = (TelephonyManager) YeApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Joins the telephony device ID and Settings ANDROID_ID in a fixed quoted format. Only the
        // MD5 of this string, prefixed "IMEI_", is cached and returned.
        String deviceID = "\"DEVICEID\":\"" + tManager.getDeviceId() + "\"-\"ANDROID_ID\":\""
                + Settings.Secure.getString(YeApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                + "\"";

        CACHE_ANDROID_ID = "IMEI_" + Md5Utils.encryptMD5(deviceID);

        return CACHE_ANDROID_ID;
    }

    /**
     * Passes NameNotFoundException to the caller, whereas getAPPVersionCode swallows failures.
     */
    public static String getAppVersion() throws PackageManager.NameNotFoundException {
        // 版本
        PackageManager packageManager = YeApplication.getAppContext().getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(YeApplication.getAppContext().getPackageName(), 0);
        return packInfo.versionName;
    }

    public static String getSystemVersion() {
        // 版本
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
    
	public static String getDeviceId(){
		TelephonyManager tm = (TelephonyManager)YeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);          
        return  tm.getDeviceId();
	}
    public static int getAPPVersionCode() {
        // 版本
        int versionCode = -1;
        try {
            PackageManager manager = YeApplication.getAppContext().getPackageManager();
            PackageInfo info;

            info = manager.getPackageInfo(YeApplication.getAppContext().getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    

	public static boolean isExternalStorageAvailable() {
		boolean isSDCardExist = false;
		try {
			// Any exception from the state query is treated as not mounted.
			isSDCardExist = Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment
					.getExternalStorageState());
		} catch (Exception e) {
		}
		return isSDCardExist;
	}

	public static String getSDPath() {
		// Callers get an empty string, not null, when storage is unavailable.
		String sdPath = "";
		boolean sdCardExist = isExternalStorageAvailable();
		if (sdCardExist) {
			sdPath = Environment.getExternalStorageDirectory().toString();
		}
		return sdPath;
	}
	
	/**
	 * Case-insensitive comparison of Build.BRAND with a fixed brand name.
	 */
	public static boolean isMeizuMobile() {
		return "meizu".equalsIgnoreCase(android.os.Build.BRAND);
	}
}
