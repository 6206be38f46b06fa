package com.zenlavik.map.geo;

/**
 * Shifts WGS84 coordinates onto GCJ02. Result arrays hold latitude at index 0 and longitude at
 * index 1.
 */
public class CoordinateConverter {

    /**
     * Convert WGS84 coordinates to GCJ02
     * @param wgLat World gelocation system Latitude
     * @param wgLng World gelocation system Longitude
     * @param gpsInfo GPSInfo[lat,lng]
     */
    public static void wgs84ToGcj02(double wgLat, double wgLng, double[] gpsInfo) {
        // Points outside the rectangle are copied through unchanged. gpsInfo must have at least
        // two slots.
        if (outOfChina(wgLng, wgLat)) {
            gpsInfo[0] = wgLat;
            gpsInfo[1] = wgLng;
        } else {
            double[] deltaInfo = new double[2];
            deltaTransform(wgLng, wgLat, deltaInfo);
            gpsInfo[0] = wgLat + deltaInfo[0];
            gpsInfo[1] = wgLng + deltaInfo[1];
        }
    }

    /**
     * Judge whether the coordinate is outside china
     *
     * @param lng World gelocation system Longitude
     * @param lat World gelocation system Latitude
     * @return true if the coordinate is outside china
     */
    private static boolean outOfChina(double lng, double lat) {
        // A plain longitude/latitude rectangle, so every point inside it is offset.
        if (lng < 72.004 || lng > 137.8347) {
            return true;
        } else if (lat < 0.8293 || lat > 55.8271) {
            return true;
        }
        return false;
    }

    /**
     * Compute the offset from WGS84 to GCJ02
     *
     * @param wgLng World gelocation system Longitude
     * @param wgLat World gelocation system Latitude
     * @param gpsInfo receives the offset [dLat,dLng]
     */
    private static void deltaTransform(double wgLng, double wgLat, double[] gpsInfo) {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;

        // Inputs are moved so that 105E, 35N becomes the origin. The two helpers return offsets in
        // meters.
        double dLat = transformLat(wgLng - 105.0, wgLat - 35.0);
        double dLng = transformLng(wgLng - 105.0, wgLat - 35.0);

        double radLat = wgLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        // magic is 1 - ee·sin²(lat). a(1-ee)/magic^1.5 and a/sqrt(magic) are the meridian and
        // prime-vertical radii that turn the meter offsets into degrees.
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);

        gpsInfo[0] = dLat;
        gpsInfo[1] = dLng;
    }

    /**
     * Both arguments are offsets from 105E, 35N, whatever their names say. The result is in
     * meters.
     */
    private static double transformLat(double wgLng, double wgLat) {
        double float1 = -100.0 + 2.0 * wgLng + 3.0 * wgLat + 0.2 * wgLat * wgLat + 0.1 * wgLng * wgLat + 0.2 * Math.sqrt(Math.abs(wgLng));
        float1 += (20.0 * Math.sin(6.0 * wgLng * Math.PI) + 20.0 * Math.sin(2.0 * wgLng * Math.PI)) * 2.0 / 3.0;
        float1 += (20.0 * Math.sin(wgLat * Math.PI) + 40.0 * Math.sin(wgLat / 3.0 * Math.PI)) * 2.0 / 3.0;
        float1 += (160.0 * Math.sin(wgLat / 12.0 * Math.PI) + 320 * Math.sin(wgLat * Math.PI / 30.0)) * 2.0 / 3.0;
        return float1;
    }

    private static double transformLng(double wgLng, double wgLat) {
        double float1 = 300.0 + wgLng + 2.0 * wgLat + 0.1 * wgLng * wgLng + 0.1 * wgLng * wgLat + 0.1 * Math.sqrt(Math.abs(wgLng));
        float1 += (20.0 * Math.sin(6.0 * wgLng * Math.PI) + 20.0 * Math.sin(2.0 * wgLng * Math.PI)) * 2.0 / 3.0;
        float1 += (20.0 * Math.sin(wgLng * Math.PI) + 40.0 * Math.sin(wgLng / 3.0 * Math.PI)) * 2.0 / 3.0;
        float1 += (150.0 * Math.sin(wgLng / 12.0 * Math.PI) + 300.0 * Math.sin(wgLng / 30.0 * Math.PI)) * 2.0 / 3.0;
        return float1;
    }
}
