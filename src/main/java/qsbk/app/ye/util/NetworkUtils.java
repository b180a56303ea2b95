/*
 * A lazily created singleton that reads the active network from the application context's
 * ConnectivityManager to report whether a connection is up and what type it is.
 */
package qsbk.app.ye.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import qsbk.app.ye.YeApplication;

/**
 * 网络状态
 */
public class NetworkUtils {

    private static NetworkUtils mInstance;

    private NetworkUtils() {
    }

    /**
     * Synchronized, so concurrent first calls create one instance.
     */
    public static synchronized NetworkUtils getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkUtils();
        }
        return mInstance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) YeApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前网络类型: ConnectivityManager.TYPE_*(0 移动, 1 wifi...)，无网络为 -1
     */
    public int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network that exists but is not connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
