/*
 * Decides whether a version name offered for update is newer than the installed app's version
 * name, comparing dot-separated parts as integers from left to right.
 */
package com.zenlavik.fnmulticam.update;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenlavik.common.Logger;

import java.util.regex.Pattern;

public class UpdateChecker {
    /**
     * The installed name is lowercased and stripped of every "v", so "V1.2" reads as 1.2; the
     * offered name is used as is. Only the offered parts are walked, and missing installed parts
     * count as 0. So "1.3" against "v1.2" returns true at the second part, while "1.2" against
     * "1.2.1" returns false. A null or empty offered name, or any non-numeric part, gives false.
     */
    public static boolean isUpdateAvailable(Activity activity, String newVersionName) {
        boolean result = false;
        PackageManager manager = activity.getPackageManager();
        String versionName = null;
        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        Logger.log("OtaUtil", "checkNewVersion: checkVersion = " + newVersionName + ", versionName = " + versionName);
        String currentType[] = null;
        if (versionName != null && versionName.length() > 0) {
            // Pattern.quote is needed because split takes a regular expression, and a bare dot
            // would match every character.
            currentType = versionName.toLowerCase().replace("v", "").split(Pattern.quote("."));
        }

        String newType[] = null;
        if (newVersionName != null && newVersionName.length() > 0)
            newType = newVersionName.split(Pattern.quote("."));
        if (newType == null)
            return result;

        try {
            for (int index = 0; index < newType.length; index++) {
                int newValue = Integer.valueOf(newType[index]);
                int currentValue = index < currentType.length ? Integer.valueOf(currentType[index]) : 0;
                if (newValue > currentValue) {
                    return true;
                } else if (newValue < currentValue) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
        }
        return result;
    }

}
