/*
 * Hosts the embedded map in a layout and forwards route, marker and location calls to a MapEngine
 * chosen by its Builder. The Builder loads the icons, creates a Google or Gaode engine, then, once
 * started, reads the orientation sensor and every 30 ms eases a smoothed bearing into the engine,
 * which applies it only in compass mode. createMapEngine must run before the forwarding calls, and
 * window attach and detach restart or stop the location tracker and the rotation loop. In tracking
 * mode a startPending flag pairs each start point with one end point.
 */
package com.zenlavik.map.widget.gaode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.zenlavik.map.LocationTracker;
import com.zenlavik.map.R;
import com.zenlavik.map.error.MapException;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.widget.listener.ActivateCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MiniMapView extends FrameLayout {

	/* friend */static final int routeColor = Color.argb(127, 0, 0, 255);
	/**
	 * Mutable statics shared by every engine: GoogleMapImpl overwrites them on each camera change
	 * and reads them back when resetting or rotating the camera.
	 */
	public static float defaultZoom = 16f;
	public static float defaultBearing = 0f;

	/**
	 * Holds engine configuration and owns the compass rotation loop; its Handler binds to the
	 * looper of the thread that constructs the Builder, normally the UI thread.
	 */
	public static class Builder {
		private final float rotationScale = 1f;

		protected final Handler handler = new Handler();
		private Context context;
		private Object fragmentManager;
		private int mapProvider;
		private boolean trackingEnabled = false;
		private MapIcons icons;
		private MapEngine mapEngine;
		private LatLng defaultPosition = new LatLng(25.034010, 121.564478);
		private com.amap.api.maps.model.LatLng amapDefaultPosition = new com.amap.api.maps.model.LatLng(39.909120, 116.397458);

		/**
		 * Angles in degrees within 0 to 360; the task moves currentBearing a fraction of the way
		 * toward targetBearing on each tick.
		 */
		private float currentBearing;
		private float targetBearing;
		private AccelerateInterpolator interpolator;
		private SensorManager sensorManager;
		private Sensor orientationSensor;
		private Sensor secondarySensor;
		private boolean googleMapEnabled = true;

		public Builder(Context context, FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
			this.context = context;
		}

		/**
		 * Example: current 350 and target 10 give delta -340, so target becomes 370 and delta 20.
		 * The step clamps to 1, so mlt is 0.3 and the default interpolator gives 0.09, moving
		 * current to 351.8.
		 */
		protected Runnable rotationTask = new Runnable() {
			public void run() {
				if (currentBearing != targetBearing) {
					float delta;
					float target = targetBearing;
					delta = target - currentBearing;
					// Unwrapping across 0 and 360 makes the turn take the shorter way round
					// instead of spinning almost a full circle.
					if (delta > 180) {
						target -= 360;
					} else if (delta < -180) {
						target += 360;
					}
					delta = target - currentBearing;
					float step = delta;
					if (Math.abs(step) > 1) {
						step = step > 0 ? 1 : -1;
					}
					float mlt = Math.abs(step) > 1 ? 0.4f : 0.3f;
					currentBearing = normalizeAngle(currentBearing
							+ (delta * interpolator.getInterpolation(mlt)));
				}
				// The engine receives 360 minus the bearing, truncated: 351.8 becomes 8, and a
				// bearing of 0 is sent as 360.
				mapEngine.setBearing((Math.abs((int) (currentBearing - 360))));
				// Repeats every 30 ms until the mini map is detached from its window.
				handler.postDelayed(rotationTask, 30);
			}
		};
		private SensorEventListener sensorListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				// angle between the magnetic north direction
				// 0=North, 90=East, 180=South, 270=West
				float azimuth = event.values[0];
				// Negating then normalising means azimuth 90 gives target 270, which the rotation
				// task sends on as 90, so the map bearing tracks the heading.
				float mod = -1 * azimuth;
				targetBearing = normalizeAngle(mod);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		/**
		 * For any input of at least -720, the result falls in 0 to 360; for example -90 gives 630
		 * % 360 = 270.
		 */
		private float normalizeAngle(float a) {
			return (a + 720) % 360;
		}

		/**
		 * Tracking maps use a different current-location icon; all other icons are the same in
		 * both modes.
		 */
		private MapIcons loadIcons(boolean isTracking) {
			MapIcons icons = new MapIcons();
			Resources res = context.getResources();
			if (isTracking) {
				icons.currentIcon = BitmapFactory.decodeResource(res,
						R.drawable.minimap_current_location);
			} else {
				icons.currentIcon = BitmapFactory.decodeResource(res,
						R.drawable.now_location);
			}
			icons.mapIcon = BitmapFactory.decodeResource(res,
					R.drawable.map);
			icons.startIcon = BitmapFactory.decodeResource(res,
					R.drawable.start_pointer);
			icons.endIcon = BitmapFactory.decodeResource(res,
					R.drawable.end_pointer);
			icons.rotateIcon = BitmapFactory.decodeResource(res,
					R.drawable.rotate_marker_icon);
			return icons;
		}

		/**
		 * Icons are loaded once and reused. Provider 0 builds a Google engine from defaultPosition
		 * and 1 a Gaode engine from amapDefaultPosition; any other provider yields null.
		 * googleMapEnabled decides which FragmentManager type the stored object is cast to.
		 */
		MapEngine createEngine(ViewGroup parent) {
			if (icons == null) {
				icons = loadIcons(trackingEnabled);
			}

			MapEngine mapEngine = null;
			// provider 0: Google maps, 1: Gaode maps
			if (mapProvider == 0) {
				if (googleMapEnabled) {
					mapEngine = GoogleMapImpl.create(context,
							(FragmentManager) fragmentManager, parent, icons,
							defaultPosition, trackingEnabled);
				} else {
					mapEngine = GoogleMapImpl.create(context,
							(android.app.FragmentManager) fragmentManager,
							parent, icons, defaultPosition, trackingEnabled);
				}
			} else if (mapProvider == 1) {
				if (googleMapEnabled) {
					mapEngine = GaodeMapImpl.create(context,
							(FragmentManager) fragmentManager, parent, icons,
							amapDefaultPosition, trackingEnabled);
				} else {
					mapEngine = GaodeMapImpl.create(context,
							(android.app.FragmentManager) fragmentManager,
							parent, icons, amapDefaultPosition, trackingEnabled);
				}
			}
			return mapEngine;
		}

		/** creates a tracking map instead of default. */
		public Builder enableTracking() {
			trackingEnabled = true;
			return this;
		}

		/** sets the type of map provider. */
		public Builder setMapType(int provider) {
			this.mapProvider = provider;
			return this;
		}

		/** sets the default position of mini map. */
		public Builder setAmapPosition(com.amap.api.maps.model.LatLng pos) {
			this.amapDefaultPosition = pos;
			return this;
		}

		/** sets the default position of mini map. */
		public Builder setDefaultPosition(LatLng pos) {
			this.defaultPosition = pos;
			return this;
		}

		/**
		 * Resets both bearings to north and begins the loop; without an orientation sensor the
		 * target stays 0, but the task still runs.
		 */
		public void start(MapEngine mapEngine) {
			this.mapEngine = mapEngine;
			currentBearing = 0;
			targetBearing = 0;
			interpolator = new AccelerateInterpolator();
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			orientationSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			Criteria locCriteria = new Criteria();
			locCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			locCriteria.setAltitudeRequired(false);
			locCriteria.setBearingRequired(false);
			locCriteria.setCostAllowed(true);
			locCriteria.setPowerRequirement(Criteria.POWER_LOW);

			if (orientationSensor != null) {
				sensorManager.registerListener(sensorListener,
						orientationSensor, SensorManager.SENSOR_DELAY_GAME);
			}
			// The first tick comes after 20 ms; each tick then reposts itself 30 ms later until
			// stop removes it.
			handler.postDelayed(rotationTask, 20);
		}

		/**
		 * Removing pending callbacks first makes stop followed by start leave exactly one rotation
		 * loop running.
		 */
		private void stop() {
			handler.removeCallbacks(rotationTask);
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		}
	}

	private int originalWidth = 0;
	private int originalHeight = 0;
	private int originalMapWidth = 0;

	private MapEngine mapEngine;
	private boolean mapCreated;
	/**
	 * Tracking mode only: true from the first start point until the next end point, so repeated
	 * start or end calls are not forwarded twice.
	 */
	private boolean startPending;
	private int providerType;
	private LocationTracker locationTracker;
	private int touchDownX;
	private int touchDownY;
	private MapViewListener listener;
	private Builder builder;

	public MiniMapView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.mini_map,
				this, true);
	}

	/** returns the density dpi of screen. */
	private int getDensityDpi() {
		// The context must be an Activity, or this cast throws.
		Activity activity = (Activity) getContext();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return displaymetrics.densityDpi;
	}

	// -- start customer interfaces --

	/** start location of route on map. */
	public void addStartPoint(double startX, double startY) {
		// In tracking mode only the first start of a pending route reaches the engine;
		// non-tracking maps forward every call.
		if (mapEngine.isTracking()) {
			if (!startPending) {
				mapEngine.onRouteStart(startX, startY);
			}
			startPending = true;
		} else {
			mapEngine.onRouteStart(startX, startY);
		}
	}

	/** adds a marker at the given position on map. */
	public void addMapMarker(double x, double y, Bitmap pointer) {
		mapEngine.addMapMarker(x, y, pointer);
	}

	/** updates the given position to the embedded map. */
	public void updateLocation(double x, double y, boolean startPending) {
		if (locationTracker != null) {
			// Nothing is forwarded before the view has been attached and a tracker exists; the
			// heading is 0 while the tracker is not running.
			double rotateAngle = locationTracker.isRunning() ? locationTracker.getHeading() : 0;
			if (mapEngine != null) {
				mapEngine.updateLocation(x, y, rotateAngle, this.startPending,
						startPending);
			}
		}
	}

	/** clears the map and redraws the start and current markers. */
	public void refreshLocation(Location gppsLoc) {
		if (mapEngine != null) {
			mapEngine.refreshLocation(gppsLoc);
		}
	}

	/** creates the implementation of embedded map. */
	public void createMapEngine(Builder builder, ActivateCallback readyListener)
			throws MapException {
		// Only the first call creates an engine; later calls keep the existing one and ignore the
		// new builder and listener.
		if (mapEngine == null) {
			mapEngine = builder.createEngine(this);
			if (mapEngine == null) {
				throw new MapException("cannot create map");
			}
			mapEngine.setReadyListener(readyListener);
			if (mapEngine instanceof GoogleMapImpl) {
				providerType = 0;
			} else if (mapEngine instanceof GaodeMapImpl) {
				providerType = 1;
			}
			builder.start(mapEngine);
			this.builder = builder;
			mapCreated = true;
			startPending = false;
		}
	}

	/** draw a red line onto the map. */
	public void drawPolyline(List<TrackPoint> tracks) {
		mapEngine.drawPolyline(tracks);
	}

	/** end location of route on map. */
	public void addEndPoint(double x, double y) {
		if (mapEngine.isTracking()) {
			// An end point without a pending start is dropped in tracking mode, and the pending
			// flag is cleared either way.
			if (startPending) {
				mapEngine.addEndPoint(x, y);
			}
			startPending = false;
		} else {
			mapEngine.addEndPoint(x, y);
		}
	}

	/** draws the given locations as a line onto the map. */
	public void drawTrack(List<Location> tracks) {
		mapEngine.drawTrack(tracks);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = (int) ev.getRawX();
			touchDownY = (int) ev.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			int deltaX = Math.abs(touchDownX - (int) ev.getRawX());
			int deltaY = Math.abs(touchDownY - (int) ev.getRawY());
			// Any pointer movement of 20 or more raw pixels on either axis from the press counts
			// as a drag and is reported on every such move event; the event is still passed to the
			// map.
			if (!(deltaX < 20 && deltaY < 20)) {
				if (listener != null) {
					listener.onMapDragged();
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public int getOriginalHeight() {
		return originalHeight;
	}

	public int getOriginalMapWidth() {
		return originalMapWidth;
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		locationTracker = new LocationTracker(getContext());
		locationTracker.start();
		// The builder is stored only once an engine exists; stop then start re-registers the
		// sensor and restarts the loop without leaving a second loop running.
		if (builder != null) {
			builder.stop();
			builder.start(mapEngine);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// refreshLocation(null) clears the map and redraws only the current and rotate markers.
		locationTracker.stop();
		if (builder != null) {
			builder.stop();
		}
		refreshLocation(null);
	}

	/** sets the move-mode of map. */
	public void setMode(int mode) {
		if (mapEngine != null) {
			mapEngine.setMoveMode(mode);
		}
	}
	
	/* setter for embeded map. */
	public void setMyLocationType(int miniChase) {
		// Same as setMode but requires createMapEngine to have run first.
		mapEngine.setMoveMode(miniChase);
	}

	/* setter for embeded map. */
	public void setOnMapViewListener(MapViewListener mapViewListener) {
		// The listener is kept here for drag reports and handed to the engine for click reports;
		// createMapEngine must have run first.
		mapEngine.setMapViewListener(listener = mapViewListener);
	}

	// -- end customer interfaces --

	// -- start MapIcons --
	public static class MapIcons {
		/**
		 * Filled by Builder.loadIcons unless supplied; a null rotateIcon or currentIcon makes the
		 * engine skip that marker.
		 */
		public Bitmap currentIcon;
		public Bitmap startIcon;
		public Bitmap endIcon;
		public Bitmap mapIcon;
		public Bitmap rotateIcon;
	}
	// -- end MapIcons --
}
