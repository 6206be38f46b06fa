/*
 * Holds one media entry: its name, path, type code, timestamp, linked track point and duration,
 * with the duration available as clock text.
 */
package com.zenlavik.map.data;

public class MediaItem {
    private TrackPoint gpsPoint;
    public enum MediaType {
        TYPE_FOLDER,
        TYPE_VIDEO,
        TYPE_PHOTO,
        TYPE_OTHER,
        TYPE_HIDE
    }

    private long id;
    private long timestamp;
    private String name;
    private String path;
    /**
     * A plain int read through getType; the constructor does not check it against MediaType.
     */
    private int type;
    private int durationSeconds;

    public MediaItem(long id, String name, int type, long timestamp, TrackPoint gpsPoint, int durationSeconds, String path) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.gpsPoint = gpsPoint;
        this.path = path;
        this.durationSeconds = durationSeconds;
    }

    /**
     * Hours appear only when non-zero: 3725 gives 01:02:05 and 125 gives 02:05. Zero or negative
     * input gives 00:00:00, the long form.
     */
    private String formatSeconds(int seconds) {
        if(seconds > 0) {
            int hour = seconds / 3600;
            int min = (seconds % 3600) / 60;
            int sec = seconds % 60;
            return hour > 0 ? String.format("%02d:%02d:%02d", hour, min, sec) : String.format("%02d:%02d", min, sec);
        }
        else {
            return "00:00:00";
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return  path;
    }

    public int getType() {
        return type;
    }

    public String getDurationText() {
        return formatSeconds(durationSeconds);
    }
}
