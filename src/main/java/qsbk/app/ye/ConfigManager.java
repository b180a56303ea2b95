/*
 * Reads the application's manifest meta-data once into a Bundle held by a lazily built singleton,
 * and serves its values as strings. The first getInstance call needs YeApplication.getAppContext()
 * to return a context.
 */
package qsbk.app.ye;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 打包配置: 渠道号、构建版本等，取自 AndroidManifest 中 application 下的 meta-data
 * (CHANNEL, BUILD_VERSION)。渠道 "ye" 为内部版本。
 */
public class ConfigManager {

    private static final String KEY_CHANNEL = "CHANNEL";
    public static final String KEY_BUILD_VERSION = "BUILD_VERSION";

    private static ConfigManager mInstance;

    private Bundle mConfig;

    private ConfigManager() {
        try {
            ApplicationInfo info = YeApplication.getAppContext().getPackageManager()
                    .getApplicationInfo(YeApplication.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            mConfig = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Missing meta-data or a failed lookup leaves an empty Bundle, so getConfig never reads
        // from null.
        if (mConfig == null) {
            mConfig = new Bundle();
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized ConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigManager();
        }
        return mInstance;
    }

    /**
     * 配置项的值，没有时为 ""
     */
    public String getConfig(String key) {
        Object value = mConfig.get(key);
        // A numeric meta-data value arrives as a number and is turned into text, e.g. 12 gives
        // "12".
        return value != null ? value.toString() : "";
    }

    public String getChannel() {
        return getConfig(KEY_CHANNEL);
    }
}
