/*
 * Gates use of the SDK on an API key read from the manifest and on a state token saved under
 * "apss", and sends device and camera details to a server. init must run first. It reads the key
 * and derives three state tokens as an MD5 chain of the package name: unknown, then block, then
 * access. On first run it stores the unknown token. checkServer runs on a background thread and
 * calls authenticateClient, fetchClient, hasCameraAccess and registerDevice in that order; it
 * saves the block token when a reply lacks a required field and the access token when all three
 * checks pass. isAppAllowed reads the saved token synchronously, and reportDeviceInfo caches
 * camera details for checkServer to pass to registerCamera.
 */
package com.zenlavik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class AppVerifier {

    private static String packageName;
    private static SharedPreferences prefs;
    private static Context appContext;
    private static String apiKey;
    /**
     * init sets this and the blockToken and accessToken fields below, and every other method
     * compares against them or writes them, so init must be called before any other method.
     */
    private static String unknownToken;
    /**
     * Set only after registerDevice succeeds; while it is true, checkServer(true) skips the server
     * checks and only runs camera registration. startPeriodicCheck's thread resets it to false.
     */
    private static boolean verified;

    private static String blockToken;
    private static String accessToken;

    /**
     * Non-null while the periodic loop should keep running; checkServer sets it to null after
     * registerCamera succeeds, so the loop exits the next time it wakes.
     */
    private static Thread checkThread;

    public static void init(Context context) {
        appContext = context;

        packageName = context.getPackageName();
        // get API_KEY in AndroidManifest.xml
        try {
            // Any failure here, including an app with no meta-data bundle, leaves apiKey null.
            // checkServer then returns at once and isAppAllowed denies access.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            apiKey = metaData.getString("com.zenlavik.sdk.API_KEY");
        } catch (Exception ex) {
            apiKey = null;
        }
        // md5Hex returns null only when MD5 is unavailable, and the chained hashes below cannot be
        // built from a null, so init stops here.
        unknownToken = IdentityUtil.md5Hex(packageName);
        if (unknownToken == null) {
            throw new RuntimeException("CreateMD5 fail, please fix fncamera library");
        }
        // the other states are chained MD5 hashes of the unknown state
        blockToken = IdentityUtil.md5Hex(unknownToken);
        accessToken = IdentityUtil.md5Hex(blockToken);

        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Only the first run writes the unknown token, so a block or access state saved by an
        // earlier check survives restarts.
        String apss = prefs.getString("apss", null);
        if (apss == null) {
            // app for Unknown
            prefs.edit().putString("apss", unknownToken).apply();
        }

    }

    /**
     * Works on a copy of args, so removing settinginfos and errorCode leaves the caller's map
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    public static void reportDeviceInfo(HashMap<String, Object> args) {

        HashMap<String, Object> info = new HashMap<>(args);
        info.remove("settinginfos");
        info.remove("errorCode");

        // Nothing is cached when no BSSID is available, and checkServer then skips camera
        // registration.
        String mac = MacProvider.getInstance(appContext).getBssid();
        if (mac != null) {
            try {
                JSONObject content = new JSONObject();
                content.put("mac", mac);
                Object value;
                // Renames known keys for the top-level JSON: brand becomes manufacturer, chip
                // becomes platform_ver and fw_ver becomes firmware_ver. Missing keys are left out.
                if ((value = info.get("brand")) != null) {
                    content.put("manufacturer", value);
                }
                if ((value = info.get("model")) != null) {
                    content.put("model", value);
                }
                if ((value = info.get("platform")) != null) {
                    content.put("platform", value);
                }
                if ((value = info.get("chip")) != null) {
                    content.put("platform_ver", value);
                }
                if ((value = info.get("fw_ver")) != null) {
                    content.put("firmware_ver", value);
                }

                // The whole remaining map is also embedded, as a JSON string rather than a nested
                // object, under "info".
                JSONObject camInfo = new JSONObject();
                for (String key : info.keySet()) {
                    camInfo.put(key, info.get(key));
                }
                content.put("info", camInfo.toString());
                // Each call overwrites the previous cache; checkServer reads it back and parses
                // it.
                prefs.edit().putString("caioce", content.toString()).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * With more false, the full server chain always runs; with more true, the chain is skipped
     * once verified is true. A ServerApi call that returns false ends the run and leaves the saved
     * state unchanged. Only a reply missing a required field writes the block token.
     */
    public static void checkServer(final boolean more) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (apiKey == null)
                    return;
                if (!more || !verified) {
                    HashMap<String, Object> data = new HashMap<>();
                    if (!ServerApi.authenticateClient(prefs, apiKey, packageName, data, true)) {
                        return;
                    }
                    // authenticateClient fills data, and all of astn, rhtn and ctid must be
                    // present for the checks to continue.
                    if (data.get("astn") == null || data.get("rhtn") == null || data.get("ctid") == null) {
                        prefs.edit().putString("apss", blockToken).apply();
                        Logger.info("FNServerAutoCheck", "client block");
                        return;
                    }
                    if (!ServerApi.fetchClient(prefs, apiKey, packageName, data, true)) {
                        return;
                    }
                    Object value = data.get("pene");
                    // The client record is accepted only if its pene value equals this app's
                    // package name.
                    if (value == null || !value.equals(packageName)) {
                        prefs.edit().putString("apss", blockToken).apply();
                        Logger.info("FNServerAutoCheck", "get_client block");
                        return;
                    }
                    if (!ServerApi.hasCameraAccess(prefs, apiKey, packageName, data, true)) {
                        return;
                    }
                    value = data.get("caas");
                    // A missing caas value and a Boolean false both block the app.
                    if (value == null || value.equals(false)) {
                        prefs.edit().putString("apss", blockToken).apply();
                        Logger.info("FNServerAutoCheck", "list_permissions block");
                        return;
                    }
                    // The access token is saved before device registration. If registerDevice then
                    // fails, access stays granted but verified stays false, so the next periodic
                    // run repeats the whole chain.
                    prefs.edit().putString("apss", accessToken).apply();
                    Logger.info("FNServerAutoCheck", "server check ok");
                    // A null id selects the single app-wide UUID rather than a per-camera one.
                    if (!ServerApi.registerDevice(prefs, apiKey, packageName, IdentityUtil.getOrCreateUuid(appContext, null), Build.MANUFACTURER, Build.MODEL, "android", Build.VERSION.RELEASE, null, true)) {
                        return;
                    }
                    verified = true;
                }

                // Camera registration is reached on every run that gets past the server chain,
                // including runs that skipped it because verified was already true.
                JSONObject content = null;
                try {
                    String json = prefs.getString("caioce", null);
                    if (json != null)
                        content = new JSONObject(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (content != null) {
                    String mac = content.optString("mac", null);
                    if (mac != null) {
                        String manufacturer = content.optString("manufacturer", null);
                        String model = content.optString("model", null);
                        String platform = content.optString("platform", null);
                        String platformVer = content.optString("platform_ver", null);
                        String firmwareVer = content.optString("firmware_ver", null);
                        String infos = content.optString("info", null);

                        // Each MAC gets its own stored UUID. Success clears checkThread, which
                        // stops the periodic loop.
                        if (ServerApi.registerCamera(prefs, apiKey, packageName, IdentityUtil.getOrCreateUuid(appContext, mac), mac, manufacturer, model, platform, platformVer, firmwareVer, infos, true)) {
                            checkThread = null;
                        }
                    }

                }

            }
        }
        ).start();
    }

    /**
     * Each call starts a new thread and replaces checkThread. The thread wakes every 60 seconds
     * and calls checkServer(true) until checkThread is null, which happens only after a successful
     * registerCamera.
     */
    public static void startPeriodicCheck() {
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Resetting verified makes the first periodic run go through the full server chain
                // again.
                verified = false;
                while (true) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the current sleep short; the loop still goes on
                        // to its checks.
                        e.printStackTrace();
                    }
                    if (checkThread == null) {
                        break;
                    }
                    checkServer(true);
                }
            }
        }
        );

        checkThread.start();
    }

    /**
     * Returns true when the MD5 of the package name plus a fixed suffix is on ServerApi's
     * whitelist or exactly equals identifier. isAppAllowed calls it only after checking that the
     * key is non-null.
     */
    private static boolean matchIdentifier(String pkgName, String identifier) {
        boolean match = false;
        String source = pkgName + "_BMCJCD";
        String fnIdentifier = IdentityUtil.md5Hex(source);
        if (fnIdentifier != null) {
            if (ServerApi.isWhitelisted(fnIdentifier)) {
                match = true;
            } else {
                if (identifier.equals(fnIdentifier)) {
                    match = true;
                }
            }
        } else {
            Log.w("FNServerAutoCheck", "CreateMD5 fail, please fix fncamera library");
        }
        return match;
    }

    /**
     * Compares only the 16 odd positions 1, 3, ..., 31 of the two 32-character strings, so the
     * even positions may differ freely. A string of any other length never matches.
     */
    private static boolean matchIdentifierOdd(String pkgName, String identifier) {
        boolean match = false;
        String source = pkgName + "_bmcjcd_android";
        String fnIdentifier = IdentityUtil.md5Hex(source);
        if (fnIdentifier != null) {
            if (fnIdentifier.length() == 32 && identifier.length() == 32) {
                match = true;
                for (int i = 1; i <= 31; i += 2) {
                    if (fnIdentifier.charAt(i) != identifier.charAt(i)) {
                        match = false;
                        break;
                    }
                }
            }
        } else {
            Log.w("FNServerAutoCheck", "CreateMD5 fail, please fix fncamera library");
        }
        return match;
    }

    /**
     * Needs init to have run first. Access is granted only when the key passes one of the two
     * identifier checks and the saved token is the unknown or access token. A fresh install is
     * therefore allowed before any server check finishes, and a block token denies access.
     */
    public static boolean isAppAllowed() {
        boolean access = false;

        String token = prefs.getString("apss", null);
        if (apiKey == null) {
            Log.w("FNServerAutoCheck", "Identifier is null, please add \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
        } else if (matchIdentifier(packageName, apiKey) || matchIdentifierOdd(packageName, apiKey)) {
            if (token != null && token.equals(unknownToken)) {
                access = true;
                Logger.debug("FNServerAutoCheck", "APP_UNKNOWN");
            } else if (token != null && token.equals(accessToken)) {
                access = true;
                Logger.debug("FNServerAutoCheck", "APP_ACCESS");
            } else {
                Logger.debug("FNServerAutoCheck", "APP_BLOCK");
            }
        } else {
            Log.w("FNServerAutoCheck", "Identifier is error, please check \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
        }

        return access;
    }

}
