// Stand-in for the AMap location SDK's AMapLocation: a platform fix with the city and district it lies in.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final String mCity;
    private final String mDistrict;

    public AMapLocation(Location location, String city, String district) {
        super(location);
        mCity = city;
        mDistrict = district;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }
}
