package com.zenlavik.media.player.video;

/**
 * Events of FNVideoView, delivered on the main thread.
 */
public interface OnFNVideoViewListener {
    /** Frames are playing: playback started or resumed. */
    void onReady(FNVideoView view);

    /** The media is ready but not playing: just prepared, or paused. */
    void onPrepared(FNVideoView view);

    /** Position and duration in milliseconds, every 500 ms while playing. */
    void onTimeChanged(FNVideoView view, long position, long duration);

    /** The stream has played to its end. */
    void onStart(FNVideoView view);

    /** Playback failed. */
    void onPause(FNVideoView view);

    /** Playback was stopped by stop(). */
    void onStop(FNVideoView view);
}
