/*
 * Lets the clustering code place any map item by its position alone.
 */
package com.zenlavik.map.cluster.gaode.maps.android.clustering;

import com.amap.api.maps.model.LatLng;

/**
 * An item that GaodeClusterManager places on the map, at its AMap position.
 */
public interface ClusterItem {
    LatLng getPosition();
}
