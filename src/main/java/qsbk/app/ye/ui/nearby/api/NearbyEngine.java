package qsbk.app.ye.ui.nearby.api;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Pair;

import qsbk.app.ye.util.PreferenceUtils;

/**
 * Picks the location manager and keeps the last position found on the device.
 */
public class NearbyEngine {
    /** A saved position younger than this counts as current. */
    private static final long SAVED_POSITION_VALID_TIME = 30 * 60 * 1000;
    private static final String KEY_POSITION = "last_position";
    private static final String KEY_POSITION_TIME = "last_position_time";

    private static NearbyEngine sInstance;

    public static synchronized NearbyEngine instance() {
        if (sInstance == null) {
            sInstance = new NearbyEngine();
        }
        return sInstance;
    }

    public boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public ILocationManager getLastLocationManager() {
        return GDLocationManager.instance();
    }

    /**
     * Called after a failed request. GDLocationManager is the only provider, so it is stopped and
     * handed back to start afresh.
     */
    public ILocationManager changeLocationMgr(ILocationManager current) {
        if (current != null) {
            current.stop();
        }
        return GDLocationManager.instance();
    }

    public static void saveLastLocationToLocal(double lat, double lng) {
        PreferenceUtils.instance().putString(KEY_POSITION, lat + "," + lng);
        PreferenceUtils.instance().putLong(KEY_POSITION_TIME, System.currentTimeMillis());
    }

    /**
     * @param acceptOld true also returns a position saved long ago
     * @return (latitude, longitude), or null when none is saved or it is too old
     */
    public static Pair<Double, Double> getLastSavedPosition(boolean acceptOld) {
        String position = PreferenceUtils.instance().getString(KEY_POSITION, "");
        long time = PreferenceUtils.instance().getLong(KEY_POSITION_TIME, 0);
        if (TextUtils.isEmpty(position) || (!acceptOld && System.currentTimeMillis() - time > SAVED_POSITION_VALID_TIME)) {
            return null;
        }
        String[] parts = position.split(",");
        return new Pair<Double, Double>(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
    }
}
