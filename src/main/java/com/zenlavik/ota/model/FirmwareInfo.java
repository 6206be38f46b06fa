/*
 * Holds one firmware record parsed from a JSON object; every field is an empty string until
 * parseJson fills it.
 */
package com.zenlavik.ota.model;

import android.util.Log;

import com.zenlavik.json.SafeJsonObject;
import com.zenlavik.ota.ApiUrls;

public class FirmwareInfo {

    public String id = new String("");
    public String name = new String("");
    public String version = new String("");
    public String description = new String("");
    public String filename = new String("");
    public String downloadUrl = new String("");
    public String createdAt = new String("");
    public String updatedAt = new String("");

    public void clear() {
        this.id = "";
        this.name = "";
        this.version = "";
        this.description = "";
        this.filename = "";
        this.downloadUrl = "";
        this.createdAt = "";
        this.updatedAt = "";
    }

    public boolean parseJson(SafeJsonObject json) {
        boolean parsed = false;

        // Clearing first means a failed or null parse never leaves values from an earlier record.
        clear();

        if (json == null) {
            Log.w("Ota", " No JSON information");
            return false;
        }

        try {
            this.id = json.getString("id");
            this.name = json.getString("name");
            this.version = json.getString("version");
            this.description= json.getString("description");
            this.filename = json.getString("filename");
            // The server path is appended to ApiUrls.BASE, so "fw/1.bin" becomes ApiUrls.BASE +
            // "fw/1.bin".
            this.downloadUrl = ApiUrls.BASE + json.getString("download_url");
            this.createdAt = json.getString("created_at");
            this.updatedAt = json.getString("updated_at");
            parsed = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return parsed;
    }
}
