/*
 * Keeps a registry from each AMap marker to the MarkerCollection that created it. It forwards the
 * marker, info-window and drag callbacks the manager receives to that collection's own listener.
 * Collections come from createCollection, and markers added through one stay indexed in
 * collectionsByMarker until the collection removes or clears them. A marker not added through a
 * collection, or whose collection has no listener for the event, gets a default result: null
 * views, false for clicks and nothing for the rest.
 */
package com.zenlavik.map.cluster.gaode.maps.android;

import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MarkerManager implements AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener,
        AMap.OnMarkerClickListener, AMap.OnMarkerDragListener {

    private final AMap map;
    private final Map<String, MarkerCollection> collectionsById = new HashMap<>();
    /**
     * This reverse index is shared by all collections. Each collection adds and removes its own
     * entries, and every callback looks markers up here.
     */
    private final Map<Marker, MarkerManager.MarkerCollection> collectionsByMarker = new HashMap<>();

    public MarkerManager(AMap map) {
        this.map = map;
    }

    public MarkerManager.MarkerCollection createCollection() {
        return new MarkerManager.MarkerCollection();
    }

    /**
     * Returns false for a marker no collection owns. Otherwise the owning collection removes it
     * from the map and from both of its records.
     */
    public boolean removeMarker(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        return collection != null && collection.removeMarker(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        return collection != null && collection.infoWindowAdapter != null?collection.infoWindowAdapter.getInfoContents(marker):null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        return collection != null && collection.infoWindowAdapter != null?collection.infoWindowAdapter.getInfoWindow(marker):null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        if(collection != null && collection.infoWindowClickListener != null) {
            collection.infoWindowClickListener.onInfoWindowClick(marker);
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        return collection != null && collection.markerClickListener != null?collection.markerClickListener.onMarkerClick(marker):false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        if(collection != null && collection.markerDragListener != null) {
            collection.markerDragListener.onMarkerDrag(marker);
        }

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        if(collection != null && collection.markerDragListener != null) {
            collection.markerDragListener.onMarkerDragEnd(marker);
        }

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        MarkerManager.MarkerCollection collection = this.collectionsByMarker.get(marker);
        if(collection != null && collection.markerDragListener != null) {
            collection.markerDragListener.onMarkerDragStart(marker);
        }

    }

    /**
     * An inner class, so each collection writes into its owning manager's index through
     * MarkerManager.this, and one manager can hold many collections.
     */
    public class MarkerCollection {
        /**
         * Holds the markers this collection owns. addMarker, removeMarker and clear keep it in
         * step with collectionsByMarker.
         */
        private final Set<Marker> markers = new HashSet<>();
        private AMap.InfoWindowAdapter infoWindowAdapter;
        private AMap.OnMarkerClickListener markerClickListener;
        private AMap.OnMarkerDragListener markerDragListener;
        private AMap.OnInfoWindowClickListener infoWindowClickListener;

        public MarkerCollection() {
        }

        public Marker addMarker(MarkerOptions opts) {
            // The marker is created on the map first and then indexed, so callbacks for it route
            // to this collection from then on.
            Marker marker = MarkerManager.this.map.addMarker(opts);
            this.markers.add(marker);
            MarkerManager.this.collectionsByMarker.put(marker, this);
            return marker;
        }

        public void clear() {
            // Only the index changes inside the loop, and the set is emptied afterwards. Removing
            // from the set while iterating it would throw ConcurrentModificationException.
            for (Marker marker : this.markers) {
                marker.remove();
                MarkerManager.this.collectionsByMarker.remove(marker);
            }

            this.markers.clear();
        }

        public void setOnInfoWindowClickListener(AMap.OnInfoWindowClickListener infoWindowClickListener) {
            this.infoWindowClickListener = infoWindowClickListener;
        }

        public void setOnMarkerClickListener(AMap.OnMarkerClickListener markerClickListener) {
            this.markerClickListener = markerClickListener;
        }

        public boolean removeMarker(Marker marker) {
            try {
                // Removal from the set decides ownership: a marker this collection does not hold
                // is left untouched and false comes back. If marker.remove() throws, false comes
                // back even though the set and index entries are already dropped.
                if(this.markers.remove(marker)) {
                    MarkerManager.this.collectionsByMarker.remove(marker);
                    marker.remove();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }
}
