/*
 * Extracts GPS fixes from the video's moov/gps box. getGpsData asks the shared FNMP4Parser for the
 * boxes at that path. parseGpsBoxes decodes each box containing the freeGPS tag into a
 * GpsParserData, using the same little-endian field offsets as the 96650 parser but with the
 * payload starting 48 bytes in. The result is null when the file is missing, no box is found, or
 * none of them carries the tag.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class FNNOVATEK96660GpsParser extends FNGpsParser {
    private FNMP4Parser mp4Parser = new FNMP4Parser();
    private File videoFile;
    
    public FNNOVATEK96660GpsParser(File videoFile) {
        this.videoFile = videoFile;
    }
    
    private ArrayList parseGpsBoxes(ArrayList gpsBoxes) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < gpsBoxes.size(); i++) {
            // The bytes are decoded with the platform default charset only to look for the ASCII
            // tag. Boxes without it are skipped.
            String str = new String((byte[])gpsBoxes.get(i), 0, ((byte[])gpsBoxes.get(i)).length);
            if (str.contains("freeGPS")) {
                String lerLon = null;
                String lerLat = null;
                double lon = 0;
                double lat = 0;
                float altitude = 0;
                float speed = 0;
                long time = 0;
                // The offsets below count from byte 48. The ints at 0 to 8 are the time of day and
                // those at 12 to 20 are the date. The floats at 28 and 32 are latitude and
                // longitude, 36 is speed and 40 is altitude.
                byte[] gpsData = Arrays.copyOfRange((byte[])gpsBoxes.get(i), 48, ((byte[])gpsBoxes.get(i)).length);
                lerLon = String.valueOf(ByteUtils.bytesToFloat(gpsData, 32, 4, ByteOrder.LITTLE_ENDIAN));
                lerLat = String.valueOf(ByteUtils.bytesToFloat(gpsData, 28, 4, ByteOrder.LITTLE_ENDIAN));

                // Each value is degrees times 100 plus minutes, so 12130.5 gives 121
                // degrees and 30.5 minutes.
                double lonDegrees = (int) (Double.parseDouble(lerLon) / 100);
                double lonMinuts = Double.parseDouble(lerLon) - lonDegrees * 100;
                double latDegrees = (int) (Double.parseDouble(lerLat) / 100);
                double latMinuts = Double.parseDouble(lerLat) - latDegrees * 100;

                lon = CoordinatesUtils.SexagesimalConversionToLonlat(lonDegrees, lonMinuts, 0);
                lat = CoordinatesUtils.SexagesimalConversionToLonlat(latDegrees, latMinuts, 0);

                altitude = ByteUtils.bytesToFloat(gpsData, 40, 4, ByteOrder.LITTLE_ENDIAN);
                speed = SpeedUtils.conversionSpeedkmhToms(ByteUtils.bytesToFloat(gpsData, 36, 4, ByteOrder.LITTLE_ENDIAN));

                // The year is stored as an offset from 2000, and the fields are joined without
                // zero padding before conversion.
                time = TimeUtils.conversionTimeToUnix(ByteUtils.bytesToInt(gpsData, 12, 4, ByteOrder.LITTLE_ENDIAN) + 2000 + "-" +
                        ByteUtils.bytesToInt(gpsData, 16, 4, ByteOrder.LITTLE_ENDIAN) + "-" + ByteUtils.bytesToInt(gpsData, 20, 4, ByteOrder.LITTLE_ENDIAN) + " " +
                        ByteUtils.bytesToInt(gpsData, 0, 4, ByteOrder.LITTLE_ENDIAN) + ":" + ByteUtils.bytesToInt(gpsData, 4, 4, ByteOrder.LITTLE_ENDIAN) + ":" +
                        ByteUtils.bytesToInt(gpsData, 8, 4, ByteOrder.LITTLE_ENDIAN));

                result.add(new GpsParserData(lon, lat, altitude, speed, time, videoFile.getAbsolutePath()));
            }
        }

        if(result.size() == 0)
            return null;
        else
            return result;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList result = null;
        if (videoFile!=null && videoFile.exists()) {
            mp4Parser.setDataSource(videoFile);
            // MP4 box types are four characters long, so the trailing space is part of the name
            // "gps ".
            ArrayList gpsBoxes = mp4Parser.getBox("/moov/gps ", 4*4);
            if (gpsBoxes!=null && gpsBoxes.size() != 0) {
                result = parseGpsBoxes(gpsBoxes);
            }
        }

        return result;
    }
}
