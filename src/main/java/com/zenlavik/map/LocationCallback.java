/*
 * Callback that receives each position change as latitude, longitude and a TrackPoint.
 */
package com.zenlavik.map;

import com.zenlavik.map.data.TrackPoint;

public interface LocationCallback{
    void onPositionChanged(double lat, double lng, TrackPoint point);
}
