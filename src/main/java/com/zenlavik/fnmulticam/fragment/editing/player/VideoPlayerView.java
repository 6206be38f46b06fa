/*
 * Plays one video file into a TextureView centred inside this FrameLayout and reports playback
 * events to a PlaybackListener. A MediaPlayer can only be prepared once a Surface exists.
 * setDataSource therefore either prepares at once or sets pendingPrepare, which
 * onSurfaceTextureAvailable later honours. After preparing, the player is parked, paused, at
 * seekPosition. When playback completes, the player is rebuilt and re-prepared from the same path.
 * Video-size reports pass through the main-thread handler to fitSurface, which resizes the
 * TextureView to keep the aspect ratio.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.zenlavik.common.Logger;

import java.io.IOException;

public class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private int videoWidth, videoHeight;
    /**
     * Set when a path arrives before any surface exists, and cleared as soon as preparing starts.
     */
    private boolean pendingPrepare = false;
    private String dataSource;
    private PlaybackListener listener;
    /**
     * Last position passed to seekTo, in milliseconds as MediaPlayer uses it. It is reapplied
     * every time a player finishes preparing.
     */
    private int seekPosition;
    /**
     * Remembered so that each newly created MediaPlayer gets the same volume through setMute.
     */
    private boolean mute = false;
    // Message 0: the video size changed, resize the texture view on the main thread
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    fitSurface();
                    break;
            }
        }
    };

    public VideoPlayerView(Context context, PlaybackListener playbackListener) {
        super(context);
        initView(context);
        listener = playbackListener;
    }

    /**
     * The first player is created here without a surface; it is attached to one only in
     * onSurfaceTextureAvailable.
     */
    private void initView(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        mediaPlayer = new MediaPlayer();
        addView(textureView);
    }

    /**
     * Does nothing when no path is set. mediaPlayer must be a fresh, non-null player with its
     * surface already set, because MediaPlayer accepts setDataSource only from its idle state.
     * prepare() runs synchronously, so an IOException from setDataSource or prepare is handled
     * here: the player is released and nulled, then onError is called.
     */
    private void prepareMedia() {
        if (dataSource != null) {
            try {
                mediaPlayer.setDataSource(dataSource);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        videoWidth = width;
                        videoHeight = height;
                        handler.sendEmptyMessage(0);
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Start and pause right away so the frame at the seek position is shown
                        mediaPlayer.seekTo(seekPosition);
                        mediaPlayer.start();
                        mediaPlayer.pause();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion rebuilds the player instead of reusing it. The new player
                        // gets the saved mute state and the surface before prepareMedia, and the
                        // prepared listener then parks it at seekPosition. The view is back on the
                        // last sought frame before onCompleted fires.
                        mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        setMute(mute);
                        mediaPlayer.setSurface(surface);
                        prepareMedia();
                        listener.onCompleted();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Leaves mediaPlayer null until setDataSource or a new surface creates
                        // another one. Returning true tells MediaPlayer the error was handled, so
                        // no completion callback follows.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        listener.onError();
                        return true;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                listener.onError();
            }
        }
    }


    /**
     * Fits the longer side of the video to the view: wider videos match the view width, taller
     * ones the view height, and square ones the width. For example, 1920x1080 in a 1080-wide view
     * gives a scale of 0.5625 and a size of 1080x607 after the int cast. Nothing happens until a
     * non-zero size has been reported, since both dimensions are used as divisors.
     */
    private void fitSurface() {
        if (mediaPlayer != null && videoWidth != 0 && videoHeight != 0) {
            float scale;
            int w, h;
            if (videoWidth > videoHeight) {
                scale = (float) getWidth() / videoWidth;
                w = (int) (videoWidth * scale);
                h = (int) (videoHeight * scale);
            } else if (videoHeight > videoWidth) {
                scale = (float) getHeight() / videoHeight;
                w = (int) (videoWidth * scale);
                h = (int) (videoHeight * scale);
            } else {
                scale = (float) (getWidth()) / videoWidth;
                w = (int) (videoWidth * scale);
                h = (int) (videoHeight * scale);
            }

            Logger.log("FNVideoMediaPlayer", "fitSurface Width : " + String.valueOf(w));
            Logger.log("FNVideoMediaPlayer", "fitSurface Height : " + String.valueOf(h));

            textureView.setLayoutParams(new LayoutParams(w, h, Gravity.CENTER));
            listener.onSurfaceFit(w, h);
        }
    }

    /**
     * Play and pause act, and notify the listener, only while a surface exists. Calls made before
     * the texture is available are ignored.
     */
    public void play() {
        if (surface != null) {
            mediaPlayer.start();
            listener.onPlay();
        }
    }

    /**
     * The position is always stored, so the next prepare starts there even when there is no
     * surface to seek the current player on.
     */
    public void seekTo(int position) {
        seekPosition = position;

        if (surface != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public void pause() {
        if (surface != null) {
            mediaPlayer.pause();
            listener.onPause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean getMute() {
        return mute;
    }

    /**
     * Leaves mediaPlayer null; onSurfaceTextureAvailable creates a new player when a surface
     * appears again.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        // A released or failed player is replaced here, with the saved mute state, before the
        // surface is attached. Any deferred path is then prepared on this new surface.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setMute(mute);
        }
        mediaPlayer.setSurface(surface);

        if (pendingPrepare) {
            pendingPrepare = false;
            prepareMedia();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Detaches the player from the surface being destroyed. A running video is paused and
        // reported through onStopped; a paused one gets no callback. Returning false means the
        // TextureView does not release the SurfaceTexture itself.
        surface = null;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                listener.onStopped();
            }
        }

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * A null path is ignored. With a surface ready, any current player is released, and a fresh
     * one is configured and prepared now, cancelling a deferred prepare. Without a surface, only
     * the path is stored and preparing waits for onSurfaceTextureAvailable.
     */
    public void setDataSource(String path) {
        if (path != null) {
            dataSource = path;
            if (surface != null) {
                pendingPrepare = false;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                setMute(mute);
                mediaPlayer.setSurface(surface);
                prepareMedia();
            } else {
                pendingPrepare = true;
            }
        }
    }

    /**
     * Muting sets both channels to 0. Otherwise each channel gets the music stream's current
     * volume index divided by 10, so index 7 gives 0.7. This needs a non-null mediaPlayer, so
     * every caller here creates the player first.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
        if (this.mute) {
            mediaPlayer.setVolume(0, 0);
        } else {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            mediaPlayer.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10.0f, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10.0f);
        }
    }

    /**
     * onSurfaceFit comes from fitSurface, onPlay and onPause from play and pause, onStopped when
     * the surface goes away during playback, onCompleted after the player is rebuilt at the end,
     * and onError when preparing or playback fails.
     */
    public interface PlaybackListener {
        void onSurfaceFit(int width, int height);

        void onPlay();

        void onPause();

        void onStopped();

        void onCompleted();

        void onError();

    }
}
