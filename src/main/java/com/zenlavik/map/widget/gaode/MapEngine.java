package com.zenlavik.map.widget.gaode;

import android.graphics.Bitmap;
import android.location.Location;
import android.support.annotation.NonNull;

import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.widget.listener.ActivateCallback;

import java.util.List;

/**
 * Map abstraction shared by the Google and Gaode implementations; coordinates are latitude and
 * longitude in degrees.
 */
public abstract class MapEngine {

	/** start location of route on map. */
	public abstract void onRouteStart(double lat, double lng);

	/** updates position on map. */
	public abstract void updateLocation(double lat, double lng, double rotation, boolean startSet, boolean force);

	/** adds a marker at the given position on map. */
	public abstract void addMapMarker(double lat, double lng, Bitmap pointer);

	/** sets the type of map (map must be available now) */
	public abstract void setMapType(int type);

	/** clears the map and redraws the start and current markers. */
	public abstract void refreshLocation(Location gppsLoc);

	/**
	 * The callback is invoked once the underlying map is ready.
	 */
	public abstract void setReadyListener(ActivateCallback readyListener);

	public abstract void setMapViewListener(MapViewListener mapViewListener);

	/** draw a red line onto the map. */
	public abstract void drawPolyline(@NonNull List<TrackPoint> tracks);

	/**
	 * True when the engine was built with tracking enabled.
	 */
	public abstract boolean isTracking();

	/** end location of route on map. */
	public abstract void addEndPoint(double lat, double lng);

	/** sets the move-mode of map. */
	public abstract void setMoveMode(int mode);

	/** draws the given locations as a line onto the map. */
	public abstract void drawTrack(@NonNull List<Location> tracks);

	/** sets the orientation of map. */
	public abstract void setBearing(int value);
}
