/*
 * Turns degrees, minutes and seconds into decimal degrees.
 */
package com.alrivel.fnmp4parser.utils;

public class CoordinatesUtils {

    /**
     * 30, 15, 36 gives 30 + 936 / 3600 = 30.26.
     */
    public static double SexagesimalConversionToLonlat(double degrees, double points, double seconds){
        return (points*60 + seconds)/3600 + degrees;
    }
}
