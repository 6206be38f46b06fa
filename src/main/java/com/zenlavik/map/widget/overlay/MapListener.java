/*
 * Callbacks a map reports to its container: route start coordinates and a popup's new position.
 */
package com.zenlavik.map.widget.overlay;

public interface MapListener {
    void onRouteStart(double latitude, double longitude);

    void onPopupPositionChanged(MediaPopup tv, double latitude, double longitude);
}
