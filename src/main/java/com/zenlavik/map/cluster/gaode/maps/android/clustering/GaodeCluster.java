/*
 * Holds items gathered around a seed; the seed stays first in the list and so fixes where the
 * cluster is drawn.
 */
package com.zenlavik.map.cluster.gaode.maps.android.clustering;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Items drawn as one marker, placed at the position of the first item.
 */
public class GaodeCluster<T extends ClusterItem> {
    private final List<T> items = new ArrayList<>();

    /**
     * Starting with one item keeps the list non-empty, so getPosition's get(0) always succeeds.
     */
    GaodeCluster(T first) {
        items.add(first);
    }

    void add(T item) {
        items.add(item);
    }

    public LatLng getPosition() {
        return items.get(0).getPosition();
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
