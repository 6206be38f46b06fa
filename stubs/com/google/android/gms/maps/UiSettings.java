package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: keeps the switches; the stand-in map draws no controls.
 */
public final class UiSettings {
    boolean zoomControls = true, compass = true, myLocationButton = true, gestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }
}
