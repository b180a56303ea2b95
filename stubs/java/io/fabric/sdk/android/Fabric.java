// Stand-in for Fabric's start-up entry: there is no crash reporting service here, so the kits it is
// given send nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            Log.i("Fabric", kits.length + " kit(s) started; no crash reports are sent");
        }
        return sInstance;
    }
}
