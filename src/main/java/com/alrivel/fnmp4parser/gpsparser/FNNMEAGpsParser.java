/*
 * Reads GPS fixes from an NMEA text log that sits beside a video. getGpsData checks that the log
 * exists and that one of its opening lines starts with a known NMEA tag. It then empties the
 * shared gpsData list, collects every $GPRMC line and feeds each one to a BasicNMEAParser. The
 * parser calls back into nmeaHandler, whose onRMC adds one GpsParserData per sentence to gpsData.
 * getGpsData returns that same list, so a later call clears and refills a list that an earlier
 * caller may still hold.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAHandler;
import com.alrivel.fnmp4parser.nmea.basic.BasicNMEAParser;
import com.alrivel.fnmp4parser.utils.SpeedUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;

public class FNNMEAGpsParser extends FNGpsParser {
    /**
     * onRMC appends to this list and getGpsData clears it before each parse. getGpsData returns
     * the field itself rather than a copy.
     */
    ArrayList gpsData = new ArrayList();

    File videoFile;
    File nmeaFile;
    public FNNMEAGpsParser(File videoFile, File nmeaFile) {
        this.videoFile = videoFile;
        this.nmeaFile = nmeaFile;
    }

    /**
     * Only RMC sentences produce data. GSA, GGA and GSV sentences, unrecognized lines, bad
     * checksums and parser exceptions are all dropped without any report, so a log with corrupt
     * lines yields fewer fixes instead of failing.
     */
    BasicNMEAHandler nmeaHandler = new BasicNMEAHandler() {

        @Override public void onStart() {}

        @Override public void onFinished() {}

        @Override public void onGSA(BasicNMEAHandler.FixType fixType, Set satellitesId, float pdop, float hdop, float vdop) {}

        @Override public void onGGA(long time, double latitude, double longitude, float altitude, BasicNMEAHandler.FixQuality fixQuality, int satellites,
                                    float hdop) {}

        @Override public void onGSV(int totalSvNum, int msgNum, int satellitesNum, float SNR, float elivation, int azimuth) {}

        @Override public void onUnrecognized(String sentence) {}

        @Override
        public void onBadChecksum(int expected, int actual) {
        }

        @Override
        public void onException(Exception e) {
        }

        @Override
        public void onRMC(long date, long time, double latitude, double longitude, float speedKmh, float course) {
            float speedMs = SpeedUtils.conversionSpeedkmhToms(speedKmh);

            // RMC carries no altitude, so -1 is passed in that position. The timestamp is the sum
            // of the parser's date and time values. videoFile may be null, in which case a null
            // path is stored. nmeaFile cannot be null here because getGpsData checks it before
            // parsing.
            gpsData.add(new GpsParserData(longitude, latitude, -1, speedMs, date + time, videoFile != null ? videoFile.getAbsolutePath() : null, nmeaFile.getAbsolutePath()));
        }
    };

    /**
     * A new parser is built on each call but shares the one handler, so fixes accumulate in
     * gpsData. getGpsData ignores this return value and reads gpsData directly.
     */
    private ArrayList parseSentences(ArrayList sentences) {
        BasicNMEAParser parser = new BasicNMEAParser( nmeaHandler );
        for (String sentence : (ArrayList<String>)sentences) {
            parser.parse(sentence);
        }

        if (gpsData.size() == 0)
            return null;
        else
            return gpsData;
    }

    /**
     * Returns true as soon as one of the first three lines starts with a known tag. A missing
     * file, a read failure, or a log whose first tagged line comes later all give false; errors
     * are only printed.
     */
    private boolean isNmeaFile(File file) {
        boolean result = false;
        if (file.exists())
        {
            FileInputStream is = null;
            BufferedReader br = null;
            try {
                is = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(is));
                String line;

                int i = 0;
                // Only read first 3 lines
                while ((line = br.readLine()) != null && i<3) {
                    if (isGpsSentence(line)) {
                        result = true;
                        break;
                    }
                    i++;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        else {
            return result;
        }
    }

    /**
     * Matching is by prefix including the comma. "$GNGGA,123..." matches, but a bare "$GPRMC" or
     * an unlisted tag such as "$GNRMC," does not. A null line returns false.
     */
    private boolean isGpsSentence(String line) {
        boolean result = false;
        String gpsNmeaTags[] = new String[] { "$GPPWR,", "$GNGST,", "$GPGST,", "$GLGSV,", "$GNGSV,", "$BDGSV,",
                "$GPZDA,", "$GPGSA,", "$GNVTG,", "$GPVTG,", "$GNGSA,", "$GPNTR,", "$GNGGA,", "$GPGGA,", "$GPRMC,", "$GPGSV,", "$BDGSA,"};
        if (line == null)
            return result;

        for (String str : gpsNmeaTags) {
            if (line.startsWith(str)) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    /**
     * Keeps lines starting with "$GPRMC," in file order and returns null if the file is missing or
     * has none. On a read error, the lines gathered so far are kept.
     */
    private ArrayList readRmcLines(File file) {
        ArrayList result = null;
        ArrayList raws = new ArrayList();
        if (file.exists()) {
            FileInputStream is = null;
            BufferedReader br = null;
            try {
                is = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = br.readLine()) != null) {
                    if (line.startsWith("$GPRMC,")) {
                        raws.add(line);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (raws.size() != 0) {
            result = raws;
        }

        return result;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList result = null;
        if (nmeaFile!=null && nmeaFile.exists())
        {
            boolean isNmea = isNmeaFile(nmeaFile);
            // Once a log passes the check, gpsData is cleared. If it then holds no RMC lines, the
            // list stays empty and null is returned.
            if (isNmea) {
                gpsData.clear();
                ArrayList rawData = readRmcLines(nmeaFile);
                if (rawData!=null) {
                    parseSentences(rawData);
                }
            }

            if (gpsData.size() != 0)
                result = gpsData;
        }

        return result;
    }
}
