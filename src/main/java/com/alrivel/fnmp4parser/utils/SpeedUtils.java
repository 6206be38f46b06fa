/*
 * Converts km/h and cm/s speeds to m/s.
 */
package com.alrivel.fnmp4parser.utils;

public class SpeedUtils {

    /**
     * 36 km/h gives 10 m/s.
     */
    public static float conversionSpeedkmhToms(float speed){
        return 1000 * speed / 3600;
    }

    public static float conversionSpeedcmsToms(float speed){
        return speed/100;
    }

}
