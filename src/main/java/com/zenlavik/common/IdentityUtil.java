/*
 * Two static helpers: a random UUID that is created once per key and then persisted, and a
 * lowercase hexadecimal MD5 digest of a string.
 */
package com.zenlavik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class IdentityUtil {
    /**
     * A null id uses the key "UUID" and any other id uses "UUID_" plus the id, so each id keeps
     * its own UUID in the default shared preferences.
     */
    public static String getOrCreateUuid(Context context, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = id == null ? "UUID" : "UUID_" + id;
        String uuid = prefs.getString(key, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(key, uuid).apply();
        }
        return uuid;
    }

    public static String md5Hex(String str) {
        String md5hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same string could hash
            // differently under a different default.
            byte[] md5sum = digester.digest(str.getBytes());
            md5hash = "";
            for (byte b : md5sum) {
                // OR-ing with 0x100 always yields three hex digits, and substring(1,3) keeps the
                // last two; for example 0x0A becomes 0x10A, "10a", then "0a". The result is 32
                // characters, or null only if MD5 is unavailable.
                md5hash += Integer.toHexString((b & 0xFF) | 0x100).substring(1,3);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5hash;
    }
}
