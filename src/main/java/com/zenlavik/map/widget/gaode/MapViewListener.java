package com.zenlavik.map.widget.gaode;

/**
 * Touch events reported by the mini map to its host.
 */
public interface MapViewListener {

	/** notifies this event when the map has been dragged. */
	void onMapDragged();

	/** notifies this event when the map has been clicked. */
	void onMapClicked();
}
