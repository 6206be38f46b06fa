/*
 * Wraps the v3 REST endpoints of a camera service: obtaining and refreshing OAuth-style tokens,
 * registering a camera or device, reading the client record and checking for a camera permission.
 * Tokens and the client id are shared through the given SharedPreferences under the keys astn,
 * rhtn and ctid, which authenticateClient and refreshToken write and every other call reads. Each
 * authorized call, when allowed to retry, reacts to error code 1020 by refreshing the token and to
 * 1030 by authenticating again, then calls itself once with retry false. Registration results are
 * cached in the preferences so unchanged data is not posted twice.
 */
package com.zenlavik.common;

import android.content.SharedPreferences;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi
{
    // v3
    public static boolean registerCamera(SharedPreferences pref, String clientId, String clientSecret, String cacio, String mac
            , String manufacturer, String model, String platform, String platformVersion, String firmwareVersion, String info, boolean retry)
    {
        // Both values are read from what authenticateClient or refreshToken last stored, so one of
        // them must have run first for the Bearer header and cache key to be meaningful.
        String astn = pref.getString("astn", null);
        String ctid = pref.getString("ctid", null);

        // The cache value joins every field with underscores, and a null argument appears as the
        // text null. For example mac aa:bb, manufacturer M, model X, platform android,
        // platformVersion 9, firmwareVersion 1.2 and info null give aa:bb_M_X_android_9_1.2_null.
        String value = mac + "_" + manufacturer + "_" + model + "_" + platform + "_" + platformVersion + "_" + firmwareVersion + "_" + info;
        String key  = "caio_" + ctid + "_" + cacio;
        // The key includes the client id, so a new client id forces registration again. If the
        // stored value matches, no request is made and the method returns true.
        if (!pref.getString(key, "").equals(value))
        {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + astn);

            HashMap<String, Object> parameters = new HashMap<>();
            // Null arguments are left out of the request body, though they still count in the
            // cached value.
            if (cacio != null)
                parameters.put("identifier", cacio);
            if (mac != null)
                parameters.put("mac", mac.toUpperCase());
            if (manufacturer != null)
                parameters.put("manufacturer", manufacturer);
            if (model != null)
                parameters.put("model", model);
            if (platform != null)
                parameters.put("platform", platform);
            if (platformVersion != null)
                parameters.put("platform_ver", platformVersion);
            if (firmwareVersion != null)
                parameters.put("firmware_ver", firmwareVersion);
            if (info != null)
                parameters.put("info", info);

            JSONObject response = null;
            try
            {
                URL url = new URL("https://api.camera-service.example/v3/cameras");
                // Any exception, including JSON parsing of a non-JSON body, is swallowed and
                // leaves response null.
                String data = HttpClient.send(url, "POST", headers, parameters, 10000);
                if (data != null)
                    response = new JSONObject(data);
            }
            catch (Exception e)
            {
            }
            // A missing or unreadable response is the only way this branch returns false on the
            // first attempt.
            if (response == null)
            {
                Logger.log("AppServer", "create_camera fail");
                return false;
            }
            Logger.log("AppServer", "create_camera response: " + response.toString());

            // An error object in the body means the server rejected the call; its absence means
            // success.
            JSONObject error = response.optJSONObject("error");
            if (error == null)
            {
                // The cache is written only after a success, so a failed registration is retried
                // on the next call.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, value);
                editor.apply();
            }
            else
            {
                int errorCode = error.optInt("code", 0);
                // Code 1020 leads to a token refresh. The retry flag is passed as false on the
                // recursive call, so at most one extra attempt is made.
                if (retry && errorCode == 1020)
                {
                    HashMap<String, Object> outputs = new HashMap<>();
                    if (refreshToken(pref, clientId, clientSecret, outputs))
                    {
                        // If the refresh succeeded but returned no access_token, this call falls
                        // through and returns true without registering.
                        if (outputs.containsKey("astn"))
                            return registerCamera(pref, clientId, clientSecret, cacio, mac, manufacturer, model, platform, platformVersion, firmwareVersion, info, false);
                    }
                    else
                        return false;
                }
                else if (retry && errorCode == 1030)
                {
                    HashMap<String, Object> outputs = new HashMap<>();
                    // Passing retry false makes authenticateClient always request new credentials
                    // rather than reuse the stored ones.
                    if (authenticateClient(pref, clientId, clientSecret, outputs, false))
                    {
                        if (outputs.containsKey("astn"))
                            return registerCamera(pref, clientId, clientSecret, cacio, mac, manufacturer, model, platform, platformVersion, firmwareVersion, info, false);
                    }
                    else
                        return false;
                }
            }
        }
        // True covers a cache hit, a success, and an error response that was not retried or
        // produced no new token; callers cannot tell these apart.
        return true;
    }

    /**
     * Works like registerCamera with a deio_ cache key and the devices endpoint, sending the push
     * token instead of MAC, firmware and info fields.
     */
    public static boolean registerDevice(SharedPreferences pref, String clientId, String clientSecret,  String deio, String manufacturer, String model, String platform, String platformVersion, String pushToken, boolean retry)
    {
        String astn	= pref.getString("astn", null);
        String ctid = pref.getString("ctid", null);

        // For example manufacturer M, model X, platform android, platformVersion 9 and pushToken
        // t1 give M_X_android_9_t1; a new push token changes the value and causes a new post.
        String value	= manufacturer + "_" + model + "_" + platform + "_" + platformVersion + "_" + pushToken;
        String key 		= "deio_" + ctid + "_" + deio;
        if (!pref.getString(key, "").equals(value))
        {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + astn);

            HashMap<String, Object> parameters = new HashMap<>();
            if (deio != null)
                parameters.put("identifier", deio);
            if (manufacturer != null)
                parameters.put("manufacturer", manufacturer);
            if (model != null)
                parameters.put("model", model);
            if (platform != null)
                parameters.put("platform", platform);
            if (platformVersion != null)
                parameters.put("platform_ver", platformVersion);
            // A null push token is omitted from the body but cached as the text null.
            if (pushToken != null)
                parameters.put("push_token", pushToken);

            JSONObject response	= null;
            try
            {
                URL url = new URL("https://api.camera-service.example/v3/devices");
                String data     = HttpClient.send(url, "POST", headers, parameters, 10000);
                if (data != null)
                    response    = new JSONObject(data);
            }
            catch (Exception e)
            {
            }
            if (response == null)
            {
                Logger.log("AppServer", "create_device fail");
                return false;
            }
            Logger.log("AppServer", "create_device response: " + response.toString());

            JSONObject error = response.optJSONObject("error");
            if (error == null)
            {
                SharedPreferences.Editor editor	= pref.edit();
                editor.putString(key, value);
                editor.apply();
            }
            else
            {
                int errorCode = error.optInt("code", 0);
                // Same one-shot recovery as registerCamera: 1020 refreshes the token, 1030
                // re-authenticates, and the retry is made with retry false.
                if (retry && errorCode == 1020)
                {
                    HashMap<String, Object> outputs = new HashMap<>();
                    if (refreshToken(pref, clientId, clientSecret, outputs))
                    {
                        if (outputs.containsKey("astn"))
                            return registerDevice(pref, clientId, clientSecret, deio, manufacturer, model, platform, platformVersion, pushToken, false);
                    }
                    else
                        return false;
                }
                else if (retry && errorCode == 1030)
                {
                    HashMap<String, Object> outputs = new HashMap<>();
                    if (authenticateClient(pref, clientId, clientSecret, outputs, false))
                    {
                        if (outputs.containsKey("astn"))
                            return registerDevice(pref, clientId, clientSecret, deio, manufacturer, model, platform, platformVersion, pushToken, false);
                    }
                    else
                        return false;
                }
            }
        }
        // Returns true unless the request failed outright or the recovery step returned false.
        return true;
    }

    /**
     * Exchanges the stored refresh token for a new access token. On success the new token is
     * stored under astn and, when outputs is given, copied into it so callers can tell a token was
     * really issued.
     */
    public static boolean refreshToken(SharedPreferences pref, String clientId, String clientSecret, HashMap<String, Object> outputs)
    {
        JSONObject response	= null;
        String rhtn	= pref.getString("rhtn", null);

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("grant_type", "refresh_token");
        if (clientId != null)
            parameters.put("client_id", clientId);
        if (rhtn != null)
            parameters.put("refresh_token", rhtn);
        try
        {
            URL url = new URL("https://api.camera-service.example/v3/auth");
            // The auth endpoint is called without an Authorization header; the client id and
            // refresh token travel in the body.
            String data = HttpClient.send(url, "POST", null, parameters, 10000);
            if (data != null)
                response = new JSONObject(data);
        }
        catch (Exception e)
        {
        }
        if (response == null)
        {
            Logger.log("AppServer", "refresh_token fail");
            return false;
        }
        Logger.log("AppServer", "refresh_token response: " + response.toString());

        // Here the error is read as a string, unlike the error object of the other endpoints.
        String error = response.optString("error", null);
        if (error == null)
        {
            SharedPreferences.Editor editor = pref.edit();

            String astn = response.optString("access_token", null);
            // Only the access token is replaced; rhtn and ctid stay as they were.
            if (astn != null)
            {
                editor.putString("astn", astn);
                if (outputs != null)
                    outputs.put("astn", astn);
            }
            editor.apply();
            return true;
        }
        else
        {
            // invalid_request or invalid_client falls back to a full client-credentials login with
            // retry false. Any other error string returns true without changing stored tokens.
            if (error.equals("invalid_request") || error.equals("invalid_client"))
                return authenticateClient(pref, clientId, clientSecret, outputs, false);
            else
                return true;
        }
    }

    /**
     * With retry true, stored tokens are reused when astn, rhtn and ctid are all present, and no
     * request is made. With retry false, or any of them missing, it logs in with client
     * credentials and stores whatever tokens come back.
     */
    public static boolean authenticateClient(SharedPreferences pref, String clientId, String clientSecret, HashMap<String, Object> outputs, boolean retry)
    {
        String astn	= pref.getString("astn", null);
        String rhtn	= pref.getString("rhtn", null);
        String ctid = pref.getString("ctid", null);

        // For example retry true with all three keys stored skips the network and only fills
        // outputs; retry true with ctid missing still sends a request.
        if (retry == false || astn == null || rhtn == null || ctid == null)
        {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("grant_type", "client_credentials");
            if (clientId != null)
                parameters.put("client_id", clientId);
            if (clientSecret != null)
                parameters.put("package_name", clientSecret);

            JSONObject response = null;
            try
            {
                URL url = new URL("https://api.camera-service.example/v3/auth");
                String data = HttpClient.send(url, "POST", null, parameters, 10000);
                if (data != null)
                    response = new JSONObject(data);
            }
            catch (Exception e)
            {
            }
            if (response == null)
            {
                Logger.log("AppServer", "client fail");
                return false;
            }
            Logger.log("AppServer", "client response: " + response.toString());

            // isNull is true both when error is absent and when it is JSON null; any other error
            // value returns true and stores nothing.
            if (!response.isNull("error"))
                return true;

            SharedPreferences.Editor editor = pref.edit();

            // Each returned field is stored and copied separately, so a response lacking one of
            // them keeps the previous stored value for that key.
            String val = response.optString("access_token", null);
            if (val != null)
            {
                editor.putString("astn", val);
                if (outputs != null)
                    outputs.put("astn", val);
            }
            val = response.optString("refresh_token", null);
            if (val != null)
            {
                editor.putString("rhtn", val);
                if (outputs != null)
                    outputs.put("rhtn", val);
            }
            val = response.optString("client_id", null);
            if (val != null)
            {
                editor.putString("ctid", val);
                if (outputs != null)
                    outputs.put("ctid", val);
            }
            editor.apply();
        }
        else if (outputs != null)
        {
            // Hands the stored credentials back unchanged so callers see the same keys as after a
            // fresh login.
            outputs.put("astn", astn);
            outputs.put("rhtn", rhtn);
            outputs.put("ctid", ctid);
        }
        // True here means only that a response was received, not that tokens were obtained.
        return true;
    }

    /**
     * Returns true only when the argument equals one of a fixed set of literal strings; a null
     * argument throws NullPointerException.
     */
    public static boolean isWhitelisted(String packageHash)
    {
        if (packageHash.equals("15b414045afe2128e7d121da44fd5c18") || packageHash.equals("9feb449a43d66de55a535ea445a0ec27")
                || packageHash.equals("e120c36386c483e719fc80e40eb67039") || packageHash.equals("936eee94230cadb35582df0c161a717f")
                || packageHash.equals("e054d217da3f7f547bc838ea76749476")
                || packageHash.equals("1da12bb85924811658e06bf958a68f95")
                || packageHash.equals("2724f10525ae1026afc3492c6b7b4523") || packageHash.equals("b596387093e7a1c089a39831a820e5fe")
                || packageHash.equals("3eb6edff92ffb6d9446ca2035cd693fc") || packageHash.equals("7cf15e0557edc453be77483b4c2e36de")
                || packageHash.equals("22c371bba21dfa7925413cea6af4ef02") || packageHash.equals("53332af878e176a5e37dfa2e1a25a4f2")
                || packageHash.equals("6f16f109a60d0d471289b1fd2bebf5da") || packageHash.equals("3b8c474cf03f5ea95a9692cc3c6977c3")
                || packageHash.equals("925a4a720048ec2cabcc3ef69798165b")
                || packageHash.equals("24227ea0f0d6bb7022b1faa4178ab49c")
                || packageHash.equals("88577ade4d748c3ef77fc9b973eb983f") || packageHash.equals("2b4065be0a1766889df98dab967e158f")
                || packageHash.equals("dc7ee24ed9088410a62893514dfa7eb9"))
            return true;
        else
            return false;
    }

    /**
     * Reads the client record for the stored client id and puts its package_name under the key
     * pene in outputs. The same 1020 and 1030 recovery applies, retried once.
     */
    public static boolean fetchClient(SharedPreferences pref, String clientId, String clientSecret, HashMap<String, Object> outputs, boolean retry)
    {
        String astn	= pref.getString("astn", null);
        String ctid = pref.getString("ctid", null);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + astn);

        JSONObject response	= null;
        try
        {
            // The client id from the preferences is placed directly in the path.
            URL url = new URL("https://api.camera-service.example/v3/clients/" + ctid);
            String data     = HttpClient.send(url, "GET", headers, null, 10000);
            if (data != null)
                response    = new JSONObject(data);
        }
        catch (Exception e)
        {
        }
        if (response == null)
        {
            Logger.log("AppServer", "get_client fail");
            return false;
        }
        Logger.log("AppServer", "get_client response: " + response.toString());

        JSONObject error = response.optJSONObject("error");
        if (error == null)
        {
            String packageName = response.optString("package_name", "");
            // outputs is written without a null check, so callers must pass a map. A missing
            // package_name yields an empty string.
            outputs.put("pene", packageName);
        }
        else
        {
            int errorCode = error.optInt("code", 0);

            if (retry && errorCode == 1020)
            {
                // A separate map receives the token so the caller's outputs only gains pene; the
                // retry reuses the caller's map.
                HashMap<String, Object> outputs2 = new HashMap<>();
                if (refreshToken(pref, clientId, clientSecret, outputs2))
                {
                    if (outputs2.containsKey("astn"))
                        return fetchClient(pref, clientId, clientSecret, outputs, false);
                }
                else
                    return false;
            }
            else if (retry && errorCode == 1030)
            {
                HashMap<String, Object> outputs2 = new HashMap<>();
                if (authenticateClient(pref, clientId, clientSecret, outputs2, false))
                {
                    if (outputs2.containsKey("astn"))
                        return fetchClient(pref, clientId, clientSecret, outputs, false);
                }
                else
                    return false;
            }
        }
        return true;
    }

    /**
     * Lists the stored client's permissions and sets caas to true in outputs when one is named
     * camera.access. The method's return value only reports whether a response arrived, so callers
     * must check outputs for the key.
     */
    public static boolean hasCameraAccess(SharedPreferences pref, String clientId, String clientSecret, HashMap<String, Object> outputs, boolean retry)
    {
        String astn	= pref.getString("astn", null);
        String ctid = pref.getString("ctid", null);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + astn);

        JSONObject response	= null;
        try
        {
            URL url = new URL("https://api.camera-service.example/v3/clients/" + ctid + "/permissions");
            String data     = HttpClient.send(url, "GET", headers, null, 10000);
            if (data != null)
                response    = new JSONObject(data);
        }
        catch (Exception e)
        {
        }
        if (response == null)
        {
            Logger.log("AppServer", "list_permissions fail");
            return false;
        }
        Logger.log("AppServer", "list_permissions response: " + response.toString());

        JSONObject error = response.optJSONObject("error");
        if (error == null)
        {
            // A missing items array or entries that are not objects are skipped silently.
            JSONArray items = response.optJSONArray("items");
            if (items != null)
            {
                for (int ii = 0; ii < items.length(); ii++)
                {
                    JSONObject item = items.optJSONObject(ii);
                    if (item != null)
                    {
                        String name = item.optString("name", "");
                        if (name.equals("camera.access"))
                        {
                            // Only true is ever stored; when the permission is absent the key
                            // stays missing rather than holding false.
                            outputs.put("caas", true);
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            int errorCode = error.optInt("code", 0);

            if (retry && errorCode == 1020)
            {
                HashMap<String, Object> outputs2 = new HashMap<>();
                if (refreshToken(pref, clientId, clientSecret, outputs2))
                {
                    if (outputs2.containsKey("astn"))
                        return hasCameraAccess(pref, clientId, clientSecret, outputs, false);
                }
                else
                    return false;
            }
            else if (retry && errorCode == 1030)
            {
                HashMap<String, Object> outputs2 = new HashMap<>();
                if (authenticateClient(pref, clientId, clientSecret, outputs2, false))
                {
                    if (outputs2.containsKey("astn"))
                        return hasCameraAccess(pref, clientId, clientSecret, outputs, false);
                }
                else
                    return false;
            }
        }
        // True does not mean access was granted; it also covers error responses that were not
        // recovered.
        return true;
    }
}
