package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for FFmpegMediaMetadataRetriever (native FFmpeg): hands the work on to Android's
 * MediaMetadataRetriever, which also reads http(s) sources.
 */
public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        if (path.startsWith("http://") || path.startsWith("https://"))
            retriever.setDataSource(path, new HashMap<String, String>());
        else
            retriever.setDataSource(path);
    }

    /** Keys "duration" (ms) and "rotate" (degrees). */
    public String extractMetadata(String key) {
        if (METADATA_KEY_DURATION.equals(key))
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Any key but these two gives null here, where FFmpegMediaMetadataRetriever also reads
        // keys such as title, artist and video codec.
        return "rotate".equals(key) ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) : null;
    }

    public Bitmap getFrameAtTime() {
        return retriever.getFrameAtTime();
    }

    /** The option values are the same as MediaMetadataRetriever's. */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, option, width, height);
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
