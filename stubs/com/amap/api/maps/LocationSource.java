package com.amap.api.maps;

import android.location.Location;

/**
 * Stand-in for AMap's LocationSource: the app's own source of the positions the map's my-location
 * layer shows.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
