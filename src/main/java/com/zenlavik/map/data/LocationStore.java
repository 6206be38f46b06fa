/*
 * Stores GPS fixes in a SQLite table and reads them back as TrackPoint lists. insertPoint writes
 * one row per fix, with coordinates rounded to six decimals. queryPoints returns the rows in a
 * time range and can pad them to one point per second, with zero-coordinate points at both ends.
 * queryPointsForFile finds rows by media file name or by time range and always resamples them to
 * one entry per second over the range. Timestamps are milliseconds, and both list queries read
 * columns by position, relying on the order set in onCreate.
 */
package com.zenlavik.map.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlavik.map.geo.CoordinateConverter;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LocationStore extends SQLiteOpenHelper {
    /**
     * Shared helper returned by getInstance, created on the first call with that call's context.
     */
    private static LocationStore instance;
    /**
     * Serializes the insert calls made through insertPoint.
     */
    private static final Object lock = new Object();
    /**
     * In queryPointsForFile the first point may start at most this many seconds after startTime;
     * otherwise the query returns null.
     */
    private final int maxGapSeconds = 60;

    private LocationStore(Context context) {
        super(context, "LinkinEyes.db", null, 1);
    }

    public static LocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocationStore(context);
        }

        return instance;
    }

    /**
     * Returns MIN(timestamp) over all rows, or 0 when the cursor is null.
     */
    public long getEarliestTimestamp() {
        SQLiteDatabase db = getReadableDatabase();

        String queryEarliestTime = "SELECT MIN(timestamp) FROM GPS_DATA";

        Cursor cursor = db.rawQuery(queryEarliestTime, null);
        long earliestTime = 0;
        if (cursor != null) {
            cursor.moveToFirst();

            earliestTime = cursor.getLong(0);

            cursor.close();
        }
        return earliestTime;
    }

    public long insertPoint(double longitude, double latitude, float bearing, float speed, long timestamp, String filename) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        BigDecimal bLon = new BigDecimal(longitude);
        // BigDecimal rounds half up at six decimals, e.g. 121.4737004 is stored as 121.4737;
        // bearing, speed and timestamp are stored as given.
        contentValues.put("longitude", bLon.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());

        BigDecimal bLat = new BigDecimal(latitude);
        contentValues.put("latitude", bLat.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
        contentValues.put("bearing", bearing);
        contentValues.put("speed", speed);
        contentValues.put("timestamp", timestamp);
        contentValues.put("filename", filename);

        long id = 0;
        synchronized (lock) {
            // insert returns the new row id, or -1 when the insert fails, and that value is passed
            // back unchanged.
            id = db.insert("GPS_DATA", null, contentValues);
        }
        return id;
    }

    public ArrayList<TrackPoint> queryPoints(long startTime, long endTime, boolean fill) {
        SQLiteDatabase db = getReadableDatabase();

        // The range is half-open, so a point exactly at endTime is excluded.
        String queryTrackPoints = "SELECT * FROM GPS_DATA WHERE timestamp >= " + startTime +
                " AND timestamp < " + endTime + ";";

        ArrayList<TrackPoint> queriedPoints = new ArrayList<>();

        Cursor cursor = db.rawQuery(queryTrackPoints, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Columns by position: 0 id, 1 longitude, 2 latitude, 3 bearing, 4 speed, 5
                    // timestamp, 6 filename, reordered to match the TrackPoint constructor.
                    TrackPoint trackPoint = new TrackPoint(
                            cursor.getLong(0),
                            cursor.getDouble(1),
                            cursor.getDouble(2),
                            cursor.getLong(5),
                            cursor.getFloat(3),
                            cursor.getFloat(4),
                            cursor.getString(6));
                    queriedPoints.add(trackPoint);
                }

                // Without fill, or with no rows, the rows are returned as read. head and tail are
                // the first and last rows as returned, and the padding below expects them in
                // rising time order.
                if (fill && queriedPoints.size() > 0) {
                    long head = queriedPoints.get(0).getTime();
                    long tail = queriedPoints.get(queriedPoints.size() - 1).getTime();

                    ArrayList<TrackPoint> trackPoints = new ArrayList<>();

                    if (queriedPoints.size() > 0) {
                        // Leading padding adds one zero point per whole second before head, e.g.
                        // startTime 10000 and head 13500 give points at 10000, 11000 and 12000.
                        for (int i = 0; i < (head - startTime) / 1000; i++) {
                            TrackPoint trackPoint = new TrackPoint(0, 0, 0, i * 1000 + startTime, 0f, 0f, "");
                            trackPoints.add(trackPoint);
                        }

                        for (int j = 0; j < queriedPoints.size() - 1; j++) {
                            TrackPoint currentPoint = queriedPoints.get(j);
                            TrackPoint nextPoint = queriedPoints.get(j + 1);

                            long pointId = currentPoint.getPointId();
                            double longitude = currentPoint.getLongitude();
                            double latitude = currentPoint.getLatitude();
                            float bearing = currentPoint.getBearing();
                            float speed = currentPoint.getSpeed();
                            String filename = currentPoint.getFilename();
                            trackPoints.add(currentPoint);

                            // Whole seconds between neighbours, truncated: points 3500 ms apart
                            // give 3, so copies are added at +1000 and +2000 ms, keeping the
                            // current point's id, position, bearing and file name.
                            int interval = (int) ((nextPoint.getTime() - currentPoint.getTime()) / 1000);

                            // one point per second; long gaps are filled with zero speed
                            for (int i = 1; i < interval; i++) {
                                long time = currentPoint.getTime() + i * 1000;
                                TrackPoint fillingPoint;
                                // Gaps over 120 seconds get zero speed in every copy; shorter gaps
                                // repeat the current speed.
                                if(interval > 120)
                                    fillingPoint = new TrackPoint(pointId, longitude, latitude, time, bearing, 0f, filename);
                                else
                                    fillingPoint = new TrackPoint(pointId, longitude, latitude, time, bearing, speed, filename);
                                trackPoints.add(fillingPoint);
                            }
                        }

                        trackPoints.add(queriedPoints.get(queriedPoints.size() - 1));

                        // Trailing padding adds one zero-coordinate point per whole second after
                        // tail toward endTime.
                        for (int k = 1; k < (endTime - tail) / 1000; k++) {
                            // Example: tail 20000 and endTime 25000 give k from 1 to 4, adding
                            // points at 21000, 22000, 23000 and 24000.
                            TrackPoint trackPoint = new TrackPoint(0, 0, 0, k * 1000 + tail, 0f, 0f, "");
                            trackPoints.add(trackPoint);
                        }

                        queriedPoints = trackPoints;

                    }
                }
            }

            cursor.close();
        }

        return queriedPoints;
    }

    public ArrayList<TrackPoint> queryPointsForFile(String url ,long startTime, long endTime, boolean fill) {

        // Number of one-second slots, counting both ends: startTime 0 and endTime 5000 give 6.
        int timeInterval = (int)((endTime - startTime) / 1000) + 1;
        SQLiteDatabase db = getReadableDatabase();
        String search_filename = "";
        // Uses the name after the last '/', or the whole url when it has no slash.
        int idx = url.lastIndexOf("/");
        if(idx >= 0)
            search_filename = url.substring(idx + 1);
        else
            search_filename = url;

        String queryByFile = "SELECT * FROM GPS_DATA where filename = ?;";
        String queryByTime = "SELECT * FROM GPS_DATA WHERE timestamp >= " + startTime + " AND timestamp < " + endTime + ";";

        Cursor cursor = null;
        ArrayList<TrackPoint> queriedPoints = new ArrayList<>();


        try {
            // url must have at least seven characters, or substring throws. File urls search by
            // file name first and fall back to the time range when no row carries that name; other
            // urls use the time range directly.
            if(url.substring(0, 7).equals("file://"))
            {
                cursor = db.rawQuery(queryByFile, new String[]{search_filename});

                if(cursor != null)
                {
                    if (cursor.getCount() == 0)
                        cursor = db.rawQuery(queryByTime, null);
                }
            }

            else
                cursor = db.rawQuery(queryByTime, null);

            double[] gcj02Coords = new double[2];


            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Seconds from startTime to the first row: a first point 45000 ms after
                    // startTime gives 45 and is kept, while 75000 ms gives 75 and the method
                    // returns null.
                    double startGap = (cursor.getDouble(5) - startTime) / 1000.0;
                    if (startGap < (double)maxGapSeconds) {
                        // With fill, coordinates pass through CoordinateConverter.wgs84ToGcj02,
                        // and its output is read with index 1 as longitude and index 0 as
                        // latitude. Without fill, the stored coordinates are used as they are.
                        if (fill) {
                            double lon = cursor.getDouble(1);
                            double lat = cursor.getDouble(2);
                            CoordinateConverter.wgs84ToGcj02(lat, lon, gcj02Coords);
                            TrackPoint trackPoint = new TrackPoint(
                                    cursor.getLong(0),
                                    gcj02Coords[1],
                                    gcj02Coords[0],
                                    cursor.getLong(5),
                                    cursor.getFloat(3),
                                    cursor.getFloat(4),
                                    cursor.getString(6));
                            queriedPoints.add(trackPoint);
                        } else {
                            TrackPoint trackPoint = new TrackPoint(
                                    cursor.getLong(0),
                                    cursor.getDouble(1),
                                    cursor.getDouble(2),
                                    cursor.getLong(5),
                                    cursor.getFloat(3),
                                    cursor.getFloat(4),
                                    cursor.getString(6));
                            queriedPoints.add(trackPoint);
                        }
                    } else
                        return null;

                    // Every remaining row is converted the same way as the first.
                    while (cursor.moveToNext()) {
                        if (fill) {
                            double lon = cursor.getDouble(1);
                            double lat = cursor.getDouble(2);
                            CoordinateConverter.wgs84ToGcj02(lat, lon, gcj02Coords);
                            TrackPoint trackPoint = new TrackPoint(
                                    cursor.getLong(0),
                                    gcj02Coords[1],
                                    gcj02Coords[0],
                                    cursor.getLong(5),
                                    cursor.getFloat(3),
                                    cursor.getFloat(4),
                                    cursor.getString(6));
                            queriedPoints.add(trackPoint);
                        } else {
                            TrackPoint trackPoint = new TrackPoint(
                                    cursor.getLong(0),
                                    cursor.getDouble(1),
                                    cursor.getDouble(2),
                                    cursor.getLong(5),
                                    cursor.getFloat(3),
                                    cursor.getFloat(4),
                                    cursor.getString(6));
                            queriedPoints.add(trackPoint);
                        }
                    }

                    ArrayList<TrackPoint> trackPoints = new ArrayList<>();

                    // one entry per second, repeating the latest known point
                    if (queriedPoints.size() > 0) {
                        TrackPoint currentPoint = null;
                        for (TrackPoint trackPoint : queriedPoints) {
                            // Copies needed to bring the list up to this point's whole-second
                            // offset plus one. With startTime 0 and points at 0, 2500 and 3000 ms
                            // the counts are 0+1-0 = 1, 2+1-1 = 2 and 3+1-3 = 1, giving p0, p1,
                            // p1, p2. A point in an already filled second gives zero or less and
                            // adds nothing, but it still becomes currentPoint.
                            int interval = (int) ((trackPoint.getTime() - startTime) / 1000) + 1 - trackPoints.size();
                            for (int i = 0; i < interval; i++)
                                trackPoints.add(trackPoint);
                            currentPoint = trackPoint;
                        }
                        // Pads the end with the last point up to timeInterval. Continuing the
                        // example with endTime 5000, 6 - 4 = 2 more copies of p2 are added. If the
                        // list is already longer, nothing is added.
                        int remaining = timeInterval - trackPoints.size();
                        for (int j = 0; j < remaining; j++)
                            trackPoints.add(currentPoint);
                    }
                    queriedPoints = trackPoints;
                } else
                    return null;
            } else
                return null;
        }
        finally {
            // Closes the cursor held last, also on the paths that return null.
            if (cursor != null)
                cursor.close();
        }

        return queriedPoints;
    }



    @Override
    public void onCreate(SQLiteDatabase database) {
        // This column order fixes the positions the queries read. SQLite does not enforce VARCHAR
        // lengths.
        String createGPSTable = "CREATE TABLE IF NOT EXISTS GPS_DATA("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " longitude DOUBLE,"
                + " latitude DOUBLE,"
                + "bearing FLOAT,"
                + "speed FLOAT,"
                + "timestamp INTEGER,"
                + "filename VARCHAR(20));";
        database.execSQL(createGPSTable);

        String videoDataTable = "CREATE TABLE IF NOT EXISTS VIDEO_DATA("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " filename VARCHAR(40),"
                + " filetype INTEGER,"
                + " timestamp INTEGER,"
                + " gps_data_id INTEGER,"
                + " FOREIGN KEY(gps_data_id) REFERENCES VIDEO_DATA(id));";
        database.execSQL(videoDataTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only GPS_DATA is dropped, so every stored point is lost; VIDEO_DATA is kept because
        // onCreate uses IF NOT EXISTS.
        String deleteTable = "DROP TABLE GPS_DATA";
        database.execSQL(deleteTable);
        onCreate(database);
    }
}
