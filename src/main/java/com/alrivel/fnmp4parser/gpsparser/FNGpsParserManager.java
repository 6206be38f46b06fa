/*
 * Picks a GPS parser by format type and returns its list of points. With an explicit type, only
 * that parser runs. Without one, every type is tried in enum order and the first non-null list
 * wins, so the enum order sets the priority. The file f is opened again by each parser that is
 * tried.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

public class FNGpsParserManager {

    public enum FNGpsParserType {
        TYPE_NMEA,

        TYPE_AMBA,

        TYPE_DOD_96650,
        TYPE_DOD_96660,

        TYPE_NOVATEK_96650,
        TYPE_NOVATEK_96660
    }

    private FNGpsParser createParser(FNGpsParserType type, File f, File g) {
        if (type == FNGpsParserType.TYPE_NMEA) {
            return new FNNMEAGpsParser(f, g);
        } else if (type == FNGpsParserType.TYPE_AMBA) {
            return new FNAMBAGpsParser(f);
        } else if (type == FNGpsParserType.TYPE_DOD_96650) {
            return new FNDOD96650GpsParser(f);
        } else if (type == FNGpsParserType.TYPE_DOD_96660) {
            return new FNDOD96660GpsParser(f);
        } else if (type == FNGpsParserType.TYPE_NOVATEK_96650) {
            return new FNNOVATEK96650GpsParser(f);
        } else if (type == FNGpsParserType.TYPE_NOVATEK_96660) {
            return new FNNOVATEK96660GpsParser(f);
        }
        // Not reached for any current enum value; a new constant without a branch here makes
        // getGpsData return null.
        return null;
    }

    public ArrayList getGpsData(FNGpsParserType type, File f) {
        return getGpsData(type, f, null);
    }

    public ArrayList getGpsData(FNGpsParserType type, File f, File g) {
        ArrayList gpsData = null;

        // NMEA skips the existence check on f, since its parser also gets g; every other type
        // needs f to exist.
        if (type == FNGpsParserType.TYPE_NMEA || (f != null && f.exists())) {
            FNGpsParser fnGpsParser = null;
            if ((fnGpsParser = createParser(type, f, g)) != null) {
                gpsData = fnGpsParser.getGpsData();
            }
        }
        return gpsData;
    }

    public ArrayList getGpsData(File f) {
        return getGpsData(f, null);
    }

    public ArrayList getGpsData(File f, File g) {
        // TYPE_NMEA is tried first, then AMBA, then the DOD and NOVATEK variants.
        for (int i = 0; i < FNGpsParserType.values().length; i++) {
            ArrayList v = getGpsData(FNGpsParserType.values()[i], f, g);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
