package com.zenlavik.fnmulticam;

/**
 * Compile-time switch. debugEnabled always evaluates to true.
 */
public final class BuildFlags
{
    public static final boolean debugEnabled = Boolean.parseBoolean("true");
}
