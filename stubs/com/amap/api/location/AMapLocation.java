package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's location SDK AMapLocation: a Location as AMap reports it.
 */
public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
