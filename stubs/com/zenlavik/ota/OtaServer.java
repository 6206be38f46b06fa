package com.zenlavik.ota;

// Stand-in for the OTA update API server (ApiUrls.BASE, by default https://testapi.example/v2.1), which cannot be
// had here: a local HTTP server on 127.0.0.1 that serves the software releases, firmware records and files it is
// given, on the routes the client uses (ApiUrls types 19 and 20, and the files behind their download_url). Its
// /auth/client and /auth/refresh take the app's licence key, of which there is none: they always refuse.
// Start it on a port (0 = any free one) and set ApiUrls.BASE = server.base().

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaServer {
    private final HttpServer server;
    private final List<JSONObject> releases = new ArrayList<>();
    private final Map<String, String> firmware = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public OtaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A software release as the API writes it: {id, client_id, version, ..., download_url, created_at, ...}. */
    public synchronized void addRelease(String json) throws JSONException {
        releases.add(new JSONObject(json));
    }

    /** A firmware record {id, name, version, ..., download_url, ...}, served under its id. */
    public synchronized void addFirmware(String json) throws JSONException {
        firmware.put(new JSONObject(json).getString("id"), json);
    }

    /** The bytes served at path (a download_url). */
    public synchronized void addFile(String path, byte[] data) {
        files.put(path, data);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/auth/")) {
                code = 401;
                body = error("no licence key matches this app");
            } else if (path.matches("/clients/([^/]+/)?sw_updates")) {
                // one app: every release is its own, whatever client id a token gave; without a token (/auth
                // refuses) the id is empty and the client's URL collapses to /clients/sw_updates
                List<JSONObject> list = new ArrayList<>(releases);
                final String sort = query.get("sort");
                if (sort != null)
                    list.sort((a, b) -> a.optString(sort).compareTo(b.optString(sort)));
                if ("desc".equals(query.get("order")))
                    Collections.reverse(list);
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : list.size();
                JSONArray items = new JSONArray();
                for (int i = 0; i < Math.min(limit, list.size()); i++)
                    items.put(list.get(i));
                body = new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/fw_updates/") && firmware.containsKey(path.substring(12))) {
                body = firmware.get(path.substring(12)).getBytes(StandardCharsets.UTF_8);
            } else if (files.containsKey(path)) {
                body = files.get(path);
            } else {
                code = 404;
                body = error("not found: " + path);
            }
        } catch (JSONException | NumberFormatException e) {
            code = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        // a fixed length: the client's progress is bytes received * 100 / Content-Length
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":{\"message\":" + JSONObject.quote(message) + "}}").getBytes(StandardCharsets.UTF_8);
    }
}
