// Stands in for the YouTube Data API v3 server (Google's servers can't be had here): a small HTTP server on
// 127.0.0.1 for the calls the app makes (liveBroadcasts insert/list/update/bind/transition/delete, liveStreams
// insert/list, videoCategories list, videos list/update), answering in the API's JSON and error formats from what it
// keeps: each user's (the request's bearer token's) broadcasts (each one a video, whose category it keeps too) and
// streams. A broadcast is "created", "ready" once bound to a stream, and goes through testStarting/testing and
// liveStarting/live to complete as its transitions ask (a "...Starting" status is reached by the next read); testing
// and live need the bound stream to be active, which it is while its ingestion address (an RTMP ingest of this
// server's) receives a push. The app reaches it through the setting YouTubeSignInManager.rootUrl = url().
package youtube;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamHealthStatus;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoCategorySnippet;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import rtmp.RtmpIngest;

public class YouTubeServer {
    private static final JsonFactory JSON = new GsonFactory();
    /** The video categories (id, title), all assignable but "18", as YouTube lists them for the US. */
    private static final String[] CATEGORIES = {"1", "Film & Animation", "2", "Autos & Vehicles", "10", "Music",
        "15", "Pets & Animals", "17", "Sports", "18", "Short Movies", "19", "Travel & Events", "20", "Gaming",
        "22", "People & Blogs", "23", "Comedy", "24", "Entertainment", "25", "News & Politics", "26", "Howto & Style",
        "27", "Education", "28", "Science & Technology"};

