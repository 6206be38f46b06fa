/*
 * Holds one GPS fix: id, position, time, bearing, speed, a media file name and a GPS file name.
 * serialize writes a point as one comma-separated line, and fromString parses that line, as well
 * as a seven-field form without the GPS file name, back into a point. toString gives a labelled
 * text form that prints empty names the way serialize does.
 */
package com.zenlavik.map.data;

public class TrackPoint implements Cloneable{
    private double longitude;
    private double latitude;
    private long time;
    private long pointId;
    private float bearing;
    private float speed;
    private String filename;
    /**
     * Set only by the eight-argument constructor; the seven-argument one leaves it null.
     */
    private String gpsFileName;

    public TrackPoint(long pointId, double longitude, double latitude, long time, float bearing, float speed, String filename) {
        this(pointId, longitude, latitude, time, bearing, speed, filename, null);
    }

    public TrackPoint(long pointId, double longitude, double latitude, long time, float bearing, float speed, String filename, String gpsFileName) {
        this.pointId = pointId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.time = time;
        this.bearing = bearing;
        this.speed = speed;
        this.filename = filename;
        this.gpsFileName=gpsFileName;
    }

    /**
     * Accepts serialize output. A field count below 7 gives null, and malformed numbers throw
     * NumberFormatException.
     */
    public static TrackPoint fromString(String line) {
        if(line == null)
            return null;

        // split drops trailing empty strings, so the trailing comma from serialize leaves 8 fields,
        // not 9.
        String[] params = line.split(",");

        // Seven fields: the form without a GPS file name, which then stays null.
        if(params.length == 7) {
            long id = Long.parseLong(params[0]);
            double longitude = Double.parseDouble(params[1]);
            double latitude = Double.parseDouble(params[2]);
            long time = Long.parseLong(params[3]);
            float bearing = Float.parseFloat(params[4]);
            float speed = Float.parseFloat(params[5]);
            // The literal "null" reads back as an empty filename, mirroring serialize.
            String filename = params[6].equals("null") ? "" : params[6];

            return new TrackPoint(id, longitude, latitude, time, bearing, speed, filename);
        }
        else if(params.length==8&&params[7].startsWith("GPSFileName")){
            long id = Long.parseLong(params[0]);
            double longitude = Double.parseDouble(params[1]);
            double latitude = Double.parseDouble(params[2]);
            long time = Long.parseLong(params[3]);
            float bearing = Float.parseFloat(params[4]);
            float speed = Float.parseFloat(params[5]);
            String filename = params[6].equals("null") ? "" : params[6];
            String gpsname=params[7].contains("null")? "" : params[7].substring("GPSFileName".length());
            return new TrackPoint(id, longitude, latitude, time, bearing, speed, filename,gpsname);
        }
        else if(params.length > 7) {
            long id = Long.parseLong(params[0]);
            double longitude = Double.parseDouble(params[1]);
            double latitude = Double.parseDouble(params[2]);
            long time = Long.parseLong(params[3]);
            float bearing = Float.parseFloat(params[4]);
            float speed = Float.parseFloat(params[5]);
            String filename = "";
            for(int i = 6; i < params.length; i++){
                filename = filename + params[i];
            }
            return new TrackPoint(id, longitude, latitude, time, bearing, speed, filename);
        }

        return null;
    }

    public static String serialize(TrackPoint point) {
        if(point == null)
            return null;

        // Example output: 5,121.5,31.2,1000,0.0,0.0,a.mp4,GPSFileNameb.txt, where a null or empty
        // name is written as null. A comma inside either name adds fields and changes how
        // fromString reads the line.
        return point.pointId + ","
                + point.longitude + ","
                + point.latitude + ","
                + point.time + ","
                + point.bearing + ","
                + point.speed + ","
                + ((point.filename == null || point.filename.equals("")) ? "null" : point.filename) + ","+
                "GPSFileName"+
                ((point.gpsFileName == null || point.gpsFileName.equals("")) ? "null" : point.gpsFileName) + ","
                ;
    }

    public long getPointId() {
        return pointId;
    }

    public float getBearing(){
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public double getLongitude(){
        return longitude;
    }

    public double getLatitude(){
        return latitude;
    }

    public long getTime() {
        return time;
    }

    public String getFilename() {
        return  filename;
    }
    public String getGpsFileName() {
        return  gpsFileName;
    }
    @Override
    public String toString() {
        // Empty or null names print as null, matching serialize.
        return "id: " + pointId + ", "
                + "longitude: " + longitude + ", "
                + "latitude: " + latitude + ", "
                + "time: " + time + ", "
                + "bearing: " + bearing + ", "
                + "speed: " + speed + ", "
                + "filename: " + ((filename == null || filename.equals("")) ? "null" : filename) + ", "
                + "gpsfilename: " + ((gpsFileName == null || gpsFileName.equals("")) ? "null" : gpsFileName)
                ;
    }
}
