package com.amap.api.maps.model;

/**
 * Stand-in for AMap's VisibleRegion: the bounds the map view shows.
 */
public final class VisibleRegion {
    /**
     * Only the bounds are kept here; AMap's VisibleRegion also carries the four corner points of
     * the view.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
