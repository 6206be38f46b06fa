package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion: the bounds the map view shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
