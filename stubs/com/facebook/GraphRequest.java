// Stands in for the Facebook SDK's GraphRequest and, behind it, the Graph API (Facebook's servers can't be had
// here): answers on the main thread from what it keeps, the user's live videos. Paths: me, me/permissions/<name>
// (DELETE revokes), <user>/live_videos (POST creates one with a stream_url; needs publish_video), <video id> (GET
// fields incl. seconds_left: 14400 until a stream comes in, then the seconds left of the 4 hours a live video may
// last, 0 once ended; POST updates title, description, is_spherical or ends with end_live_video). An unknown id
// answers error 100. The stream_url is an RTMP ingest of its own (stubs/rtmp): a video goes live once the camera
// pushes to it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rtmp.RtmpIngest;

public class GraphRequest {
    private static final Map<String, JSONObject> liveVideos = new HashMap<>();
    private static final Map<String, Long> liveSince = new HashMap<>();
    private static long lastId = 10000;
    private static RtmpIngest ingest;
    private AccessToken accessToken;
    private String graphPath;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;
    private Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest();
        request.setAccessToken(accessToken);
        request.setGraphPath("me");
        request.setCallback(new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
        return request;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        // The whole request runs on the main thread here, and executeAsync returns nothing; the
        // SDK does the network work on a background task and returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                try {
                    response = execute();
                } catch (JSONException | IOException e) {
                    response = error(1, e.getMessage());
                }
                // Progress is reported once, counting parameters rather than bytes, while the SDK
                // reports a POST's upload progress in bytes as it goes.
                if (callback instanceof OnProgressCallback && httpMethod == HttpMethod.POST) {
                    ((OnProgressCallback) callback).onProgress(parameters.size(), parameters.size());
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() throws JSONException, IOException {
        if (accessToken == null) {
            return error(104, "An access token is required to request this resource.");
        }
        String user = accessToken.getUserId();
        String[] path = graphPath.replaceAll("^/+", "").split("/");
        boolean me = path[0].equals("me") || path[0].equals(user);
        if (me && path.length == 1 && httpMethod == HttpMethod.GET) {
            Profile profile = Profile.getCurrentProfile();
            return new GraphResponse(new JSONObject().put("id", user).put("link", "https://www.facebook.com/" + user)
                    .put("name", profile != null && user.equals(profile.getId()) ? profile.getName() : user), null);
        }
        if (me && path.length == 3 && path[1].equals("permissions") && httpMethod == HttpMethod.DELETE) {
            accessToken.getPermissions().remove(path[2]);
            return new GraphResponse(new JSONObject().put("success", true), null);
        }
        if (me && path.length == 2 && path[1].equals("live_videos") && httpMethod == HttpMethod.POST) {
            if (!accessToken.getPermissions().contains("publish_video")) {
                return error(200, "(#200) Requires publish_video permission");
            }
            String id = String.valueOf(++lastId);
            ingest = ingest != null ? ingest : new RtmpIngest();
            JSONObject video = new JSONObject().put("id", id).put("owner", user).put("status", "UNPUBLISHED")
                    .put("stream_url", ingest.address("rtmp") + "/" + id + "?s_key=" + UUID.randomUUID())
                    .put("permalink_url", "/" + user + "/videos/" + id + "/");
            update(video);
            liveVideos.put(id, video);
            return new GraphResponse(new JSONObject().put("id", id).put("stream_url", video.getString("stream_url")), null);
        }
        JSONObject video = path.length == 1 ? liveVideos.get(path[0]) : null;
        if (video == null || !video.getString("owner").equals(user)) {
            return error(100, "Unsupported " + httpMethod.name().toLowerCase() + " request. Object with ID '" + graphPath + "' does not exist");
        }
        if (httpMethod == HttpMethod.POST) {
            if (parameters.getBoolean("end_live_video")) {
                video.put("status", "VOD");
            }
            update(video);
            return new GraphResponse(new JSONObject().put("success", true), null);
        }
        String url = video.getString("stream_url");
        long since = ingest.since(url.substring(url.indexOf('/', "rtmp://".length())));
        if (video.getString("status").equals("UNPUBLISHED") && since != 0) {
            video.put("status", "LIVE");
            liveSince.put(video.getString("id"), since);
        }
        JSONObject answer = new JSONObject();
        for (String field : parameters.getString("fields", "id").split(",")) {
            if (field.equals("seconds_left")) {
                long left = video.getString("status").equals("LIVE") ? (14400000 - System.currentTimeMillis() + liveSince.get(video.getString("id"))) / 1000 : 14400;
                answer.put(field, video.getString("status").equals("VOD") ? 0 : Math.max(0, left));
            } else if (video.has(field)) {
                answer.put(field, video.get(field));
            }
        }
        return new GraphResponse(answer, null);
    }

    private void update(JSONObject video) throws JSONException {
        for (String key : new String[]{"title", "description"}) {
            if (parameters.getString(key) != null) {
                video.put(key, parameters.getString(key));
            }
        }
        if (parameters.containsKey("is_spherical")) {
            video.put("is_spherical", parameters.getBoolean("is_spherical"));
        }
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
