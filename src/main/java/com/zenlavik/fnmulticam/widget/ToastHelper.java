package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * This class provides some easy way to notify the messages to the user.
 */

public class ToastHelper {
    /**
     * One Toast is shared by every caller, so a new message replaces the text of the previous one.
     */
    private static Toast sharedToast;

    /**
     * Generate the Toast instance with a text string, and reuse the shared Toast object.
     * @param context Display information and localized resource of caller component.
     * @param text The string information to be display.
     * @param duration How long to display the message. Either {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}.
     * @return The Toast instance which can be shown.
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        if (ToastHelper.sharedToast == null) {
            ToastHelper.sharedToast = Toast.makeText(context, text, duration);
        } else {
            // On reuse, the context and duration passed in are ignored; only the text changes.
            ToastHelper.sharedToast.setText(text);
        }

        return ToastHelper.sharedToast;
    }
}
