/*
 * These are the events of OnFNVideoViewListener without the view argument; FN360PlayerView
 * forwards each one to the method of the same name.
 */
package com.zenlavik.media.player.vr;

/**
 * Events of FN360PlayerView, with the meanings of OnFNVideoViewListener's.
 */
public interface OnFN360PlayerListener {
    void onReady();

    void onPrepared();

    void onTimeChanged(long position, long duration);

    void onStart();

    void onPause();

    void onStop();
}
