package com.zenlavik.map.widget.overlay;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;

import com.zenlavik.map.widget.listener.ActivateCallback;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Engine-neutral map API that MapContainer delegates to; subclasses wrap one concrete map library.
 */
public abstract class MapController<E> {
    public interface MapClickListener {
        public boolean onPointClick(double lat, double lng);
    }

    public interface DataFilter<E> {
        /**
         * Given the media list; the meaning of the boolean result is up to the implementation.
         */
        public boolean filter(ArrayList<E> mediaList);
    }

    public interface InfoWindowAdapter {
        public View getInfoWindow(Marker marker);
        public View getInfoContents(Marker marker);
    }

    /**
     * Set to null by MapContainer on detach, so subclasses must check it before calling it.
     */
    protected MapListener listener;

    /**
     * set listener to be notified after some operations
     * @param listener MapClickListener
     */
    public abstract void setMapClickListener(MapClickListener listener);

    /**
     * set listener which will be notified to initialization map
     * @param callback ActivateCallback
     */
    public abstract void setReadyListener(ActivateCallback callback);

    /**
     * clear map
     */
    public abstract void clearMap();

    /**
     * move camera to gps coordinate
     * @param lat double
     * @param lng double
     * @param bearing float
     */
    public abstract void moveTo(double lat, double lng, float bearing);


    /**
     * draw gps track onto map
     * @param latLngs ArrayList of Location
     */
    public abstract void drawTrack(@NonNull ArrayList<Location> latLngs);

    /**
     * select marker on map
     * @param x double
     * @param y double
     * @param tag Object
     */
    public abstract boolean selectItem(double x, double y, E tag);

    /**
     * add end point on map
     * @param latitude double
     * @param longitude double
     */
    public abstract void setEndPoint(double latitude, double longitude);

    /**
     * whether is tracking
     */
    public abstract boolean isTracking();

    /**
     * MapContainer passes its startId and endId here as distance and d.
     */
    public abstract ArrayList<Pair<Double, Double>> findPoints(double distance, double d);

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public abstract void setInfoWindowAdapter(InfoWindowAdapter adapter);

    public abstract void setMapType(int type);

    public abstract void setDataFilter(DataFilter<E> adapter);

}