    public final RtmpIngest ingest;
    /** One line per request: "METHOD path?query". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final Map<String, LiveBroadcast> broadcasts = new LinkedHashMap<>();
    private final Map<String, String> categories = new HashMap<>();
    private final Map<String, LiveStream> streams = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();

    /** An answer in the API's error format: HTTP code, reason and message. */
    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public YouTubeServer(int port) throws IOException {
        ingest = new RtmpIngest();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    /** The API's root URL here (what YouTube.DEFAULT_ROOT_URL is for Google's). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        server.stop(0);
        ingest.stop();
    }

    /** A broadcast as the server keeps it, or null. */
    public synchronized LiveBroadcast broadcast(String id) {
        return broadcasts.get(id);
    }

    /** A stream as the server keeps it, or null. */
    public synchronized LiveStream stream(String id) {
        return streams.get(id);
    }

    private void handle(HttpExchange ex) throws IOException {
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any bearer token is taken as a user id without a check; YouTube validates the token and
        // refuses a bad one with 401.
        String user = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Map<String, String> q = new HashMap<>();
        for (String pair : (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        InputStream body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        GenericJson answer;
        int code = 200;
        try {
            if (user == null) {
                throw new ApiError(401, "required", "Login Required.");
            }
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/youtube/v3/".length());
            synchronized (this) {
                answer = answer(call, user, q, body);
            }
        } catch (ApiError e) {
            GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
            info.setDomain("youtube.api");
            info.setReason(e.reason);
            info.setMessage(e.getMessage());
            GoogleJsonError error = new GoogleJsonError();
            error.setCode(e.code);
            error.setMessage(e.getMessage());
            error.setErrors(Collections.singletonList(info));
            answer = new GenericJson().set("error", error);
            code = e.code;
        }
        byte[] out = answer != null ? JSON.toByteArray(answer) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(answer != null ? code : 204, answer != null ? out.length : -1);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private GenericJson answer(String call, String user, Map<String, String> q, InputStream body) throws IOException, ApiError {
        // A read with no part is answered here with only id and kind; YouTube refuses any call
        // that lacks part.
        String part = q.get("part");
        switch (call) {
            case "POST liveBroadcasts": {
                LiveBroadcast given = take(JSON.fromInputStream(body, StandardCharsets.UTF_8, LiveBroadcast.class), part);
                checkTitle(given.getSnippet() != null ? given.getSnippet().getTitle() : null);
                if (given.getSnippet().getScheduledStartTime() == null) {
                    throw new ApiError(400, "scheduledStartTimeRequired", "Scheduled start time required.");
                }
                LiveBroadcast broadcast = given.setId(newId(11)).setKind("youtube#liveBroadcast");
                // The channel id is "UC" plus the bearer token, not one of YouTube's 24-character
                // channel ids.
                broadcast.getSnippet().setChannelId("UC" + user).setPublishedAt(new DateTime(System.currentTimeMillis()));
                broadcast.setStatus((given.getStatus() != null ? given.getStatus() : new LiveBroadcastStatus()).setLifeCycleStatus("created"));
                if (broadcast.getStatus().getPrivacyStatus() == null) {
                    broadcast.getStatus().setPrivacyStatus("private");
                }
                broadcast.setContentDetails((given.getContentDetails() != null ? given.getContentDetails() : new LiveBroadcastContentDetails()).setBoundStreamId(null));
                if (broadcast.getContentDetails().getProjection() == null) {
                    broadcast.getContentDetails().setProjection("rectangular");
                }
                broadcasts.put(broadcast.getId(), broadcast);
                owners.put(broadcast.getId(), user);
                categories.put(broadcast.getId(), "22");
                return show(broadcast, part);
            }
            case "GET liveBroadcasts": {
                List<LiveBroadcast> items = new ArrayList<>();
                for (String id : ids(q)) {
                    LiveBroadcast broadcast = owned(broadcasts, id, user);
                    if (broadcast != null) {
                        // a transition asked for is done by the time the broadcast is read again
                        String status = broadcast.getStatus().getLifeCycleStatus();
                        // Statuses change only here and in transition; YouTube also takes time to
                        // leave the starting states and can start or stop a broadcast by itself
                        // when auto start or auto stop is on.
                        broadcast.getStatus().setLifeCycleStatus(status.equals("testStarting") ? "testing" : status.equals("liveStarting") ? "live" : status);
                        items.add(show(broadcast, part));
                    }
                }
                return new LiveBroadcastListResponse().setKind("youtube#liveBroadcastListResponse").setItems(items);
            }
            case "PUT liveBroadcasts": {
                LiveBroadcast given = take(JSON.fromInputStream(body, StandardCharsets.UTF_8, LiveBroadcast.class), part);
                LiveBroadcast broadcast = broadcastOf(given.getId(), user);
                if (given.getSnippet() != null) {
                    checkTitle(given.getSnippet().getTitle());
                    broadcast.getSnippet().setTitle(given.getSnippet().getTitle()).setDescription(given.getSnippet().getDescription());
                }
                if (given.getStatus() != null && given.getStatus().getPrivacyStatus() != null) {
                    broadcast.getStatus().setPrivacyStatus(given.getStatus().getPrivacyStatus());
                }
                if (given.getContentDetails() != null && given.getContentDetails().getProjection() != null) {
                    broadcast.getContentDetails().setProjection(given.getContentDetails().getProjection());
                }
                return show(broadcast, part);
            }
            case "DELETE liveBroadcasts":
                broadcastOf(q.get("id"), user);
                broadcasts.remove(q.get("id"));
                return null;
            case "POST liveBroadcasts/bind": {
                LiveBroadcast broadcast = broadcastOf(q.get("id"), user);
                String streamId = q.get("streamId");
                if (streamId != null && owned(streams, streamId, user) == null) {
                    throw new ApiError(404, "liveStreamNotFound", "Stream not found");
                }
                broadcast.getContentDetails().setBoundStreamId(streamId);
                String status = broadcast.getStatus().getLifeCycleStatus();
                if (status.equals("created") || status.equals("ready")) {
                    broadcast.getStatus().setLifeCycleStatus(streamId != null ? "ready" : "created");
                }
                return show(broadcast, part);
            }
            case "POST liveBroadcasts/transition":
                return show(transition(broadcastOf(q.get("id"), user), q.get("broadcastStatus")), part);
            case "POST liveStreams": {
                LiveStream stream = take(JSON.fromInputStream(body, StandardCharsets.UTF_8, LiveStream.class), part);
                if (stream.getCdn() == null || !"rtmp".equals(stream.getCdn().getIngestionType())) {
                    throw new ApiError(400, "invalidIngestionType", "Ingestion type must be rtmp.");
                }
                stream.setId(newId(20)).setKind("youtube#liveStream");
                if (stream.getCdn().getResolution() == null) {
                    stream.getCdn().setResolution(stream.getCdn().getFormat());
                }
                stream.getCdn().setIngestionInfo(new IngestionInfo().setIngestionAddress(ingest.address("live2"))
                        .setStreamName(newId(4) + "-" + newId(4) + "-" + newId(4) + "-" + newId(4)));
                streams.put(stream.getId(), stream);
                owners.put(stream.getId(), user);
                return show(stream, part);
            }
            case "GET liveStreams": {
                List<LiveStream> items = new ArrayList<>();
                for (String id : ids(q)) {
                    LiveStream stream = owned(streams, id, user);
                    if (stream != null) {
                        items.add(show(stream, part));
                    }
                }
                return new LiveStreamListResponse().setKind("youtube#liveStreamListResponse").setItems(items);
            }
            case "GET videoCategories": {
                List<VideoCategory> items = new ArrayList<>();
                // Parameters are ignored and the US list is always given; YouTube's call needs an
                // id or regionCode filter and answers per region.
                for (int i = 0; i < CATEGORIES.length; i += 2) {
                    items.add(new VideoCategory().setId(CATEGORIES[i]).setKind("youtube#videoCategory").setSnippet(new VideoCategorySnippet()
                            .setTitle(CATEGORIES[i + 1]).setAssignable(!CATEGORIES[i].equals("18")).setChannelId("UCBR8-60-B28hp2BmDPdntcQ")));
                }
                return new VideoCategoryListResponse().setKind("youtube#videoCategoryListResponse").setItems(items);
            }
            case "GET videos": {
                List<Video> items = new ArrayList<>();
                for (String id : ids(q)) {
                    // Only the caller's own broadcasts are found here; YouTube's videos list
                    // returns any public or unlisted video by id, uploads included.
                    LiveBroadcast broadcast = owned(broadcasts, id, user);
                    if (broadcast != null) {
                        items.add(keep(video(broadcast), part));
                    }
                }
                return new VideoListResponse().setKind("youtube#videoListResponse").setItems(items);
            }
            case "PUT videos": {
                Video given = take(JSON.fromInputStream(body, StandardCharsets.UTF_8, Video.class), part);
                LiveBroadcast broadcast = owned(broadcasts, given.getId(), user);
                if (broadcast == null) {
                    throw new ApiError(404, "videoNotFound", "The video that you are trying to update cannot be found.");
                }
                if (given.getSnippet() != null) {
                    checkTitle(given.getSnippet().getTitle());
                    if (!assignable(given.getSnippet().getCategoryId())) {
                        throw new ApiError(400, "invalidCategoryId", "The snippet.categoryId property specifies an invalid category ID.");
                    }
                    broadcast.getSnippet().setTitle(given.getSnippet().getTitle()).setDescription(given.getSnippet().getDescription());
                    categories.put(broadcast.getId(), given.getSnippet().getCategoryId());
                }
                return keep(video(broadcast), part);
            }
            default:
                throw new ApiError(404, "notFound", "Not Found");
        }
    }

    /** Moves a broadcast's life cycle as asked; testing and live need its stream active. */
    private LiveBroadcast transition(LiveBroadcast broadcast, String to) throws ApiError {
        String status = broadcast.getStatus().getLifeCycleStatus();
        String starting = "testing".equals(to) ? "testStarting" : "live".equals(to) ? "liveStarting" : to;
        // Live is reached only from testing here, whatever the monitor stream setting; YouTube
        // lets a broadcast whose monitor stream is disabled go from ready straight to live.
        List<String> from = to == null ? null : to.equals("testing") ? Arrays.asList("ready")
                : to.equals("live") ? Arrays.asList("testing") : to.equals("complete") ? Arrays.asList("testStarting", "testing", "liveStarting", "live") : null;
        if (from == null) {
            throw new ApiError(400, "invalidValue", "Invalid value for parameter broadcastStatus.");
        } else if (status.equals(to) || status.equals(starting)) {
            throw new ApiError(403, "redundantTransition", "Redundant transition");
        } else if (!from.contains(status)) {
            throw new ApiError(403, "invalidTransition", "Invalid transition");
        } else if (!to.equals("complete") && !active(streams.get(broadcast.getContentDetails().getBoundStreamId()))) {
            throw new ApiError(403, "errorStreamInactive", "Stream is inactive");
        }
        broadcast.getStatus().setLifeCycleStatus(starting);
        return broadcast;
    }

    /** A broadcast's video: the same title and description, and the category it was given. */
    private Video video(LiveBroadcast broadcast) {
        return new Video().setId(broadcast.getId()).setKind("youtube#video").setSnippet(new VideoSnippet().setTitle(broadcast.getSnippet().getTitle())
                .setDescription(broadcast.getSnippet().getDescription()).setCategoryId(categories.get(broadcast.getId())).setChannelId(broadcast.getSnippet().getChannelId()));
    }

    private boolean active(LiveStream stream) {
        IngestionInfo info = stream != null ? stream.getCdn().getIngestionInfo() : null;
        return info != null && ingest.since(info.getIngestionAddress().replaceFirst("^rtmp://[^/]+", "") + "/" + info.getStreamName()) != 0;
    }

    private LiveBroadcast broadcastOf(String id, String user) throws ApiError {
        LiveBroadcast broadcast = owned(broadcasts, id, user);
        if (broadcast == null) {
            throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found");
        }
        return broadcast;
    }

    private <T> T owned(Map<String, T> resources, String id, String user) {
        return user.equals(owners.get(id)) ? resources.get(id) : null;
    }

    /**
     * Only the id filter is known here; YouTube's list calls also take others, such as mine, and
     * broadcastStatus for broadcasts.
     */
    private static List<String> ids(Map<String, String> q) throws ApiError {
        if (q.get("id") == null) {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id");
        }
        return Arrays.asList(q.get("id").split(","));
    }

    private static void checkTitle(String title) throws ApiError {
        if (title == null || title.trim().isEmpty() || title.length() > 100) {
            throw new ApiError(400, "invalidTitle", "The title must be between 1 and 100 characters long.");
        }
    }

    private static boolean assignable(String categoryId) {
        for (int i = 0; i < CATEGORIES.length; i += 2) {
            if (CATEGORIES[i].equals(categoryId)) {
                return !categoryId.equals("18");
            }
        }
        return false;
    }

    /** The resource with only the parts a write names (id and kind always). */
    private static <T extends GenericJson> T take(T resource, String part) throws ApiError {
        if (part == null) {
            throw new ApiError(400, "required", "Required parameter: part");
        }
        return keep(resource, part);
    }

    /** A copy of a kept resource with only the parts a read names; a stream's status is read from its ingest. */
    @SuppressWarnings("unchecked")
    private <T extends GenericJson> T show(T resource, String part) {
        if (resource instanceof LiveStream) {
            // A stream is "active" with health "good" only while pushed to, else "ready" and
            // "noData"; YouTube also reports "inactive" once a push ends and rates health from the
            // incoming video.
            boolean active = active((LiveStream) resource);
            ((LiveStream) resource).setStatus(new LiveStreamStatus().setStreamStatus(active ? "active" : "ready")
                    .setHealthStatus(new LiveStreamHealthStatus().setStatus(active ? "good" : "noData")));
        }
        return keep((T) resource.clone(), part);
    }

    private static <T extends GenericJson> T keep(T resource, String part) {
        List<String> parts = Arrays.asList((part == null ? "" : part).split(","));
        for (String name : new ArrayList<>(resource.keySet())) {
            if (name.equals("id") || name.equals("kind") || parts.contains(name)) {
                continue;
            } else if (resource.getClassInfo().getFieldInfo(name) != null) {
                resource.set(name, null);
            } else {
                resource.remove(name);
            }
        }
        return resource;
    }

    private static String newId(int length) {
        // Hex characters only; YouTube's ids also use letters of both cases, '-' and '_'.
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }
}
