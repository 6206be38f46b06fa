package com.amap.api.maps;

/**
 * Stand-in for AMap's AMapException.
 */
public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
