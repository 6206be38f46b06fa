/*
 * Handles one media at a time: setVideoPath() first tears down the previous media through
 * destroy(), then passes the path to a MediaPlayer that prepares asynchronously and starts itself,
 * or, for a live http URL, starts a thread that reads MJPEG parts and draws them on the surface.
 * Both paths report through fire(), which posts to the main thread and drops any event whose media
 * count no longer matches, so nothing from a torn-down media reaches the listener. The ticker
 * repeats onTimeChanged while playing; a ready event starts it and every other event stops it. The
 * surface callbacks track whether the holder can be drawn to, and the player is attached whenever
 * both exist.
 */
package com.zenlavik.media.player.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a local path or a stream URL with Android's MediaPlayer on its surface and starts as soon
 * as the media is prepared; a live view over HTTP is MJPEG, read here frame by frame. Events
 * (OnFNVideoViewListener) are posted to the main thread; those of a media destroyed before they
 * arrive, and its late frames, are dropped.
 */
public class FNVideoView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Event codes passed to fire(); each one maps to exactly one listener method there.
     */
    private static final int EVENT_READY = 0, EVENT_PREPARED = 1, EVENT_END = 2, EVENT_ERROR = 3, EVENT_STOP = 4;

    /**
     * Every event, and the ticker, runs on the main looper, whichever thread called fire().
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnFNVideoViewListener listener;
    private MediaPlayer player;
    private String path;
    /**
     * Set when the current MediaPlayer is prepared or the first MJPEG frame arrives, and cleared
     * by destroy(); until then the position, duration and size getters return 0.
     */
    private boolean prepared;
    /**
     * Sends http URLs to the MJPEG reader and makes seek() do nothing.
     */
    private boolean live;
    /**
     * A player created before the surface exists gets its display in surfaceCreated(), and MJPEG
     * frames are not drawn while this is false.
     */
    private boolean surfaceReady;
    private int bufferPercentage;
    /** The MJPEG reader thread, the link it reads and the last JPEG frame it drew. */
    private volatile Thread mjpeg;
    private volatile HttpURLConnection link;
    private volatile byte[] lastJpeg;
    /** Counts the medias destroyed: an event or frame carries the count of the media it belongs to. */
    private volatile int media;

    /**
     * Reposts itself every 500 ms only while isPlaying() holds, so it dies out on its own after a
     * pause or an end; for MJPEG the player is null, so position and duration are reported as 0.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (listener != null)
                    listener.onTimeChanged(FNVideoView.this, getCurrentPosition(), getDuration());
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    public FNVideoView(Context context, boolean isLive) {
        super(context);
        live = isLive;
        getHolder().addCallback(this);
    }

    public void setOnFNVideoViewListener(OnFNVideoViewListener listener) {
        this.listener = listener;
    }

    /** MediaPlayer chooses its decoder itself. */
    public void setHardwareDecoding(boolean enabled) {
    }

    /** RTSP over TCP (1) or UDP (0): MediaPlayer negotiates the transport itself. */
    public void setRtspMode(int mode) {
    }

    /** A live stream cannot be seeked. */
    public void setLiveDecoding(boolean isLive) {
        live = isLive;
    }

    /** Shows the picture mirrored left to right. */
    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }

    public void setVideoPath(String path) {
        // Releasing the old media first bumps the media count, so its late callbacks and frames
        // are dropped; own, read after that, tags everything this media sends.
        destroy();
        this.path = path;
        final int own = media;
        // Only a live view with an http or https URL takes the MJPEG reader; anything else, a
        // non-live http URL included, goes to MediaPlayer.
        if (live && path.startsWith("http")) {
            readMjpeg(path, own);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag must be set before play(), which checks it, so playback starts by
                // itself as soon as preparation ends.
                prepared = true;
                fire(EVENT_PREPARED, own);
                play();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                fire(EVENT_END, own);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fire(EVENT_ERROR, own);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and no end event follows the error.
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        // If the surface does not exist yet, surfaceCreated() attaches it later.
        if (surfaceReady)
            player.setDisplay(getHolder());
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            // A path that cannot be set is reported as an error event instead of being thrown to
            // the caller.
            fire(EVENT_ERROR);
        }
    }

    /**
     * MediaPlayer does not play MJPEG (multipart JPEG frames): a thread reads each part's
     * Content-Length and JPEG, draws it on the surface and keeps it for captureFrame().
     */
    private void readMjpeg(final String url, final int own) {
        mjpeg = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    link = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = new BufferedInputStream(link.getInputStream());
                    int length = -1;
                    // Ownership is checked before every line, so a reader replaced by destroy()
                    // leaves at its next line.
                    for (String line; mjpeg == Thread.currentThread() && (line = readLine(in)) != null; ) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // "content-length:" is 15 characters, so "Content-Length: 4096" leaves
                            // " 4096", which is trimmed to 4096; the header match ignores case.
                            length = Integer.parseInt(line.substring(15).trim());
                        } else if (line.isEmpty() && length >= 0) {
                            byte[] jpeg = new byte[length];
                            new DataInputStream(in).readFully(jpeg);
                            // The body starts at the blank line that ends a part's headers, but
                            // only after a length was seen; resetting length makes the blank lines
                            // between parts be skipped.
                            length = -1;
                            showFrame(jpeg, own);
                        }
                    }
                    // End of stream is reported only by the current reader; a replaced reader ends
                    // silently.
                    if (mjpeg == Thread.currentThread())
                        fire(EVENT_END, own);
                } catch (IOException | RuntimeException e) {
                    if (mjpeg == Thread.currentThread())
                        fire(EVENT_ERROR, own);
                }
            }
        });
        mjpeg.start();
    }

    /**
     * Each byte is cast to a char and carriage returns are dropped, so CRLF and LF lines read the
     * same; at end of stream it returns the partial line, or null when nothing was read.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return line.length() > 0 ? line.toString() : null;
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    private void showFrame(byte[] jpeg, int own) {
        // The check and the first-frame events run under the lock that destroy() takes, so a frame
        // cannot count for a media destroyed in between.
        synchronized (this) {
            if (own != media)
                return;
            // The first frame of a media fires prepared and then ready, and ready starts the
            // ticker.
            if (lastJpeg == null) {
                prepared = true;
                fire(EVENT_PREPARED, own);
                fire(EVENT_READY, own);
            }
            lastJpeg = jpeg;
        }
        // Decoding and drawing run outside the lock on the reader thread; a JPEG that does not
        // decode is still kept for captureFrame() but not drawn.
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Canvas canvas = surfaceReady && picture != null ? getHolder().lockCanvas() : null;
        if (canvas != null) {
            // The frame is stretched over the whole canvas, without keeping its aspect ratio.
            canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /** Starts or resumes a prepared media. */
    public void play() {
        // Playing, unprepared or MJPEG views do nothing here, so repeated calls fire no extra
        // ready events.
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
            fire(EVENT_READY);
        }
    }

    public void start() {
        play();
    }

    public void pause() {
        if (player != null && isPlaying()) {
            player.pause();
            // A pause reports the prepared event, which also stops the ticker.
            fire(EVENT_PREPARED);
        }
    }

    public void seek(long position) {
        // The long position is cast to int milliseconds.
        if (player != null && prepared && !live)
            player.seekTo((int) position);
    }

    public void seekTo(int position) {
        seek(position);
    }

    public void stop() {
        // A view with nothing loaded fires no stop event.
        if (player != null || mjpeg != null) {
            destroy();
            // destroy() bumps the count before the stop event is tagged with it, so the stop is
            // delivered while every event still pending for the old media is dropped.
            fire(EVENT_STOP);
        }
    }

    /** Releases the player without an event; the events still pending for it are dropped. */
    public synchronized void destroy() {
        media++;
        mainHandler.removeCallbacks(ticker);
        // Clearing mjpeg makes the reader thread leave its loop at its next check.
        mjpeg = null;
        lastJpeg = null;
        if (link != null)
            link.disconnect();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public boolean isPlaying() {
        // An MJPEG view counts as playing from its first frame until destroy(); a MediaPlayer must
        // be prepared and report playing.
        return mjpeg != null && lastJpeg != null || player != null && prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public int getVideoWidth() {
        return player != null && prepared ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return player != null && prepared ? player.getVideoHeight() : 0;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    /** The frame at the current position as JPEG; empty when there is none. */
    public byte[] captureFrame() {
        // An MJPEG view returns its last JPEG as received, without re-encoding it.
        if (lastJpeg != null)
            return lastJpeg;
        Bitmap frame = grabFrame();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (frame != null)
            frame.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    protected Bitmap grabFrame() {
        if (path == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), Uri.parse(path));
            // getFrameAtTime takes microseconds, so a position of 1500 ms asks for the frame at
            // 1,500,000 µs.
            return retriever.getFrameAtTime(getCurrentPosition() * 1000L);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    private void fire(int event) {
        // Tags the event with the current count, for events raised during a call on the current
        // media.
        fire(event, media);
    }

    private void fire(final int event, final int own) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The comparison runs on the main thread at delivery time, so an event posted just
                // before a destroy() is dropped.
                if (own != media)
                    return;
                if (event == EVENT_READY)
                    mainHandler.post(ticker);
                else
                    mainHandler.removeCallbacks(ticker);
                if (listener == null)
                    return;
                // The end event reaches onStart and the error event onPause, the meanings
                // OnFNVideoViewListener gives them.
                if (event == EVENT_READY)
                    listener.onReady(FNVideoView.this);
                else if (event == EVENT_PREPARED)
                    listener.onPrepared(FNVideoView.this);
                else if (event == EVENT_END)
                    listener.onStart(FNVideoView.this);
                else if (event == EVENT_ERROR)
                    listener.onPause(FNVideoView.this);
                else
                    listener.onStop(FNVideoView.this);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (player != null)
            player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // MJPEG frames stop being drawn and the player lets go of the surface that is going away.
        surfaceReady = false;
        if (player != null)
            player.setDisplay(null);
    }
}
