package qsbk.app.ye.ui.nearby.api;

/**
 * The last location found in this run, with the time it was found.
 */
public class LocationCache {
    private static LocationCache sInstance;
    private Location mLocation;
    private long mTime;

    public static synchronized LocationCache getInstance() {
        if (sInstance == null) {
            sInstance = new LocationCache();
        }
        return sInstance;
    }

    /**
     * @return the location, or null when there is none or it is older than maxAgeMs
     */
    public synchronized Location getLocation(long maxAgeMs) {
        if (mLocation == null || System.currentTimeMillis() - mTime > maxAgeMs) {
            return null;
        }
        return mLocation;
    }

    public synchronized void setLocation(Location location) {
        mLocation = location;
        mTime = System.currentTimeMillis();
    }

    public static class Location {
        public double latitude;
        public double longitude;
        public String city;
        public String district;
        public int code;
    }
}
