/*
 * Robolectric shadow that replaces MediaScannerConnection.scanFile and calls the callback at once
 * on the calling thread, once for each path, before scanFile returns. Each path gets a content URI
 * numbered from 1 by its index in the array; the context and the mime types are ignored.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the phone's media scanner, which Robolectric's shadow leaves silent: each scanned path gets a content URI. */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            // Numbering restarts at 1 on each call, so two paths get .../1 and .../2, and separate
            // calls can hand out the same URI.
            callback.onScanCompleted(paths[i], Uri.parse("content://media/external/file/" + (i + 1)));
        }
    }
}
