/*
 * Immutable holder for one GPS fix. Every field is set once in the seven-argument constructor and
 * read through getters, while getBearing always returns 0 instead of reading a field.
 */
package com.alrivel.fnmp4parser.model;

/**
 * One GPS point read from a video or its NMEA file: degrees, metres, m/s and epoch milliseconds.
 * No format carries a bearing, so it stays 0; gpsFileName is null unless the point came from an
 * NMEA file.
 */
public class GpsParserData {
    private final double longitude;
    private final double latitude;
    private final float altitude;
    private final float speed;
    private final long time;
    private final String fileName;
    private final String gpsFileName;

    /**
     * Used for points taken from the video itself. gpsFileName is left null, so getGpsFileName
     * returns null for these points.
     */
    public GpsParserData(double longitude, double latitude, float altitude, float speed, long time, String fileName) {
        this(longitude, latitude, altitude, speed, time, fileName, null);
    }

    /**
     * fileName names the video the point belongs to, and gpsFileName names the NMEA file it was
     * read from.
     */
    public GpsParserData(double longitude, double latitude, float altitude, float speed, long time, String fileName, String gpsFileName) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.time = time;
        this.fileName = fileName;
        this.gpsFileName = gpsFileName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public float getBearing() {
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    public String getGpsFileName() {
        return gpsFileName;
    }
}
