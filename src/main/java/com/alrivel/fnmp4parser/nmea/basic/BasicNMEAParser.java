/*
 * Decodes one NMEA sentence per parse call. It checks the leading '$' and the trailing '*'
 * checksum, splits the body on commas and, for RMC only, turns the time, position and speed fields
 * into UTC milliseconds, signed degrees and km/h before calling the handler. The handler hears of
 * every outcome, and the parser keeps no state between sentences.
 */
package com.alrivel.fnmp4parser.nmea.basic;

import com.alrivel.fnmp4parser.utils.CoordinatesUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses single NMEA 0183 sentences such as
 * "$GPRMC,123519.00,A,4807.038,N,01131.000,E,019.44,084.4,230394,003.1,W*78". Only RMC is
 * decoded; other sentence types go to onUnrecognized.
 */
public class BasicNMEAParser {
    private final BasicNMEAHandler handler;

    public BasicNMEAParser(BasicNMEAHandler handler) {
        this.handler = handler;
    }

    /**
     * Never throws: a malformed sentence reaches the handler as onException.
     */
    public void parse(String sentence) {
        handler.onStart();
        try {
            sentence = sentence.trim();
            // lastIndexOf ensures that only the text after the final '*' is read as the checksum.
            int star = sentence.lastIndexOf('*');
            if (!sentence.startsWith("$") || star < 0) {
                handler.onUnrecognized(sentence);
            } else {
                // The checksum is the XOR of every character between '$' and '*'.
                int expected = Integer.parseInt(sentence.substring(star + 1), 16);
                int actual = 0;
                for (int i = 1; i < star; i++) {
                    actual ^= sentence.charAt(i);
                }
                // Limit -1 keeps trailing empty fields, so fields[9] exists even when speed or
                // course are blank.
                String[] fields = sentence.substring(1, star).split(",", -1);
                if (expected != actual) {
                    handler.onBadChecksum(expected, actual);
                } else if (fields[0].length() == 5 && fields[0].endsWith("RMC")) {
                    parseRmc(fields);
                } else {
                    handler.onUnrecognized(sentence);
                }
            }
        } catch (Exception e) {
            handler.onException(e);
        }
        handler.onFinished();
    }

    /**
     * Fields: 1 hhmmss.ss, 2 status (A = fix), 3/4 latitude ddmm.mmm N/S, 5/6 longitude
     * dddmm.mmm E/W, 7 speed in knots, 8 course, 9 ddmmyy. A sentence without a fix is dropped.
     */
    private void parseRmc(String[] fields) throws Exception {
        if (!fields[2].equals("A"))
            return;
        // A new formatter is built per call, so no SimpleDateFormat is shared between parsers or
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long date = dateFormat.parse(fields[9]).getTime();
        String t = fields[1];
        // e.g. "123519.00" gives 12*3600000 + 35*60000 + round(19.00*1000) = 45319000 ms.
        long time = Integer.parseInt(t.substring(0, 2)) * 3600000L + Integer.parseInt(t.substring(2, 4)) * 60000L
                + Math.round(Double.parseDouble(t.substring(4)) * 1000);
        double latitude = toDegrees(fields[3], fields[4].equals("S"));
        double longitude = toDegrees(fields[5], fields[6].equals("W"));
        // 1 knot is 1.852 km/h; an empty speed or course (standing still) counts as 0.
        float speedKmh = fields[7].isEmpty() ? 0 : Float.parseFloat(fields[7]) * 1.852f;
        float course = fields[8].isEmpty() ? 0 : Float.parseFloat(fields[8]);
        // e.g. 019.44 knots arrives here as 36.0 km/h.
        handler.onRMC(date, time, latitude, longitude, speedKmh, course);
    }

    /**
     * Example: "4807.038" gives 48 + 7.038 / 60 = 48.1173.
     */
    private static double toDegrees(String value, boolean negative) {
        double v = Double.parseDouble(value);
        // The degrees are the integer part without its last two digits; the remainder, e.g. 7.038
        // for "4807.038", is minutes.
        double degrees = Math.floor(v / 100);
        double result = CoordinatesUtils.SexagesimalConversionToLonlat(degrees, v - degrees * 100, 0);
        return negative ? -result : result;
    }
}
