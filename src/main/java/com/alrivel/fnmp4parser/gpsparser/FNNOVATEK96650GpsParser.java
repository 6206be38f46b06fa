/*
 * Extracts GPS fixes stored as binary freeGPS records inside the video file itself. getGpsData
 * points the shared FNMP4Parser at the video and asks it for records tagged freeGPS.
 * parseFreeGpsRecords turns each record containing that tag into a GpsParserData by reading
 * little-endian ints and floats at fixed offsets. The result is null when the file is missing, no
 * records come back, or none of them contains the tag.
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

public class FNNOVATEK96650GpsParser extends FNGpsParser {
    private FNMP4Parser mp4Parser = new FNMP4Parser();
    private File videoFile;
    
    public FNNOVATEK96650GpsParser(File videoFile) {
        this.videoFile = videoFile;
    }
    
    private ArrayList parseFreeGpsRecords(ArrayList freeGpsRecords) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < freeGpsRecords.size(); i++) {
            // The bytes are decoded with the platform default charset only to search for the ASCII
            // tag. Records that lack the tag are skipped.
            String str = new String((byte[])freeGpsRecords.get(i), 0, ((byte[])freeGpsRecords.get(i)).length);
            if (str.contains("freeGPS")) {
                String lerLon = null;
                String lerLat = null;
                double lon = 0;
                double lat = 0;
                float altitude = 0;
                float speed = 0;
                long time = 0;
                // The offsets below count from byte 44 of the record. The ints at 0, 4 and 8 form
                // the time of day and those at 12, 16 and 20 form the date. The floats at 28 and
                // 32 are latitude and longitude, 36 is speed and 40 is altitude.
                byte[] gpsData = Arrays.copyOfRange((byte[])freeGpsRecords.get(i), 44, ((byte[])freeGpsRecords.get(i)).length);
                lerLon = String.valueOf(ByteUtils.bytesToFloat(gpsData, 32, 4, ByteOrder.LITTLE_ENDIAN));
                lerLat = String.valueOf(ByteUtils.bytesToFloat(gpsData, 28, 4, ByteOrder.LITTLE_ENDIAN));

                // Coordinates are floats in degrees-and-minutes form. Longitude 12130.5 prints as
                // "12130.5", which gives 121 degrees and 30.5 minutes. Latitude works the same way,
                // so 2502.25 gives 25 and 2.25: the value divided by 100 gives the degrees.
                double lonValue = Double.parseDouble(lerLon);
                double latValue = Double.parseDouble(lerLat);
                // The cast truncates toward zero, so -12130.5 gives -121 degrees and -30.5
                // minutes, and both parts keep the same sign.
                double lonDegrees = (long) (lonValue / 100);
                double lonMinuts = lonValue - lonDegrees * 100;
                double latDegrees = (long) (latValue / 100);
                double latMinuts = latValue - latDegrees * 100;

                // Seconds are passed as 0 because the fractional minutes already hold the rest of
                // the angle.
                lon = CoordinatesUtils.SexagesimalConversionToLonlat(lonDegrees, lonMinuts, 0);
                lat = CoordinatesUtils.SexagesimalConversionToLonlat(latDegrees, latMinuts, 0);

                altitude = ByteUtils.bytesToFloat(gpsData, 40, 4, ByteOrder.LITTLE_ENDIAN);
                speed = SpeedUtils.conversionSpeedkmhToms(ByteUtils.bytesToFloat(gpsData, 36, 4, ByteOrder.LITTLE_ENDIAN));

                // The stored year is an offset from 2000. The fields are joined without zero
                // padding, so hour 9 and minute 5 become "9:5", and that unpadded text is what
                // TimeUtils.conversionTimeToUnix receives.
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
        if (videoFile!=null && videoFile.exists())
        {
            // The parser instance is reused across calls, so its data source is reset each time
            // before reading.
            mp4Parser.setDataSource(videoFile);
            ArrayList freeGpsRecords = mp4Parser.getFromAudioEnd(1024 * 64 + 4, 88, "freeGPS");

            if (freeGpsRecords!=null && freeGpsRecords.size() != 0) {
                result = parseFreeGpsRecords(freeGpsRecords);
            }
        }

        return result;
    }
}
