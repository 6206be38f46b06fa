/*
 * Callback contract driven by BasicNMEAParser. Each parse call brings onStart, then whatever that
 * sentence produced, then onFinished, and onFinished comes even when decoding failed.
 */
package com.alrivel.fnmp4parser.nmea.basic;

import java.util.Set;

/**
 * Receives what BasicNMEAParser reads: onStart and onFinished around each sentence, one callback
 * for the sentence in between.
 */
public interface BasicNMEAHandler {

    /** GSA fix type, fields 1 to 3. */
    enum FixType { Invalid, None, Fix2D, Fix3D }

    /** GGA fix quality, fields 0 to 8. */
    enum FixQuality { Invalid, GPS, DGPS, PPS, IRK, FRK, Estimation, Manual, Simulation }

    void onStart();

    /**
     * date is the day at 00:00 UTC and time the milliseconds since UTC midnight, both in ms;
     * south and west are negative; speed is in km/h, course in degrees.
     */
    void onRMC(long date, long time, double latitude, double longitude, float speedKmh, float course);

    /**
     * BasicNMEAParser decodes only RMC, so it never calls onGGA, onGSV or onGSA.
     */
    void onGGA(long time, double latitude, double longitude, float altitude, FixQuality fixQuality, int satellites, float hdop);

    void onGSV(int totalSvNum, int msgNum, int satellitesNum, float snr, float elevation, int azimuth);

    void onGSA(FixType fixType, Set<Integer> satellitesId, float pdop, float hdop, float vdop);

    void onUnrecognized(String sentence);

    /** expected is the checksum written after '*', actual the one computed from the sentence. */
    void onBadChecksum(int expected, int actual);

    /**
     * Receives whatever decoding one sentence threw, e.g. a NumberFormatException from a bad
     * checksum or number field; onFinished still follows.
     */
    void onException(Exception e);

    void onFinished();
}
