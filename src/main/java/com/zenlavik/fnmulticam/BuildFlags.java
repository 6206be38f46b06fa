/*
 * Holds process-wide build switches in static fields: one debug switch that MyApplication reads
 * when deciding on crash reporting, plus two strings and a block of booleans that keep their Java
 * defaults until assigned.
 */
package com.zenlavik.fnmulticam;

public final class BuildFlags
{
    /**
     * Parsing the string gives true, but a method call is not a constant expression, so readers
     * such as MyApplication fetch the field at run time instead of inlining it; the check
     * !debugEnabled there therefore evaluates to false.
     */
    public static final boolean debugEnabled = Boolean.parseBoolean("true");

    // Written by com.alrivel.fnmulticam.AppConfig.initConfig; nothing reads them.
    public static String VERSION_NAME;
    /**
     * With no initializers, the two strings start as null and every FLAG_ field starts as false.
     */
    public static String BUILD_NAME;
    public static boolean FLAG_C;
    public static boolean FLAG_D;
    public static boolean FLAG_E;
    public static boolean FLAG_F;
    public static boolean FLAG_G;
    public static boolean FLAG_H;
    public static boolean FLAG_I;
    public static boolean FLAG_J;
    public static boolean FLAG_K;
    public static boolean FLAG_L;
    public static boolean FLAG_M;
    public static boolean FLAG_N;
    public static boolean FLAG_O;
    public static boolean FLAG_P;
    public static boolean FLAG_Q;
    public static boolean FLAG_R;
    public static boolean FLAG_S;
    public static boolean FLAG_T;
    public static boolean FLAG_U;
    public static boolean FLAG_V;
    public static boolean FLAG_W;
    public static boolean FLAG_X;
    public static boolean FLAG_Y;
    public static boolean FLAG_Z;
    public static boolean FLAG_A;
    public static boolean FLAG_B;
    public static boolean FLAG_C2;
    public static boolean FLAG_D2;
    public static boolean FLAG_E2;
    public static boolean FLAG_F2;
    public static boolean FLAG_G2;
    public static boolean FLAG_H2;
    public static boolean FLAG_I2;
    public static boolean FLAG_J2;
    public static boolean FLAG_K2;
    public static boolean FLAG_L2;
    public static boolean FLAG_M2;
    public static boolean FLAG_N2;
    public static boolean FLAG_O2;
    public static boolean FLAG_P2;
}
