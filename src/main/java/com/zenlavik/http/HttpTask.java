/*
 * Sends one HTTP POST on a background thread as an AsyncTask and hands the outcome back on the
 * main thread, either to a ResultListener or as a broadcast when no listener is set.
 * doInBackground passes the requests to sendRequest, which uses only the first one. It sets up the
 * connection with timeouts, an Accept-Language taken from the context locale and an optional
 * Authorization header, then writes either multipart file parts or URL-encoded form fields. It
 * reads the body as JSON and fills an HttpResult that onPostExecute passes to deliverResult.
 * sendForm is a synchronous, form-only variant that reads the error flag differently. The context
 * and listener fields are read by both paths, so they should be set before the task is executed.
 */
package com.zenlavik.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenlavik.common.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<HttpTask.HttpRequest, Void, HttpTask.HttpResult> {

    /**
     * One file part of a multipart body. The field name becomes the part's form name, and the path
     * is used both to read the bytes and as the part's filename.
     */
    public static class UploadFile {
        private String filePath = null;
        private String fieldName = null;
        private String fileName = null;

        public UploadFile(String path, String key) {
            filePath = path;
            fieldName = key;
            // The full path, directories included, is used as the filename in Content-Disposition
            // and for the MIME lookup.
            fileName = path;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return HttpTask.getMimeType(fileName);
        }

        /**
         * Loads the whole file into memory in 4096-byte chunks. A missing or unreadable file gives
         * an empty array, so the part is still sent but with no content instead of failing the
         * request.
         */
        public byte[] readBytes() {
            try {
                FileInputStream inputStream = new FileInputStream(filePath);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int byteRead = -1;

                while ((byteRead = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, byteRead);
                return outputStream.toByteArray();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new byte[0];
            } catch (IOException e) {
                e.printStackTrace();
                return new byte[0];
            }
        }
    }

    public static String getMimeType(String url) {
        // The extension starts at the last '.', so "a.b.jpg" gives ".JPG". A name with no '.'
        // has no extension and maps to "text/plain".
        int dot = url.lastIndexOf('.');
        // Upper-casing makes the match case-insensitive, so "photo.Png" gives ".PNG" and then
        // "image/png".
        String extension = (dot < 0 ? "" : url.substring(dot)).toUpperCase();

        if (extension.equals(".JPEG") || extension.equals(".JPG")) return "image/jpeg";
        if (extension.equals(".PNG")) return "image/png";
        if (extension.equals(".GIF")) return "image/gif";
        else return "text/plain";
    }


    /**
     * Input for one call. The type and id are echoed into the result. In multipart mode the params
     * map field names to file paths, and otherwise it holds plain form fields. The token, when not
     * null, is sent unchanged as the Authorization header.
     */
    public static class HttpRequest {
        public int type = 0;
        public String id;
        public URL url;
        public Map<Object, Object> params;
        public String token = null;
        public boolean multipart = false;
    }

    /**
     * Outcome handed to the listener or broadcast. sendRequest and sendForm start it with type 80
     * and success false, and keep those values only when they are called with no request.
     */
    public static class HttpResult {
        public int type = 0;
        public String id = "";
        public boolean success = false;
        public String data = "";

        public HttpResult(int _type, boolean _success, String _data) {
            type = _type;
            success = _success;
            data = _data;
        }
    }

    /**
     * No method here assigns it, so connections always write a body and use POST.
     */
    private String httpMethod = "POST";
    private Context context = null;
    private ResultListener listener = null;

    /**
     * Used for the Accept-Language locale and for the upload-progress and result broadcasts. When
     * it is null, the language falls back to "en" and no broadcast is sent.
     */
    public void setContext(Context _context) {
        context = _context;
    }

    /**
     * When set, deliverResult calls it instead of broadcasting the result.
     */
    public void setListener(ResultListener _listener) {
        listener = _listener;
    }

    public static interface ResultListener {
        void onResult(boolean success, int type, String id, String data);
    }

    /**
     * 將參數轉換為<code>key=value&key1=value1</code>的形式
     * Writes all the parameters as <code>key=value&key1=value1</code>
     *
     * @param clParams Parameters for the HTTP request
     * @param os       Stream the encoded parameters are written to
     */
    private void writeFormFields(Map<Object, Object> clParams, DataOutputStream os) {
        StringBuilder builder = new StringBuilder();
        // Keys and values come from two separate iterators, so the pairs line up only because
        // keySet() and values() walk the map in the same order.
        Iterator<Object> iter = clParams.keySet().iterator();
        Iterator<Object> values = clParams.values().iterator();
        try {
            while (iter.hasNext() && values.hasNext()) {
                Object objKey = iter.next();
                Object objVal = values.next();
                // A separator goes before every pair except the first. For example, {a=1, b="x y"}
                // becomes "a=1&b=x+y", since URLEncoder turns the space into '+'.
                if (!builder.toString().equals("")) builder.append("&");
                String Msg1 = URLEncoder.encode(objKey.toString(), "utf-8");
                String Msg2 = URLEncoder.encode(objVal.toString(), "utf-8");
                builder.append(Msg1).append("=").append(Msg2);
            }
            String sResult = builder.toString();
            // A failed write is only printed. The caller goes on to read the response anyway.
            try {
                os.writeBytes(sResult);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each part is the boundary line, a Content-Disposition and Content-Type header, a blank line,
     * the file bytes and a trailing CRLF. With record set, progress is broadcast after each file
     * using integer division, so three files report 33, 66 and 100.
     */
    private void writeFiles(UploadFile[] files, DataOutputStream dos, boolean record) {
        for (int i = 0; i < files.length; i++) {
            StringBuilder fileInfo = new StringBuilder();
            // This boundary must match the one declared in the Content-Type header in sendRequest
            // and the closing line written there.
            fileInfo.append("--****************fD4fH3gL0hK7aI6\r\n");
            fileInfo.append("Content-Disposition: form-data; name=\"").append(files[i].getFieldName()).append("\""
                    + "; filename=" + "\"").append(files[i].getFileName()).append("\"").append("\r\n");
            fileInfo.append("Content-Type: ").append(files[i].getMimeType()).append("\r\n");
            fileInfo.append("\r\n");
            try {
                dos.writeBytes(fileInfo.toString());
                dos.write(files[i].readBytes(), 0, files[i].readBytes().length);
                dos.writeBytes("\r\n");

                if (record && context != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("SECTION_HTTP_UPLOAD_PERCENT", ((i + 1) * 100 / files.length));
                    BroadcastHelper.sendBroadcast(context, "BC_HTTP_UPLOAD_PERCENT", extras);
                }
            } catch (IOException e) {
                // An IOException is rethrown unchecked. sendRequest turns it back into an
                // IOException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * success ends true only for status 200 or 201 with no "error" object in the JSON body. data
     * holds the raw body, with every line ended by CRLF, or the server's error message.
     */
    protected HttpResult sendRequest(HttpRequest... requests) {
        BufferedReader instream = null;
        String result = "";
        boolean containError = false;
        DataOutputStream outstream = null;
        HttpResult httpResult = new HttpResult(80, false, "");
        // With no request there is nothing to send, so the default failed result is returned.
        if (requests.length <= 0) return httpResult;
        Map<Object, Object> params = requests[0].params;
        URL url = requests[0].url;
        httpResult.id = requests[0].id;
        httpResult.type = requests[0].type;
        HttpURLConnection connection = null;

        try {

            Logger.debug("HttpPost", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            // Output is enabled only for POST. getOutputStream below needs it.
            connection.setDoOutput(httpMethod.equals("POST"));
            connection.setUseCaches(false);
            connection.setRequestMethod(httpMethod);
            connection.setRequestProperty("Connection", "keep-alive");
            Locale langId = null;
            // The locale is read only when a context is set.
            if (context != null) langId = context.getResources().getConfiguration().locale;
            String acceptLanguage = null;
            // This gives language and country in lower case joined by '-', so a zh_TW locale sends
            // "zh-tw". A locale without a country gives "en-" rather than "en". This value is
            // never empty, so the "en" fallback below applies only when there is no context or
            // locale.
            if (langId != null)
                acceptLanguage = (langId.getLanguage().toLowerCase() + "-" + langId.getCountry().toLowerCase());

            if (acceptLanguage == null || acceptLanguage.equals("")) {
                acceptLanguage = "en";
            }

            connection.setRequestProperty("Accept-Language", acceptLanguage);
            if (requests[0].token != null)
                connection.setRequestProperty("Authorization", requests[0].token);

            if (requests[0].multipart) // 有要上傳檔案時才設為multipart
            {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=****************fD4fH3gL0hK7aI6");
                connection.setRequestProperty("Accept", "application/image");
                // Null params give an empty array. Entries with a null key or value are skipped,
                // and the array is then trimmed to the files kept.
                UploadFile[] uploadParams = new UploadFile[params == null ? 0 : params.size()];
                HashMap<String, String> fields = new HashMap<String, String>();
                if (params != null) {
                    Iterator<Object> iter = params.keySet().iterator();
                    Iterator<Object> values = params.values().iterator();
                    int i = 0;
                    while (iter.hasNext() && values.hasNext()) {
                        Object objKey = iter.next();
                        Object objVal = values.next();
                        if (objKey != null && objVal != null) {
                            String fieldName = objKey.toString();
                            String filePath = objVal.toString();
                            // Each pair is also sent as a request header named after the field,
                            // with the file path as its value.
                            connection.setRequestProperty(fieldName, filePath);
                            uploadParams[i] = new UploadFile(filePath, fieldName);
                            i++;
                        }
                    }
                    uploadParams = Arrays.copyOf(uploadParams, i);
                }
                // The headers have to be set before connect(). After it, only the body can still
                // be written.
                connection.connect();

                outstream = new DataOutputStream(connection.getOutputStream());
                // writeFiles wraps IOException in a RuntimeException. Unwrapping it here sends
                // write failures to the IOException handler below.
                try {
                    writeFiles(uploadParams, outstream, true);
                } catch (RuntimeException e) {
                    if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
                    throw e;
                }
                // The boundary followed by "--" ends the multipart body. Without it the server
                // sees an unterminated body.
                outstream.writeBytes("--****************fD4fH3gL0hK7aI6--\r\n");
                outstream.flush();
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "*/*");
                connection.connect();
                if (httpMethod.equals("POST")) {
                    outstream = new DataOutputStream(connection.getOutputStream());
                    // Pairs with a null key or value are dropped, because writeFormFields calls
                    // toString on both.
                    Map<Object, Object> clParams = new HashMap<Object, Object>();
                    if (params != null) {
                        Iterator<Object> iter = params.keySet().iterator();
                        Iterator<Object> values = params.values().iterator();
                        while (iter.hasNext() && values.hasNext()) {
                            Object objKey = iter.next();
                            Object objVal = values.next();
                            if (objKey != null && objVal != null) {
                                clParams.put(objKey, objVal);
                            }
                        }
                    }
                    writeFormFields(clParams, outstream);
                    outstream.flush();
                }
            }

            // Reading the status code finishes sending the request and waits, up to the 5000 ms
            // read timeout.
            int stateCode = connection.getResponseCode();
            httpResult.success = (stateCode == HttpURLConnection.HTTP_OK || stateCode == HttpURLConnection.HTTP_CREATED);
            // A non-2xx body is read from the error stream, so the server's error payload still
            // reaches the caller. getErrorStream can be null if there is no body, and that is
            // handled as an IOException.
            InputStream body = (httpResult.success ? connection.getInputStream() : connection.getErrorStream());
            if (body == null) throw new IOException("No response body, code " + stateCode);
            instream = new BufferedReader(new InputStreamReader(body));
            StringBuilder response = new StringBuilder();

            String line = null;
            while ((line = instream.readLine()) != null) response.append(line).append("\r\n");
            result = response.toString();
            // The body must be a JSON object. Otherwise a JSONException is thrown and data stays
            // "", while success can still be true for a 200 response. deliverResult then turns
            // that into a failure when a listener is set.
            JSONObject data = new JSONObject(result);
            // Here "error" must be an object. For {"error":{"message":"bad"}}, data becomes "bad"
            // and success false. A non-object "error" makes getJSONObject throw after containError
            // is already true, so the result fails with empty data.
            if (data.has("error") && !data.isNull("error")) {
                containError = true;
                JSONObject error = data.getJSONObject("error");
                if (containError) result = (error.has("message") && !error.isNull("message")) ? error.getString("message") : result;
            }

            httpResult.data = result;
            Logger.debug("HttpPost", "code = " + stateCode + ",  result =  " + httpResult.data);
            httpResult.success = httpResult.success && !containError;
        } catch (IOException e) {
            e.printStackTrace();
            httpResult.success = httpResult.success && !containError;
        } catch (JSONException e) {
            e.printStackTrace();
            httpResult.success = httpResult.success && !containError;
        } finally {
            // Both streams are closed before disconnect(). A close failure is only printed, so the
            // connection is still released.
            try {
                if (outstream != null) outstream.close();
                if (instream != null) instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }


        return httpResult;
    }


    /**
     * The listener takes priority. A broadcast goes out only when there is no listener and a
     * context is set. Otherwise the result is dropped.
     */
    protected void deliverResult(HttpResult result) {
        if (listener != null) {
            // Empty or blank data is reported to the listener as a failure. The broadcast path
            // has no such filter.
            if (result.data == null || result.data.trim().equals("")) result.success = false;
            listener.onResult(result.success, result.type, result.id, result.data);
        } else if (result != null && context != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("SECTION_HTTP_POST_RESULT", result.success);
            extras.putString("SECTION_HTTP_POST_DATA", result.data);
            extras.putString("SECTION_HTTP_POST_ID", result.id);
            extras.putInt("SECTION_HTTP_POST_TYPE", result.type);
            BroadcastHelper.sendBroadcast(context, "BC_HTTP_POST_FEEDBACK", extras);
        }

        super.onPostExecute(result);
    }


    /**
     * Synchronous version of the form-only branch of sendRequest, for calls made off the main
     * thread without the AsyncTask. It reads only getInputStream, which HttpURLConnection rejects
     * with an IOException for error statuses, so those end with empty data and success false.
     */
    public HttpResult sendForm(HttpRequest... requests) {
        BufferedReader instream = null;
        String result = "";
        boolean containError = false;
        DataOutputStream outstream = null;
        HttpResult httpResult = new HttpResult(80, false, "");
        if (requests.length <= 0) return httpResult;
        Map<Object, Object> params = requests[0].params;
        URL url = requests[0].url;
        httpResult.id = requests[0].id;
        httpResult.type = requests[0].type;
        HttpURLConnection connection = null;

        try {
            Logger.debug("HttpPost", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.setDoOutput(httpMethod.equals("POST"));
            connection.setUseCaches(false);
            connection.setRequestMethod(httpMethod);
            connection.setRequestProperty("Connection", "keep-alive");
            Locale langId = null;
            if (context != null) langId = context.getResources().getConfiguration().locale;
            String acceptLanguage = null;
            if (langId != null)
                acceptLanguage = (langId.getLanguage().toLowerCase() + "-" + langId.getCountry().toLowerCase());

            if (acceptLanguage == null || acceptLanguage.equals("")) {
                acceptLanguage = "en";
            }

            connection.setRequestProperty("Accept-Language", acceptLanguage);
            if (requests[0].token != null)
                connection.setRequestProperty("Authorization", requests[0].token);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "*/*");
            connection.connect();
            if (httpMethod.equals("POST")) {
                outstream = new DataOutputStream(connection.getOutputStream());
                Map<Object, Object> clParams = new HashMap<Object, Object>();
                if (params != null) {
                    Iterator<Object> iter = params.keySet().iterator();
                    Iterator<Object> values = params.values().iterator();
                    while (iter.hasNext() && values.hasNext()) {
                        Object objKey = iter.next();
                        Object objVal = values.next();
                        if (objKey != null && objVal != null) {
                            clParams.put(objKey, objVal);
                        }
                    }
                }

                writeFormFields(clParams, outstream);
                outstream.flush();
            }

            int stateCode = connection.getResponseCode();
            httpResult.success = (stateCode == HttpURLConnection.HTTP_OK || stateCode == HttpURLConnection.HTTP_CREATED);
            // Unlike sendRequest, no error stream is read, so a server's error body never reaches
            // the caller here.
            instream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line = null;
            while ((line = instream.readLine()) != null) response.append(line).append("\r\n");
            result = response.toString();
            JSONObject data = new JSONObject(result);
            if (data.has("error") && !data.isNull("error")) {
                // Here "error" is a top-level flag and the message sits beside it.
                // {"error":true,"message":"x"} gives data "x" and success false. With
                // {"error":false}, the raw body is kept. A flag that is not a boolean throws a
                // JSONException and leaves data empty.
                containError = data.getBoolean("error");
                result = (containError && data.has("message") && !data.isNull("message")) ? data.getString("message") : result;
            }

            httpResult.data = result;
            Logger.debug("HttpPost", "code = " + stateCode + ",  result =  " + httpResult.data);
            httpResult.success = httpResult.success && !containError;
        } catch (IOException e) {
            e.printStackTrace();
            httpResult.success = httpResult.success && !containError;
        } catch (JSONException e) {
            e.printStackTrace();
            httpResult.success = httpResult.success && !containError;
        } finally {
            try {
                if (outstream != null) outstream.close();
                if (instream != null) instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }


        return httpResult;
    }

    /**
     * Runs on the AsyncTask worker thread, so the blocking network calls stay off the main thread.
     */
    @Override
    protected HttpResult doInBackground(HttpRequest... rParams) {
        return sendRequest(rParams);
    }

    /**
     * Runs on the main thread after doInBackground, so the listener and broadcast are delivered
     * there.
     */
    @Override
    protected void onPostExecute(HttpResult httpResult) {
        deliverResult(httpResult);
    }
}
