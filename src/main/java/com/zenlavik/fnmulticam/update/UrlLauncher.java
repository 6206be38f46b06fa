/*
 * Hands an address to the system as an ACTION_VIEW intent.
 */
package com.zenlavik.fnmulticam.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an address (the app update's download page) in whatever app views it.
 */
public class UrlLauncher {
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is
        // set.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException to the caller when no app can view the address.
        context.startActivity(intent);
    }
}
