/*
 * Redraws from scratch on every onClustersChanged and records each marker it adds in exactly one
 * of two lookup maps, which the manager's tap handler reads. The manager calls onClustersChanged
 * with each new grouping. Subclasses style markers through the two hooks; by default the options
 * hold only a position.
 */
package com.zenlavik.map.cluster.gaode.maps.android.clustering.view;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zenlavik.map.cluster.gaode.maps.android.MarkerManager;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.ClusterItem;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.GaodeCluster;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.GaodeClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts one marker per cluster that shouldRenderAsCluster accepts, else one per item, into the
 * manager's marker collection, styled by the two onBefore hooks, and remembers which marker
 * stands for what.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final MarkerManager.MarkerCollection markers;
    private final Map<Marker, GaodeCluster<T>> clusters = new HashMap<>();
    private final Map<Marker, T> items = new HashMap<>();

    /**
     * Keeps only the manager's marker collection, which the manager must create before calling
     * this.
     */
    public DefaultClusterRenderer(Context context, AMap map, GaodeClusterManager<T> clusterManager) {
        markers = clusterManager.getMarkerCollection();
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(GaodeCluster<T> cluster, MarkerOptions markerOptions) {
    }

    /**
     * Five or more items become one marker, and four or fewer become one marker each: a cluster of
     * 4 yields 4 markers, and one of 5 yields 1.
     */
    protected boolean shouldRenderAsCluster(GaodeCluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    public void onClustersChanged(List<GaodeCluster<T>> newClusters) {
        // The collection and both maps are emptied together, so a marker from an earlier pass is
        // found in neither map.
        markers.clear();
        clusters.clear();
        items.clear();
        for (GaodeCluster<T> cluster : newClusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                // The Marker returned by addMarker is the key that later taps look up.
                clusters.put(markers.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    items.put(markers.addMarker(options), item);
                }
            }
        }
    }

    /**
     * Returns null for markers not added in the latest pass, including item markers.
     */
    public GaodeCluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
