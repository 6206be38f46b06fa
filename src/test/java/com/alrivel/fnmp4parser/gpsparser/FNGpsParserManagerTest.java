package com.alrivel.fnmp4parser.gpsparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManager.FNGpsParserType;
import com.alrivel.fnmp4parser.model.GpsParserData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;

/**
 * Each test writes a small file laid out as one camera format and reads it back through the
 * manager's automatic detection (surefire runs with user.timezone=UTC).
 */
@RunWith(RobolectricTestRunner.class)
public class FNGpsParserManagerTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private final FNGpsParserManager manager = new FNGpsParserManager();

    private static final String DOD_TIME = "2024-03-05T10:20:30Z";

    private static final String AMBA_FIX = "\0P$GPRMC,123519,A,4807.038,N,01131.000,E,36.0,084.4,230394,003.1,W*5B";

    @Test
    public void nmeaFileGivesRmcFixesAndDropsBadChecksums() throws Exception {
        File video = new File(dir.getRoot(), "clip.MP4");
        File nmea = nmea();
        ArrayList points = manager.getGpsData(video, nmea);

        // The third RMC line differs from the second only in its time, so its checksum is wrong;
        // the no-fix and the broken sentence give no point either.
        assertEquals(2, points.size());
        assertPoint(points.get(0), 11.516667, 48.1173, 10.0008f, "1994-03-23T12:35:19Z");
        assertPoint(points.get(1), -11.518333, -48.118333, 20.0016f, "1994-03-23T12:35:20Z");
        assertEquals(video.getAbsolutePath(), ((GpsParserData) points.get(1)).getFileName());
        assertEquals(nmea.getAbsolutePath(), ((GpsParserData) points.get(1)).getGpsFileName());
    }

    @Test
    public void ambaTextTrackGivesPoints() throws Exception {
        ArrayList points = manager.getGpsData(amba(AMBA_FIX));
        assertEquals(1, points.size());
        assertPoint(points.get(0), 11.516667, 48.1173, 10f, "1994-03-23T12:35:19Z");
        assertNull(((GpsParserData) points.get(0)).getGpsFileName());
        // a record taken while the receiver has no fix yet: empty position and speed read as 0
        assertPoint(manager.getGpsData(amba("\0P$GPRMC,123519,V,,,,,,,230394,,N*53")).get(0), 0, 0, 0, "1994-03-23T12:35:19Z");
    }

    @Test
    public void dod96650BlockEndingInDollarSignStillGivesItsPoint() throws Exception {
        File file = mp4("dod96650.MP4", box("moov", trak("vide", 8192, 16), trak("soun", 4096, 16)), 80000,
                4096 + 65540, cat("freeGPS ".getBytes(), dodRecord(), new byte[340], "$".getBytes()));
        assertPoint(manager.getGpsData(file).get(0), 121.5, 25.1234567, 10f, DOD_TIME);
    }

    @Test
    public void dod96660GpsBoxGivesPoints() throws Exception {
        byte[] moov = box("moov", box("gps ", new byte[8], ints(4096, 32)));
        File file = mp4("dod96660.MP4", moov, 8192, 4096, cat("freeGPS ".getBytes(), dodRecord()));
        assertPoint(manager.getGpsData(file).get(0), 121.5, 25.1234567, 10f, DOD_TIME);
    }

    @Test
    public void novatek96650RecordsAfterAudioGivePoints() throws Exception {
        File file = mp4("nt96650.MP4", box("moov", trak("vide", 8192, 16), trak("soun", 4096, 16)), 80000,
                4096 + 65540, novatekRecord(44));
        assertPoint(manager.getGpsData(file).get(0), 121.508333, 25.0375, 10f, DOD_TIME);
    }

    @Test
    public void novatek96660GpsBoxGivesPoints() throws Exception {
        byte[] moov = box("moov", box("gps ", new byte[8], ints(4096, 92)));
        File file = mp4("nt96660.MP4", moov, 8192, 4096, novatekRecord(48));
        assertPoint(manager.getGpsData(file).get(0), 121.508333, 25.0375, 10f, DOD_TIME);
    }

    @Test
    public void autoDetectionTriesFormatsInOrder() throws Exception {
        File video = amba(AMBA_FIX);
        // An NMEA file beside the video wins over the video's own track.
        GpsParserData first = (GpsParserData) manager.getGpsData(video, nmea()).get(0);
        assertEquals(10.0008f, first.getSpeed(), 1e-4f);
        // A DOD 96650 file also passes the Novatek 96650 check, which reads it wrongly; DOD comes first.
        File dod = dod96650();
        GpsParserData wrong = (GpsParserData) manager.getGpsData(FNGpsParserType.TYPE_NOVATEK_96650, dod).get(0);
        assertEquals(0, wrong.getLongitude(), 0);
        assertPoint(manager.getGpsData(dod).get(0), 121.5, 25.1234567, 10f, DOD_TIME);
    }

    private File nmea() throws Exception {
        File file = new File(dir.getRoot(), "clip.NMEA");
        Files.write(file.toPath(), ("$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*69\n"
                + "$GPRMC,123519.00,A,4807.038,N,01131.000,E,019.44,084.4,230394,003.1,W*78\n"
                + "$GPRMC,123520.00,A,4807.100,S,01131.100,W,038.88,084.4,230394,,*0E\n"
                + "$GPRMC,123521.00,A,4807.100,S,01131.100,W,038.88,084.4,230394,,*0E\n"
                + "$GPRMC,123522.00,V,4807.100,S,01131.100,W,038.88,084.4,230394,,*1B\n"
                + "$GPRMC,123523.00,A,48x7.1,S*2F\n").getBytes());
        return file;
    }

    /** A text track whose sample starts with the 2-byte length 0x0050 ("\0P") and an RMC sentence. */
    private File amba(String text) throws Exception {
        byte[] sample = text.getBytes();
        return mp4("amba.MP4", box("moov", trak("soun", 2048, 16), trak("text", 4096, sample.length)), 8192, 4096, sample);
    }

    /** An audio chunk at 4096 and a later video chunk; the GPS block lies 65540 bytes past the audio chunk. */
    private File dod96650() throws Exception {
        return mp4("dod96650.MP4", box("moov", trak("vide", 8192, 16), trak("soun", 4096, 16)), 80000,
                4096 + 65540, cat("freeGPS ".getBytes(), dodRecord()));
    }

    /** "$S", big-endian: speed 1000 cm/s, altitude 12345 cm, 2024-3-5 10:20, 305 tenths of a second, lat, lon x 1e7. */
    private static byte[] dodRecord() {
        return ByteBuffer.allocate(24).put("$S".getBytes()).putShort((short) 1000).putShort((short) 12345)
                .putShort((short) 2024).put(new byte[] {3, 5, 10, 20}).putShort((short) 305).put((byte) 0)
                .putInt(251234567).putInt(1215000000).array();
    }

    /**
     * "freeGPS " ends 4 bytes into the block (after the box size in the 96660 layout) and the
     * little-endian payload starts at payloadAt: h, m, s, year - 2000, month, day, a spare int,
     * then lat ddmm.mm, lon dddmm.mm, km/h and metres as floats.
     */
    private static byte[] novatekRecord(int payloadAt) {
        ByteBuffer b = ByteBuffer.allocate(payloadAt + 44).order(ByteOrder.LITTLE_ENDIAN);
        b.position(payloadAt - 44).put("freeGPS ".getBytes()).position(payloadAt);
        for (int v : new int[] {10, 20, 30, 24, 3, 5, 0}) {
            b.putInt(v);
        }
        return b.putFloat(2502.25f).putFloat(12130.5f).putFloat(36).putFloat(55.5f).array();
    }

    /** moov/trak/mdia/{hdlr, minf/stbl/{stsz, stco}}: one chunk holding one sample. */
    private static byte[] trak(String handler, int offset, int size) throws Exception {
        return box("trak", box("mdia", box("hdlr", ints(0, 0), handler.getBytes(), new byte[13]),
                box("minf", box("stbl", box("stsz", ints(0, 0, 1, size)), box("stco", ints(0, 1, offset))))));
    }

    /** The moov at 0, then one mdat to the end of the file, with each block written at its offset. */
    private File mp4(String name, byte[] moov, int length, int at, byte[] block) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(length).put(moov).putInt(length - moov.length).put("mdat".getBytes());
        ((ByteBuffer) b.position(at)).put(block);
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static byte[] box(String type, byte[]... parts) throws Exception {
        byte[] body = cat(parts);
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes()).put(body).array();
    }

    private static byte[] cat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static void assertPoint(Object point, double lon, double lat, float speed, String utc) {
        GpsParserData p = (GpsParserData) point;
        assertEquals(lon, p.getLongitude(), 1e-6);
        assertEquals(lat, p.getLatitude(), 1e-6);
        assertEquals(speed, p.getSpeed(), 1e-4f);
        assertEquals(Instant.parse(utc).toEpochMilli(), p.getTime());
    }
}
