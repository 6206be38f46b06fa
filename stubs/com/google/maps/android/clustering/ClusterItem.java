package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for maps-utils' ClusterItem: an item the ClusterManager places on the map.
 */
public interface ClusterItem {
    LatLng getPosition();
}
