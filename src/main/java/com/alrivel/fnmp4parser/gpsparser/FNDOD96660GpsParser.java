/*
 * Reads GPS points from the "/moov/gps " box of a video. Each box record containing "freeGPS" is
 * scanned byte by byte for "$S" markers. The 24 bytes after each marker are read as big-endian
 * fields and become a GpsParserData with position, altitude, speed, timestamp and the file path.
 * The result is null when the file or the box is missing, or when no marker is found.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class FNDOD96660GpsParser extends FNGpsParser {

    private FNMP4Parser parser = new FNMP4Parser();

    private File file;

    public FNDOD96660GpsParser(File file) {
        this.file = file;
    }

    private ArrayList parseRecords(ArrayList record) {
        ArrayList<GpsParserData> gpsParserData = new ArrayList<>();
        for (int i = 0; i < record.size(); i++) {
            String text = new String((byte[]) record.get(i), 0, ((byte[]) record.get(i)).length);
            if ((text.contains("freeGPS"))) {
                // Ends one byte short so the look-ahead at j + 1 never runs past the array.
                for (int j = 0; j < ((byte[]) record.get(i)).length - 1; j++) {
                    String symbols = new String((byte[]) record.get(i), j, 1);
                    if (symbols.equals("$")) {
                        symbols = new String((byte[]) record.get(i), j + 1, 1);
                        if (symbols.equals("S")) {
                            // Zero-padded if the record ends within 24 bytes. Offsets from "$": 2
                            // speed, 4 altitude, 6 year, 8 month, 9 day, 10 hour, 11 minute, 12
                            // tenths of seconds, 15 latitude, 19 longitude.
                            byte recordBytes[] = Arrays.copyOfRange((byte[]) record.get(i), j, j + 24);
                            // Scaled by 10^-7, so a raw 225431000 becomes 22.5431 degrees.
                            double longitude = (double) ByteUtils.bytesToInt(recordBytes, 19, 4, ByteOrder.BIG_ENDIAN) / 10000000.0;
                            double latitude = (double) ByteUtils.bytesToInt(recordBytes, 15, 4, ByteOrder.BIG_ENDIAN) / 10000000.0;
                            // Altitude is in hundredths, so a raw 830 becomes 8.3.
                            float altitude = (float) ByteUtils.bytesToInt(recordBytes, 4, 2, ByteOrder.BIG_ENDIAN) / 100;
                            float speed = SpeedUtils.conversionSpeedcmsToms((float) ByteUtils.bytesToInt(recordBytes, 2, 2, ByteOrder.BIG_ENDIAN));
                            // Fields are joined without leading zeros. The tenths-of-seconds field
                            // is divided with integer division, so 599 gives 59.
                            long timestamp = TimeUtils.conversionTimeToUnix(ByteUtils.bytesToInt(recordBytes, 6, 2, ByteOrder.BIG_ENDIAN) + "-"
                                    + ByteUtils.bytesToInt(recordBytes, 8, 1, ByteOrder.BIG_ENDIAN) + "-"
                                    + ByteUtils.bytesToInt(recordBytes, 9, 1, ByteOrder.BIG_ENDIAN) + " "
                                    + ByteUtils.bytesToInt(recordBytes, 10, 1, ByteOrder.BIG_ENDIAN) + ":"
                                    + ByteUtils.bytesToInt(recordBytes, 11, 1, ByteOrder.BIG_ENDIAN) + ":"
                                    + ByteUtils.bytesToInt(recordBytes, 12, 2, ByteOrder.BIG_ENDIAN) / 10);
                            gpsParserData.add(new GpsParserData(longitude, latitude, altitude, speed, timestamp, file.getAbsolutePath()));
                        }
                    }
                }
            }
        }
        return gpsParserData.size() == 0 ? null : gpsParserData;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList g = null;

        if (file != null && file.exists()) {
            parser.setDataSource(file);
            // MP4 box names are four characters, so the trailing space in "gps " is part of the
            // path.
            ArrayList box = parser.getBox("/moov/gps ", 16);
            if (box != null && box.size() != 0) {
                g = parseRecords(box);
            }
        }
        return g;
    }
}
