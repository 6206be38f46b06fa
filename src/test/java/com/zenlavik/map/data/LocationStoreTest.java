/*
 * Checks LocationStore's queries over points added with insertPoint: plain time ranges, filled
 * ranges with one entry a second, and per-file queries, with an optional datum shift. freshStore
 * clears the singleton's static field by reflection, so each test builds its own store on its own
 * Robolectric application.
 */
package com.zenlavik.map.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationStoreTest {
    private LocationStore store;

    /** The store is a process-wide singleton; each test gets one on its own application. */
    static LocationStore freshStore() throws Exception {
        // Field.set ignores its first argument for a static field. Renaming this field in
        // LocationStore makes every test here throw NoSuchFieldException.
        Field instance = LocationStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LocationStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        store = freshStore();
    }

    @Test
    public void queryPointsReturnsEveryPointOfTheRange() {
        store.insertPoint(121.5, 25.0, 0f, 1f, 10_000L, "A.MP4");
        store.insertPoint(121.6, 25.1, 0f, 2f, 11_000L, "A.MP4");
        store.insertPoint(121.7, 25.2, 0f, 3f, 14_000L, "A.MP4");
        store.insertPoint(121.8, 25.3, 0f, 4f, 20_000L, "B.MP4");

        // The point at exactly 20,000 ms is left out and the one at 10,000 ms is kept, so the
        // start bound is inclusive and the end bound exclusive.
        ArrayList<TrackPoint> points = store.queryPoints(10_000L, 20_000L, false);
        assertEquals(3, points.size());
        assertEquals(10_000L, points.get(0).getTime());
        assertEquals(121.5, points.get(0).getLongitude(), 0);
        assertEquals(10_000L, store.getEarliestTimestamp());

        // filled: one point a second from the range's start to its end, gaps repeat the last fix
        ArrayList<TrackPoint> filled = store.queryPoints(8_000L, 16_000L, true);
        // Trace: eight entries, 8 to 15 s. At 8 and 9 s no fix has come yet, so they have
        // longitude 0; 10 and 11 s are fixes; 12 and 13 s repeat the 11 s fix (speed 2, longitude
        // 121.6).
        assertEquals(8, filled.size());
        assertEquals(0.0, filled.get(0).getLongitude(), 0);
        assertEquals(2f, filled.get(4).getSpeed(), 0);
        assertEquals(13_000L, filled.get(5).getTime());
        assertEquals(121.6, filled.get(5).getLongitude(), 0);
    }

    @Test
    public void aFilledQueryKeepsItsLastPoint() {
        store.insertPoint(121.5, 25.0, 0f, 1f, 10_000L, "A.MP4");

        // a single fix: it stays, and only the second after it is padded
        ArrayList<TrackPoint> filled = store.queryPoints(10_000L, 12_000L, true);
        // Unlike a gap between two fixes, the second after the only fix is zero-filled rather than
        // a repeat. The end second (12 s) gets no entry.
        assertEquals(2, filled.size());
        assertEquals(121.5, filled.get(0).getLongitude(), 0);
        assertEquals(11_000L, filled.get(1).getTime());
        assertEquals(0.0, filled.get(1).getLongitude(), 0);
    }

    @Test
    public void queryPointsForFileGivesOneEntryASecond() {
        store.insertPoint(121.5, 25.0, 0f, 1f, 100_000L, "A.MP4");
        store.insertPoint(121.6, 25.1, 0f, 2f, 102_500L, "A.MP4");
        store.insertPoint(121.7, 25.2, 0f, 3f, 300_000L, "B.MP4");

        // a file:// URL finds the points by file name, whatever their time
        ArrayList<TrackPoint> track = store.queryPointsForFile("file:///sdcard/DCIM/A.MP4", 100_000L, 104_000L, false);
        // Five entries for 100 to 104 s, so here both ends count. The 101 s entry already holds
        // the point stamped 102.5 s.
        assertEquals(5, track.size());
        assertEquals(121.5, track.get(0).getLongitude(), 0);
        assertEquals(121.6, track.get(1).getLongitude(), 0);
        assertEquals(121.6, track.get(4).getLongitude(), 0);

        // another URL goes by time; shifting moves a point in China onto GCJ-02
        track = store.queryPointsForFile("http://192.168.1.254/DCIM/C.MP4", 300_000L, 302_000L, true);
        assertEquals(3, track.size());
        assertEquals(121.7 + 0.0045, track.get(2).getLongitude(), 0.002);

        // null when the first point is a minute or more after the start, or there is none
        assertNull(store.queryPointsForFile("http://192.168.1.254/DCIM/C.MP4", 200_000L, 303_000L, false));
        assertNull(store.queryPointsForFile("file:///sdcard/DCIM/D.MP4", 200_000L, 203_000L, false));
    }
}
