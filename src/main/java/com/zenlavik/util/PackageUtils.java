/*
 * Static helper returning the package name of the given Context.
 */
package com.zenlavik.util;

import android.content.Context;

public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
