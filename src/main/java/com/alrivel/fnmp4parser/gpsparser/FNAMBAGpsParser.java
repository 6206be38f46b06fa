/*
 * Pulls GPS points from a video's text samples. FNMP4Parser.getText returns groups of byte
 * records. The first group whose first record contains a GPRMC sentence is chosen, and each of its
 * records is split into comma fields. Each record becomes a GpsParserData with longitude,
 * latitude, speed, timestamp and the file path, and altitude is set to -1. The result is null when
 * the file is missing or nothing is found.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class FNAMBAGpsParser extends FNGpsParser {

    private FNMP4Parser parser = new FNMP4Parser();
    private File file;

    public FNAMBAGpsParser(File file) {
        this.file = file;
    }

    /**
     * Only each group's first record is checked, but the whole group is returned, and every record
     * in it is then parsed with the same comma layout.
     */
    private ArrayList findGpsPacket(ArrayList g) {
        for (int i = 0; i < g.size(); i++) {
            if (0 < ((ArrayList) g.get(i)).size()) {
                byte[] recordBytes = (byte[]) ((ArrayList) g.get(i)).get(0);
                String textOfRecord = new String(recordBytes, 0, recordBytes.length);
                if (textOfRecord.contains("P$GPRMC")) {
                    return (ArrayList) g.get(i);
                }
            }
        }
        return null;
    }

    private ArrayList parseRecords(ArrayList record) {
        ArrayList<GpsParserData> gpsParserData = new ArrayList<>();
        for (int i = 0; i < record.size(); i++) {
            // Fields are split on commas: 1 time, 3 latitude, 5 longitude, 7 speed, 9 date; a
            // record without a fix leaves the position and speed fields empty, which read as 0.
            String[] textData = new String((byte[]) record.get(i), 0, ((byte[]) record.get(i)).length).split(",");
            // Longitude uses three degree digits and latitude uses two: "12130.5000" splits into
            // 121 degrees and 30.5 minutes.
            double longitudeDegree = !textData[5].equals("") ? Double.parseDouble(textData[5].substring(0, 3)) : 0;
            double longitudeMinute = !textData[5].equals("") ? Double.parseDouble(textData[5].substring(3, textData[5].length())) : 0;
            double latitudeDegree = !textData[3].equals("") ? Double.parseDouble(textData[3].substring(0, 2)) : 0;
            double latitudeMinute = !textData[3].equals("") ? Double.parseDouble(textData[3].substring(2, textData[3].length())) : 0;
            double longitude = CoordinatesUtils.SexagesimalConversionToLonlat(longitudeDegree, longitudeMinute, 0);
            double latitude = CoordinatesUtils.SexagesimalConversionToLonlat(latitudeDegree, latitudeMinute, 0);
            // The date field and the time field are converted separately and joined with a space
            // before the conversion to a Unix timestamp.
            long timestamp = TimeUtils.conversionTimeToUnix(TimeUtils.utcToDate(textData[9]) + " " + TimeUtils.utcToTime(textData[1]));
            float speed = SpeedUtils.conversionSpeedkmhToms(!textData[7].equals("") ? Float.parseFloat(textData[7]) : 0);
            gpsParserData.add(new GpsParserData(longitude, latitude, -1, speed, timestamp, file.getAbsolutePath()));
        }
        // Returns null rather than an empty list, matching the other parsers' meaning of null as
        // no data.
        return gpsParserData.size() == 0 ? null : gpsParserData;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList g = null;
        if (file != null && file.exists()) {
            // The data source must be set before getText, and the same parser instance is reused
            // on every call.
            parser.setDataSource(file);
            ArrayList text = parser.getText();
            if (text != null && text.size() != 0) {
                ArrayList packet = findGpsPacket(text);
                if (packet != null) {
                    g = parseRecords(packet);
                }
            }
        }
        return g;
    }
}
