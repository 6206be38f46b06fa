package com.zenlavik.fnmulticam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenlavik.map.service.LocationTrackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays what the phone's system does for the app and Robolectric leaves to its caller: it creates the bound
 * service the manifest declares when the app binds it, and grants the permissions a user would grant.
 * The app's tests and the start command (README) start the app through it.
 */
public class AppHost {
    public static MainActivity start(boolean locationGranted) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationTrackService.class);
        LocationTrackService service = Robolectric.buildService(LocationTrackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
                service.onBind(intent));
        if (locationGranted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
