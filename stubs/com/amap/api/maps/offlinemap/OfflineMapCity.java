package com.amap.api.maps.offlinemap;

/**
 * Stand-in for AMap's OfflineMapCity: a city's offline map package. A city made by the app (a list
 * header) has an empty code and version.
 */
public class OfflineMapCity {
    private String city = "";
    private String code = "";
    private String version = "";
    private long size;

    public OfflineMapCity() {
    }

    OfflineMapCity(String city, String code, long size, String version) {
        this.city = city;
        this.code = code;
        this.size = size;
        this.version = version;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public String getCode() {
        return code;
    }

    public long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }
}
