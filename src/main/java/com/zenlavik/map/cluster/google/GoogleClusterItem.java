/*
 * Pairs a fixed Google Maps position, which the clustering library reads through getPosition, with
 * an arbitrary caller payload of type E.
 */
package com.zenlavik.map.cluster.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class GoogleClusterItem<E> implements ClusterItem {

    private LatLng position;
    private E userInfo;

    public GoogleClusterItem(LatLng position, E userInfo) {
        this.position = position;
        this.userInfo = userInfo;
    }

    /**
     * Hands back the constructor's payload; nothing checks it, so it may be null.
     */
    public E getUserInfo() {
        return userInfo;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "position: " + position + ", userInfo: " + userInfo;
    }
}
