/*
 * Adds nothing to VideoViewPlayer except fixed constructor arguments, null and false.
 */
package com.zenlavik.fnmulticam.player.local;

import com.zenlavik.fnmulticam.player.vr.VideoViewPlayer;

/**
 * Player for files on the phone: plain (not live) playback on a MediaPlayer surface.
 */
public class SurfacePlayer extends VideoViewPlayer {
    public SurfacePlayer() {
        super(null, false);
    }
}
