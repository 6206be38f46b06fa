/*
 * Holds one software release record parsed from a JSON object; OtaManager fills it from the first
 * element of the response's items array.
 */
package com.zenlavik.ota.model;

import android.util.Log;

import com.zenlavik.json.SafeJsonObject;
import com.zenlavik.ota.ApiUrls;

public class SoftwareInfo {

    public String id = new String("");
    public String clientId = new String("");
    public String version = new String("");
    public String description = new String("");
    public String filename = new String("");
    public String downloadUrl = new String("");
    public String storeUrl = new String("");
    public String createdAt = new String("");
    public String updatedAt = new String("");

    public void clear() {
        this.id = "";
        this.clientId = "";
        this.version = "";
        this.description = "";
        this.filename = "";
        this.downloadUrl = "";
        this.storeUrl = "";
        this.createdAt = "";
        this.updatedAt = "";
    }

    public boolean parseJson(SafeJsonObject json) {
        boolean parsed = false;

        // Clearing first means a failed or null parse never leaves values from an earlier record.
        clear();

        if (json == null) {
            Log.w("Software", " No JSON information");
            return false;
        }

        try {
            this.id = json.getString("id");
            this.clientId = json.getString("client_id");
            this.version = json.getString("version");
            this.description= json.getString("description");
            this.filename = json.getString("filename");
            // Only download_url gets the ApiUrls.BASE prefix; store_url on the next line is kept
            // exactly as given.
            this.downloadUrl = ApiUrls.BASE + json.getString("download_url");
            this.storeUrl = json.getString("store_url");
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
