// Stand-in for the AMap location SDK's LocationManagerProxy: it asks the platform LocationManager for
// fixes (AMap's "lbs" provider means the network provider) and hands each one, with the city and
// district the platform Geocoder finds for it, to the listener on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private final Context mContext;
    private final LocationManager mManager;
    private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        removeUpdates(listener);
        LocationListener platform = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }
        };
        String name = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
        try {
            // minTime goes to the platform unchanged; the AMap SDK reads a minTime of -1 as a
            // request for a single fix, which this stub does not do.
            mManager.requestLocationUpdates(name, minTime, minDistance, platform, Looper.getMainLooper());
            mListeners.put(listener, platform);
        } catch (RuntimeException e) {
            // no such provider or no location permission: no fix will come
            Log.w("LocationManagerProxy", "location updates unavailable: " + e);
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener platform = mListeners.remove(listener);
        if (platform != null) {
            mManager.removeUpdates(platform);
        }
    }

    public void destory() {
        for (LocationListener platform : mListeners.values()) {
            mManager.removeUpdates(platform);
        }
        mListeners.clear();
    }

    private AMapLocation toAMapLocation(Location location) {
        String city = null;
        String district = null;
        try {
            if (Geocoder.isPresent()) {
                List<Address> list = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    city = list.get(0).getLocality();
                    district = list.get(0).getSubLocality();
                }
            }
        } catch (Exception e) {
            Log.w("LocationManagerProxy", "no address for the fix: " + e);
        }
        return new AMapLocation(location, city, district);
    }
}
