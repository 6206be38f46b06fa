/*
 * Exposes the location-tracking service to the app as one shared MapClient. start() registers a
 * stop-broadcast receiver and binds LocationTrackService, and the connection callback then hooks
 * the service's position updates and posts the notification. Until that binding connects, service
 * is null, so getLastLocation returns null and getLocationHistory returns an empty list. Position
 * updates from the service are re-posted to the main thread before they reach the listener set
 * through setListener. stop() cancels the notification, unregisters the receiver, unbinds and
 * drops the service reference, and it runs either when called directly or when the stop broadcast
 * arrives.
 */
package com.zenlavik.fnmulticam.map;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zenlavik.map.LocationCallback;
import com.zenlavik.map.data.LocationStore;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.service.LocationTrackService;
import com.google.android.gms.maps.MapsInitializer;

import java.util.ArrayList;
import java.util.List;

public class MapClientProxy implements MapClient {
    /**
     * Single shared instance; the Application passed to the first getInstance call becomes the
     * context for every later caller.
     */
    private static MapClientProxy instance;
    private Context context;
    private LocationStore mapDataStore;
    private LocationTrackService service;
    private LocationServiceConnection serviceConnection;
    private StopReceiver stopReceiver = new StopReceiver();
    private Notification.Builder notificationBuilder;
    private LocationCallback listener;
    private Handler handler;

    private MapClientProxy(Application application){
        MapsInitializer.initialize(application);
        // A handler on the main looper, so listener callbacks run on the UI thread whatever thread
        // the service reports from.
        handler = new Handler(Looper.getMainLooper());
        context = application;
        mapDataStore = LocationStore.getInstance(application);
        serviceConnection = new LocationServiceConnection();
    }

    /**
     * Later calls ignore their argument and return the instance made by the first call.
     */
    public static MapClientProxy getInstance(Application application) {
        if(instance==null){
            instance = new MapClientProxy(application);
        }
        return instance;
    }

    @Override
    public ArrayList<TrackPoint> queryTrack(String path, long start, long end, boolean synophysis) {
        return mapDataStore.queryPointsForFile(path, start, end, synophysis);
    }

    private class LocationServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LocationTrackService.LocalBinder) binder).getService();
            service.setLocationCallback(new LocationCallback() {
                @Override
                public void onPositionChanged(final double latitude, final double longitude, final TrackPoint point) {
                    // listener is read when the runnable runs, not when the update arrives, so a
                    // listener replaced or cleared in between decides whether the queued update is
                    // delivered.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPositionChanged(latitude, longitude, point);
                            }
                        }
                    });
                }
            });
            // The notification goes up only once binding succeeds, and only if a builder was set
            // beforehand through setNotificationBuilder.
            showNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The callback is detached before the reference is dropped, so the service stops
            // pushing updates into this proxy.
            service.setLocationCallback(null);
            service = null;
        }
    }

    @Override
    public void start() {
        // A non-null service means a binding is live, so a repeated start only logs a warning
        // instead of registering and binding again.
        if(service==null){
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenlavik.gps.stop");
            context.registerReceiver(stopReceiver, filter);

            Intent intent = new Intent(context, LocationTrackService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            Log.w("MapClientProxyImpl", "service is started");
        }
    }

    @Override
    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setNotificationBuilder(Notification.Builder builder) {
        notificationBuilder = builder;
    }

    @Override
    public Location getLastLocation() {
        return service != null ? service.getLastLocation() : null;
    }

    @Override
    public List<Location> getLocationHistory() {
        // The history is copied, so callers can iterate or change the returned list without
        // touching the service's own list.
        return service != null ? new ArrayList<>(service.getLocationHistory()) : new ArrayList<Location>();
    }

    /**
     * The receiver and binding are undone only while the service is connected. If either call
     * throws IllegalArgumentException, the rest of that try block is skipped, but the callback and
     * reference are still cleared.
     */
    public void stop() {
        cancelNotification();
        if(service!=null){
            try{
                context.unregisterReceiver(stopReceiver);
                context.unbindService(serviceConnection);
            }catch (IllegalArgumentException e){
                Log.w("MapClientProxyImpl", "receiver or service is not registered");
            }
            service.setLocationCallback(null);
            service = null;
        }
    }

    private void cancelNotification(){
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Id 1 is the same id showNotification posts with, so this removes that notification.
        manager.cancel(1);
    }

    @TargetApi(16)
    private void showNotification(){
        // notificationBuilder is set by LiveFragment through setNotificationBuilder.
        if(notificationBuilder!=null){
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.notify(1, notificationBuilder.build());
        }else{
            Log.e("MapClientProxyImpl", "notification builder is null, couldn't create notification");
        }
    }

    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the stop action is handled; any other action is ignored.
            switch (intent.getAction()){
                case "com.zenlavik.gps.stop":
                    stop();
                    break;
            }
        }
    }
}
