/*
 * Static helpers for location fixes: the speed between two fixes, and a city name looked up
 * through the platform Geocoder.
 */
package com.zenlavik.map.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;
import java.util.Locale;

public class GeoUtils {

    /**
     * Speed in meters per second between two fixes taken timeDiffMillis milliseconds apart.
     */
    public static double calculateSpeed(Location lastLocation, Location newLocation, long timeDiffMillis) {

        double speed = 0;

        // A non-positive interval or a null fix leaves the speed at 0. Otherwise, 100 m over 20000
        // ms gives 100 / 20.0 = 5 m/s.
        if(timeDiffMillis > 0 && lastLocation != null && newLocation != null) {

            float meter = newLocation.distanceTo(lastLocation);

            double seconds = timeDiffMillis / 1000.0;

            speed = meter / seconds;
        }
        return speed;
    }

    public static String getLocality(Context context, double startLat, double startLng) {

        // An exactly zero latitude or longitude is taken as no fix and returns "N/A" without a
        // lookup.
        if(startLat == 0 || startLng == 0) {
            return "N/A";
        }

        String city = "N/A";

        // Any exception, including an empty result list, falls back to "N/A". A found address may
        // still give a null locality.
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            List<Address> address = geocoder.getFromLocation(startLat, startLng, 1);
            if(!Geocoder.isPresent()) {
            }
            city = address.get(0).getLocality();
        } catch (Exception e) {
        }

        return city;
    }


}
