/*
 * Drives a Google Maps MapView as a MapEngine. It adds the view to a parent, waits for the map to
 * arrive asynchronously, then draws the current and rotate markers, start and end markers, a live
 * trace and whole lines, and moves the camera according to a move mode. Until ReadyCallback stores
 * the map, every call that touches it is skipped, though updateLocation still records the latest
 * position. Camera changes are written into MiniMapView's static defaultZoom and defaultBearing,
 * which animateToPosition, moveMarkersAndCamera and the compass mode read back, so all instances
 * share that state. A tracked route runs onRouteStart, then updateLocation calls that extend the
 * trace, then addEndPoint.
 */
package com.zenlavik.map.widget.gaode;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.widget.gaode.MiniMapView.MapIcons;
import com.zenlavik.map.widget.listener.ActivateCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class GoogleMapImpl extends MapEngine implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

	/**
	 * Receives the map from getMapAsync; its constructor stores the initial position in the outer
	 * position field, so setMoveMode and setBearing have a target even before the first location
	 * update.
	 */
	class ReadyCallback implements OnMapReadyCallback {
		public ReadyCallback(LatLng pos) {
			position = pos;
		}

		@Override public void onMapReady(GoogleMap googleMap) {
			// The map is stored before initPosition runs because initPosition and every later call
			// check map for null.
			map = googleMap;
			UiSettings settings = googleMap.getUiSettings();
			settings.setZoomControlsEnabled(false);
			settings.setCompassEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			settings.setAllGesturesEnabled(true);

			// Markers and the first camera move are set before the listeners are attached, so the
			// ready notification arrives with the map already positioned.
			initPosition(position);
			googleMap.setOnCameraChangeListener(GoogleMapImpl.this);
			googleMap.setOnMapClickListener(GoogleMapImpl.this);
			// A listener set after the map became ready is never notified.
			if (readyListener != null) {
				readyListener.onReady();
			}
		}
	}

	/**
	 * Creates the engine for a framework FragmentManager; unlike the support overload, any
	 * exception from construction propagates to the caller.
	 */
	public static MapEngine create(Context context, FragmentManager fm, ViewGroup parent, MapIcons icons, LatLng pos, boolean trackingEnabled) {
		return new GoogleMapImpl(context, fm, parent, icons, pos, trackingEnabled);
	}

	/**
	 * Returns null when construction throws IllegalStateException; MiniMapView.createMapEngine
	 * turns that null into a MapException.
	 */
	public static MapEngine create(Context context, android.support.v4.app.FragmentManager fm, ViewGroup parent, MapIcons icons, LatLng pos, boolean trackingEnabled) {
		GoogleMapImpl googleMap = null;
		try {
			googleMap = new GoogleMapImpl(context, fm, parent, icons, pos, trackingEnabled);
		}
		catch (IllegalStateException e) {
			Log.e("GoogleMapImpl", "error occurs when creating google map");
		}
		return googleMap;
	}

	private Bitmap startIcon;
	private Bitmap endIcon;
	private Bitmap currentIcon;
	private Bitmap mapIcon;
	private Bitmap rotateIcon;
	private boolean trackingEnabled;
	/**
	 * Null until onMapReady; the null check at the start of each method is what makes calls before
	 * that point do nothing.
	 */
	private GoogleMap map;
	private ActivateCallback readyListener;
	/**
	 * Becomes true after the first onCameraChange; before that, even forced updates jump the
	 * camera instead of animating it.
	 */
	private boolean cameraMoved = false;
	/**
	 * 0 = not rotating, 1 = centered on the current position, 2 = following the compass bearing;
	 * only setMoveMode changes it after construction.
	 */
	private int mode;
	private Marker pendingMarker = null;
	/**
	 * traceOptions is non-null only between onRouteStart and addEndPoint in tracking mode, and its
	 * non-null state is what makes updateTrack extend the trace.
	 */
	private PolylineOptions traceOptions;
	private PolylineOptions routeOptions;
	private boolean startSet = false;
	/**
	 * Latest known position, updated by updateLocation even when the map is not ready, and used as
	 * the target for mode switches, bearing changes and marker redraws.
	 */
	private LatLng position;
	private Context context;
	private MapViewListener mapViewListener;
	private Marker currentMarker;
	private Marker rotateMarker;

	private GoogleMapImpl(Context context, android.support.v4.app.FragmentManager fm, ViewGroup parent, MapIcons icons, LatLng pos, boolean trackingEnabled) {
		this.context = context;
		// The view is added before the icons are set, but markers are only drawn in onMapReady,
		// which runs later, so the icons are in place by then.
		initMapView(parent, pos);
		setIcons(icons);
		this.trackingEnabled = trackingEnabled;
	}

	private GoogleMapImpl(Context context, FragmentManager fm, ViewGroup parent, MapIcons icons, LatLng pos, boolean trackingEnabled) {
		this.context = context;
		initMapView(parent, pos);
		setIcons(icons);
		this.trackingEnabled = trackingEnabled;
	}

	/**
	 * Recentres on the stored position with the given bearing and zoom and no tilt, moving
	 * instantly rather than animating.
	 */
	private void setCameraBearingZoom(float bearing, float zoom) {
		if (map != null) {
			CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(zoom) // Sets the zoom
					.bearing(bearing)
					.build(); // Creates a CameraPosition from the builder
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	private void initMapView(ViewGroup parent, LatLng pos) {
		// 1: camera centered on the current position
		mode = 1;
		// The MapView is not hosted by a fragment, so it drives its own lifecycle: create and
		// resume on attach, pause and destroy on detach.
		MapView mapView = new MapView(parent.getContext()) {

			// Restoring a saved state that the map view rejects with IllegalArgumentException is
			// skipped, so the hierarchy restore does not fail.
			@Override protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
				try {
					super.dispatchRestoreInstanceState(container);
				}
				catch (IllegalArgumentException e) {
					// an unrestorable saved state is ignored
				}
			}

			// onCreate gets null, so the map starts without any saved bundle each time the view is
			// attached.
			@Override protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				onCreate(null);
				onResume();
			}

			@Override protected void onDetachedFromWindow() {
				onPause();
				onDestroy();
				super.onDetachedFromWindow();
			}
		};
		// Index 0 places the map beneath any children the parent already holds, such as the
		// inflated mini map layout.
		parent.addView(mapView, 0);
		mapView.getMapAsync(new ReadyCallback(pos));
	}

	private void setIcons(MapIcons icons) {
		currentIcon = icons.currentIcon;
		startIcon = icons.startIcon;
		endIcon = icons.endIcon;
		mapIcon = icons.mapIcon;
		rotateIcon = icons.rotateIcon;
	}

	/**
	 * Animates to the target using the shared default zoom and bearing with a fixed 10 degree
	 * tilt; setMoveMode uses this when returning to centred mode.
	 */
	private void animateToPosition(LatLng pos) {
		if (map != null) {
			CameraPosition cameraPosition = new CameraPosition.Builder().target(pos).zoom(MiniMapView.defaultZoom) // Sets the zoom
					.bearing(MiniMapView.defaultBearing)
					.tilt(10f).build(); // Creates a CameraPosition from the builder
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Tracking-mode update: moves both markers, recentres the camera only in mode 1 and extends
	 * the live trace while a route is running.
	 */
	private void updateTrack(LatLng pos, double rotation, boolean startSet, boolean force) {
		if (map != null) {
			if (currentMarker != null) {
				currentMarker.setPosition(pos);
			}
			if (rotateMarker != null) {
				rotateMarker.setPosition(pos);
			}
			// 2: camera follows the compass bearing
			if (mode != 2) {
				CameraPosition current = map.getCameraPosition();
				// In mode 1 only the target changes; zoom, bearing and tilt are taken from the
				// current camera, so user zoom survives each update. In mode 0 the camera stays
				// where it is.
				if (mode == 1) {
					CameraPosition position = new CameraPosition.Builder().target(pos).zoom(current.zoom).bearing(current.bearing).tilt(current.tilt).build();

					// Animation needs both a camera change seen before and a forced update;
					// otherwise the camera jumps.
					if (cameraMoved && force) {
						map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
					}
					else {
						map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
					}
				}
			}
			// Each update appends the point and adds the accumulated options to the map as a
			// polyline; after addEndPoint traceOptions is null and nothing is drawn.
			if (traceOptions != null) {
				traceOptions.add(pos);
				map.addPolyline(traceOptions);
			}
		}
	}

	/**
	 * Non-tracking update: creates the markers on first use, then recentres unless in compass
	 * mode.
	 */
	private void moveMarkersAndCamera(LatLng pos, boolean force) {
		if (map != null) {
			if (currentMarker == null) {
				currentMarker = addCurrentMarker(pos);
			}
			else {
				currentMarker.setPosition(pos);
			}
			if(rotateMarker == null){
				rotateMarker = addRotateMarker(pos);
			}else{
				rotateMarker.setPosition(pos);
			}
			if (mode != 2) {
				CameraPosition position;
				// Without force the camera centres on the new point; with force it keeps its
				// current target. Either way zoom and bearing reset to the shared defaults and
				// tilt to 0.
				if (!force) {
					position = new CameraPosition.Builder().target(pos).zoom(MiniMapView.defaultZoom).bearing(MiniMapView.defaultBearing).tilt(0f).build();
				}
				else {
					CameraPosition current = map.getCameraPosition();
					position = new CameraPosition.Builder().target(current.target).zoom(MiniMapView.defaultZoom).bearing(MiniMapView.defaultBearing).tilt(0f).build();
				}
				// Animation happens only when forced and the camera has already changed once;
				// otherwise the camera jumps to the new position.
				if (cameraMoved && force) {
					map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
				}
				else {
					map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
				}
			}
		}
	}

	/**
	 * Returns null when the map is not ready or no rotate icon was supplied, so callers null-check
	 * the result.
	 */
	private Marker addRotateMarker(LatLng curPos) {
		return map == null || rotateIcon == null ? null : map
				.addMarker(new MarkerOptions().position(curPos).icon(BitmapDescriptorFactory.fromBitmap(rotateIcon)).title("currentPosition"));
	}

	private PolylineOptions createTraceOptions() {
		PolylineOptions traceOptions = new PolylineOptions();
		traceOptions.color(Color.RED);
		traceOptions.width(7);
		return traceOptions;
	}

	private Marker addCurrentMarker(LatLng curPos) {
		return map == null || currentIcon == null ? null : map
				.addMarker(new MarkerOptions().position(curPos).icon(BitmapDescriptorFactory.fromBitmap(currentIcon)).title("currentPosition"));
	}

	private PolylineOptions createRouteOptions() {
		PolylineOptions routeOptions = new PolylineOptions();
		routeOptions.color(MiniMapView.routeColor);
		routeOptions.width(7);
		return routeOptions;
	}

	/**
	 * Places both markers at the start position, hiding the rotate marker because the engine
	 * starts in mode 1, and sets the first camera.
	 */
	private void initPosition(LatLng pos) {
		if (map != null) {
			currentMarker = addCurrentMarker(pos);
			rotateMarker = addRotateMarker(pos);
			// A null rotateIcon makes addRotateMarker return null, so the marker may be absent.
			if (rotateMarker != null) {
				rotateMarker.setVisible(false);
			}
			// Tracking maps start with route options prepared and a 10 degree tilt; a failing
			// camera move is only logged so the ready callback still proceeds.
			if (trackingEnabled) {
				routeOptions = createRouteOptions();
				try {
					CameraPosition position = new CameraPosition.Builder().target(pos).zoom(MiniMapView.defaultZoom).bearing(0f).tilt(10f).build();
					map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
				}
				catch (Exception e) {
					Log.e("GoogleMapImpl", "couldn't create default camera position");
				}
			}
			else {
				// Non-tracking maps start at the same zoom and north-up bearing but with a steeper
				// 45 degree tilt.
				CameraPosition position = new CameraPosition.Builder().target(pos).zoom(MiniMapView.defaultZoom).bearing(0f).tilt(45f).build();
				map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
			}
		}
	}

	// -- start MapEngine --
	@Override public void onRouteStart(double lat, double lng) {
		// Marks the route as started so refreshLocation can redraw the start marker; in tracking
		// mode it also begins a fresh trace at this point and drops the route options.
		if (map != null) {
			startSet = true;
			map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(startIcon)));
			if (trackingEnabled) {
				traceOptions = createTraceOptions();
				traceOptions.add(new LatLng(lat, lng));
				map.addPolyline(traceOptions);
				routeOptions = null;
			}
		}
	}

	/**
	 * Any camera change, including pinch and rotate gestures, becomes the new shared default zoom
	 * and bearing for every later camera move that reads them.
	 */
	@Override public void onCameraChange(CameraPosition cameraPosition) {
		MiniMapView.defaultZoom = cameraPosition.zoom;
		MiniMapView.defaultBearing = cameraPosition.bearing;
		cameraMoved = true;
	}

	/**
	 * Dispatches by the tracking flag fixed at construction; rotation and startSet are passed on
	 * to the tracking path only.
	 */
	@Override public void updateLocation(double lat, double lng, double rotation, boolean startSet, boolean force) {
		LatLng pos = new LatLng(lat, lng);
		position = pos;
		if (map != null) {
			if (trackingEnabled) {
				updateTrack(pos, rotation, startSet, force);
			}
			else {
				moveMarkersAndCamera(pos, force);
			}
		}
	}

	@Override public void addMapMarker(double lat, double lng, Bitmap pointer) {
		// A marker is drawn only when the map is ready, a map icon was loaded and a pointer bitmap
		// is given; the pointer, not the map icon, is what appears.
		if (map != null && mapIcon != null && pointer != null) {
			map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(pointer)));
		}

	}

	@Override public void setMapType(int type) {
		if (map != null) {
			// 0 normal, 1 satellite, 2 hybrid, 3 terrain; any other value leaves the map type
			// unchanged.
			switch (type) {
				case 0:
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case 1:
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				case 2:
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					break;
				case 3:
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					break;
			}
		}
	}

	@Override public void refreshLocation(Location gppsLoc) {
		if (map != null) {
			// clear() also removes the rotate marker and the trace; only the start (when set),
			// current and rotate markers are redrawn.
			map.clear();
			// The start marker comes back only if a route is running and a location is given. In
			// tracking mode onRouteStart also restarts the trace at that location.
			if (gppsLoc != null && startSet) {
				onRouteStart(gppsLoc.getLatitude(), gppsLoc.getLongitude());
			}
			// Markers are rebuilt at the last stored position, with visibility matching the
			// current mode: rotate marker in compass mode, current marker otherwise.
			currentMarker = addCurrentMarker(position);
			rotateMarker = addRotateMarker(position);
			if (currentMarker != null) {
				currentMarker.setVisible(mode != 2);
			}
			if (rotateMarker != null) {
				rotateMarker.setVisible(mode == 2);
			}
		}
	}

	@Override public void setReadyListener(ActivateCallback readyListener) {
		this.readyListener = readyListener;
	}

	@Override public void setMapViewListener(MapViewListener listener) {
		this.mapViewListener = listener;
	}

	@Override public void drawPolyline(@NonNull List<TrackPoint> tracks) {
		if (map != null && !tracks.isEmpty()) {
			PolylineOptions polylineOptions = new PolylineOptions();
			for (int i = 0; i < tracks.size(); i++) {
				TrackPoint track = tracks.get(i);
				polylineOptions.add(new LatLng(track.getLatitude(), track.getLongitude()));
			}
			polylineOptions.width(7);
			polylineOptions.color(Color.RED);
			map.addPolyline(polylineOptions);
		}
	}

	@Override public boolean isTracking() {
		return trackingEnabled;
	}

	@Override public void addEndPoint(double lat, double lng) {
		if (map != null) {
			startSet = false;
			map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromBitmap(endIcon)));
			if (trackingEnabled) {
				traceOptions = null;
				routeOptions = createRouteOptions();
			}
		}
	}

	/**
	 * Values other than 0, 1 and 2 change neither the markers nor the mode.
	 */
	@Override public void setMoveMode(int mode) {
		switch (mode) {
			case 0: // not rotating
				if (currentMarker != null) {
					currentMarker.setVisible(true);
				}
				if(rotateMarker != null){
					rotateMarker.setVisible(false);
				}
				this.mode = 0;
				break;
			case 1: // centered on the current position
				if (currentMarker != null) {
					currentMarker.setVisible(true);
				}
				if(rotateMarker != null){
					rotateMarker.setVisible(false);
				}
				this.mode = 1;
				animateToPosition(position);
				break;
			case 2: // following the compass bearing
				if (currentMarker != null) {
					currentMarker.setVisible(false);
				}
				if(rotateMarker != null){
					rotateMarker.setVisible(true);
				}
				this.mode = 2;
				// Entering compass mode snaps the camera to the stored position with the shared
				// bearing and zoom, flattening any tilt.
				setCameraBearingZoom(MiniMapView.defaultBearing, MiniMapView.defaultZoom);
				break;
		}
	}

	@Override public void drawTrack(@NonNull List<Location> tracks) {
		if (map != null && !tracks.isEmpty()) {
			PolylineOptions polylineOptions = new PolylineOptions();
			for (int i = 0; i < tracks.size(); i++) {
				Location track = tracks.get(i);
				polylineOptions.add(new LatLng(track.getLatitude(), track.getLongitude()));
			}
			polylineOptions.width(7);
			polylineOptions.color(MiniMapView.routeColor);
			map.addPolyline(polylineOptions);
		}
	}

	@Override public void setBearing(int value) {
		// Only compass mode reacts; MiniMapView's rotation task calls this about every 30 ms, and
		// other modes ignore it so they do not fight the user's camera.
		if (mode == 2) {
			MiniMapView.defaultBearing = value;
			if (map != null) {
				// Recentres on the stored position each time, so in compass mode the map also
				// stays centred on the last location.
				CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(MiniMapView.defaultZoom) // Sets the zoom
						.bearing(value)
						.build(); // Creates a CameraPosition from the builder
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
	// -- end MapEngine --

	@Override public void onMapClick(LatLng latLng) {
		// Clicks are reported only after setMapViewListener has been called; drags are detected by
		// MiniMapView itself.
		if (mapViewListener != null) {
			mapViewListener.onMapClicked();
		}
	}
}
