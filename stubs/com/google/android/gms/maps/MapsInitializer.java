package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' MapsInitializer: the stand-in maps need no set-up, so this does nothing.
 */
public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
