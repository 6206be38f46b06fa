/*
 * Pairs a fixed AMap position, which the clustering code reads through getPosition, with an
 * arbitrary caller payload of type E that travels with the marker.
 */
package com.zenlavik.map.cluster.gaode;

import com.amap.api.maps.model.LatLng;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.ClusterItem;

public class GaodeClusterItem<E> implements ClusterItem {

    private LatLng position;
    private E userInfo;

    public GaodeClusterItem(LatLng position, E userInfo) {
        this.position = position;
        this.userInfo = userInfo;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Hands back the constructor's payload; nothing checks it, so it may be null.
     */
    public E getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "position: " + position + ", userInfo: " + userInfo;
    }
}
