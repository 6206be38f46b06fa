/*
 * Runs over-the-air update requests: each public call wraps one RequestItem in a single
 * RequestBatch and starts a new HttpAccessTask with it. The two check calls read the access token
 * from the account object that OtaProvider hands out. They parse the response body into
 * FirmwareInfo or SoftwareInfo and report through the ClientCallback. downloadFile relays transfer
 * events to the same callback, which may be null, and every relay checks it first.
 */
package com.zenlavik.ota;

import android.content.Context;
import android.util.Log;

import com.zenlavik.http.BroadcastHelper;
import com.zenlavik.http.HttpAccessTask;
import com.zenlavik.http.HttpAccessTask.ResultCallback;
import com.zenlavik.http.RequestBatch;
import com.zenlavik.http.RequestBatch.RequestItem;
import com.zenlavik.json.SafeJsonArray;
import com.zenlavik.json.SafeJsonObject;
import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;

import org.json.JSONException;

public class OtaManager {
    private Context context;
    /**
     * Receives every result and progress event; when null, responses are still parsed but then
     * dropped.
     */
    private Callbacks.ClientCallback callback;

    public OtaManager(Context context, Callbacks.ClientCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns null for null, empty or unparseable JSON; a non-null result can still hold empty
     * fields if parseJson failed partway.
     */
    private FirmwareInfo parseFirmware(String json) {
        FirmwareInfo model = null;
        if (json != null && !json.equals("")) {
            try {
                SafeJsonObject obj = new SafeJsonObject(json);
                if (obj != null) {
                    model = new FirmwareInfo();
                    model.parseJson(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return model;
    }

    /**
     * Returns null when the body is null or empty, fails to parse, or getSafeArray("items")
     * returns null; otherwise it builds a SoftwareInfo.
     */
    private SoftwareInfo parseSoftwareInfo(String json) {
        SoftwareInfo model = null;
        if (json != null && !json.equals("")) {
            try {
                SafeJsonObject jsonObject = new SafeJsonObject(json);
                SafeJsonArray jsonArray = jsonObject.getSafeArray("items");
                if (jsonArray != null) {
                    // only the first entry of "items" is used
                    SafeJsonObject obj = jsonArray.getSafeObject(0);
                    model = new SoftwareInfo();
                    model.parseJson(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return model;
    }

    /**
     * Sends the stored access token as the Authorization header; the URL is built from the stored
     * client id, not from a caller argument.
     */
    public void checkSoftware() {
        RequestItem requestItem = new RequestItem();
        // Both the token here and the client id below come from the shared account object, which
        // is fetched twice through OtaProvider.
        requestItem.content = OtaProvider.getFirmwareInfo(context).getAccessToken();
        // endpoint 20 answers with the software release list
        requestItem.url = ApiUrls.buildUrl(20, OtaProvider.getFirmwareInfo(context).getClientId());
        // An empty filePath here, unlike downloadFile, which passes a destination path.
        requestItem.filePath = "";

        // HttpAccessTask.execute takes an array of batches; this request uses one batch holding
        // one item.
        RequestBatch batch = new RequestBatch();
        batch.items.clear();
        batch.items.add(requestItem);
        RequestBatch[] batches = new RequestBatch[1];
        batches[0] = batch;

        HttpAccessTask checkSoftwareTask = new HttpAccessTask();
        checkSoftwareTask.setContext(context);
        // Both check requests use tag 239; downloadFile uses 255.
        checkSoftwareTask.setTag(239);
        checkSoftwareTask.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // The parsed model can be null even when result is true, so callback
                // implementations must handle null.
                SoftwareInfo model = parseSoftwareInfo(response);
                if (callback != null) {
                    callback.onRequestResult(result, model);
                }
            }
        });
        checkSoftwareTask.execute(batches);
    }

    /**
     * mid goes only into the URL; the header is still the stored access token.
     */
    public void checkFirmware(String mid) {
        RequestItem requestItem = new RequestItem();
        requestItem.content = OtaProvider.getFirmwareInfo(context).getAccessToken();
        // endpoint 19 answers with the firmware entry for the given id
        requestItem.url = ApiUrls.buildUrl(19, mid);
        requestItem.filePath = "";

        RequestBatch batch = new RequestBatch();
        batch.items.clear();
        batch.items.add(requestItem);

        RequestBatch[] batches = new RequestBatch[1];
        batches[0] = batch;

        HttpAccessTask checkFirmwareTask = new HttpAccessTask();
        checkFirmwareTask.setContext(context);
        checkFirmwareTask.setTag(239);
        checkFirmwareTask.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean result, String response) {
                FirmwareInfo model = parseFirmware(response);
                if (callback != null) {
                    // Firmware results go to onDeviceResult, software results to onRequestResult.
                    callback.onDeviceResult(result, model);
                }
            }
        });
        checkFirmwareTask.execute(batches);
    }

    public void downloadFile(String url, String filePath) {
        // content is not set here, unlike the check calls, which put the access token in it.
        RequestItem requestItem = new RequestItem();
        requestItem.url = url;
        requestItem.filePath = filePath;

        RequestBatch batch = new RequestBatch();
        batch.items.clear();
        batch.items.add(requestItem);

        RequestBatch[] batches = new RequestBatch[1];
        batches[0] = batch;

        HttpAccessTask downloadFileTask = new HttpAccessTask();
        downloadFileTask.setContext(context);
        downloadFileTask.setTag(255);
        // Listener events are relayed one to one, except that onInvalid is reported as onFailed.
        downloadFileTask.setListener(new BroadcastHelper.ExecutionListener() {
            @Override
            public void onProgress(long progress) {
                Log.d("Ota", "downloadFile: onProgress = " + progress);
                if (callback != null)
                    callback.onProgress(progress);
            }

            @Override
            public void onFinished() {
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onStart() {
                if (callback != null)
                    callback.onStart();
            }

            @Override
            public void onCancelled() {
                if (callback != null)
                    callback.onCancelled();
            }

            @Override
            public void onInvalid() {
                if (callback != null)
                    callback.onFailed();
            }
        });
        downloadFileTask.execute(batches);
    }

    /**
     * Keeps no handle on tasks started by downloadFile; a new BroadcastHelper on the same context
     * issues the cancel.
     */
    public void cancelDownload() {
        BroadcastHelper broadcastHelper = new BroadcastHelper(context);
        broadcastHelper.cancel();
    }
}
