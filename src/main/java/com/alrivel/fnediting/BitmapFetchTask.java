/*
 * Runnable that stores a clip's bitmap in slot 0 of a shared array, then, while holding that
 * array's monitor, wakes one waiting thread and sets finished[0], so a caller can wait on the
 * array or poll the flag for the result.
 */
package com.alrivel.fnediting;

import android.graphics.Bitmap;

import com.alrivel.fnediting.clips.Clip;

class BitmapFetchTask implements Runnable {

    final FNEditingManager manager;
    final Bitmap[] bitmaps;
    final Clip clip;
    final boolean[] finished;
    BitmapFetchTask(FNEditingManager manager, Bitmap[] bitmaps, Clip clip, boolean[] finished) {
        this.manager = manager;
        this.bitmaps = bitmaps;
        this.clip = clip;
        this.finished = finished;
    }

    @Override public void run() {
        bitmaps[0] = clip.getBitmap();
        synchronized (bitmaps) {
            bitmaps.notify();
            finished[0] = true;
        }
    }
}
