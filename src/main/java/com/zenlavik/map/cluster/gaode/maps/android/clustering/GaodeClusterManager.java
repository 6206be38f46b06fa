/*
 * Keeps the full item list and turns it into clusters on demand: cluster projects every item to
 * screen pixels with the map's current projection, groups them greedily and hands the groups to
 * the renderer. Adding or clearing items redraws nothing until cluster runs, either called
 * directly or after a finished camera move that changed the zoom. Marker taps passed in from AMap
 * go to the MarkerManager; the collection listener set in the constructor resolves them through
 * the renderer.
 */
package com.zenlavik.map.cluster.gaode.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.zenlavik.map.cluster.gaode.maps.android.MarkerManager;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Groups the items that lie within 100 dp of a group's first item on screen and hands the groups
 * to the renderer, whose markers live in one collection of a MarkerManager. Registered as the
 * map's camera, marker and info-window listener: a zoom change clusters again, and a tap on a
 * rendered marker goes to the cluster or item click listener.
 */
public class GaodeClusterManager<T extends ClusterItem> implements AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(GaodeCluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final AMap map;
    /**
     * Half-width of the grouping square in pixels, for example 300 px at density 3.
     */
    private final float distance;
    private final MarkerManager markerManager;
    private final MarkerManager.MarkerCollection markers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    /**
     * Starts at -1 so that the first finished camera move with any other zoom clusters.
     */
    private float zoom = -1;

    public GaodeClusterManager(Context context, AMap map) {
        this.map = map;
        distance = 100 * context.getResources().getDisplayMetrics().density;
        markerManager = new MarkerManager(map);
        markers = markerManager.createCollection();
        // Looks in the renderer's cluster map first, then its item map; returns true only when the
        // matching listener exists and reports the tap handled.
        markers.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                GaodeCluster<T> cluster = renderer.getCluster(marker);
                if (cluster != null) {
                    return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
                }
                T item = renderer.getClusterItem(marker);
                return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
            }
        });
        // Built last because the renderer's constructor calls getMarkerCollection, which would
        // return null before markers is assigned.
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager.MarkerCollection getMarkerCollection() {
        return markers;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        Projection projection = map.getProjection();
        List<GaodeCluster<T>> clusters = new ArrayList<>();
        // A copy, so the removals below leave the stored items in place for the next run.
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            // The earliest remaining item seeds each cluster, so the grouping depends on insertion
            // order.
            GaodeCluster<T> cluster = new GaodeCluster<>(left.remove(0));
            Point center = projection.toScreenLocation(cluster.getPosition());
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                Point point = projection.toScreenLocation(item.getPosition());
                // A square test, not a circle: with distance 200, an item 150 px right and 190 px
                // up joins, while one 201 px right does not; items join only by their distance to
                // the seed.
                if (Math.abs(point.x - center.x) <= distance && Math.abs(point.y - center.y) <= distance) {
                    cluster.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    /**
     * Nothing happens mid-move; clustering waits for onCameraChangeFinish.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Grouping depends on the zoom only; a pan keeps the clusters.
        if (position.zoom != zoom) {
            zoom = position.zoom;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Taps arrive only if this object is set as the map's marker click listener, which the
        // constructor does not do.
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }
}
