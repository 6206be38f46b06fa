/*
 * Drives one YouTube live broadcast through the YouTube Data API. It creates a broadcast and an
 * RTMP stream bound to it, loads and edits the broadcast's settings, moves it through testing to
 * live, completes it and deletes it. Each public operation stores its callback in an inherited
 * field and runs a private AsyncTask: doInBackground makes the blocking API calls and packs the
 * outcome into a LiveRequest, then onPostExecute updates state and liveInfo and notifies the
 * callback. setStreamEnabled starts a thread that refreshes the lifecycle state every 3 seconds
 * and, when enabled, starts the broadcast once it reaches WAIT_START. Privacy, resolution and
 * category options are indexes into lists that fetchDetails and its load fill, so those options
 * are skipped until the lists exist.
 */
package com.zenlavik.fnmulticam.live.youtube;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.live.StreamErrors;
import com.zenlavik.fnmulticam.live.model.BroadcastInfo;
import com.zenlavik.fnmulticam.live.item.IdTitleItem;
import com.zenlavik.fnmulticam.live.item.TitleHolder;
import com.zenlavik.fnmulticam.live.item.TitleItem;
import com.zenlavik.fnmulticam.live.request.LiveRequest;
import com.zenlavik.common.Logger;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Inherited fields such as state, liveInfo, streamId, the callbacks and the two key lists are
 * shared by two sides: each task's handleResult on the UI thread, and the polling thread, which
 * reads state and liveInfo.
 */
public class YouTubeLiveStream extends LiveStream2 {

    private Context context;
    /**
     * Supplies the YouTube client passed to every task and the signed-in check the poller makes
     * before each refresh.
     */
    private YouTubeSignInManager session;
    /**
     * Set by release() to end the polling loop started in setStreamEnabled; the last loop to exit
     * resets it to false so a later setStreamEnabled call can poll again.
     */
    private boolean stopRequested = false;
    /**
     * Counts the polling threads still running. It goes up before each thread starts and down as
     * each exits, so only the last thread out clears stopRequested.
     */
    private final AtomicInteger activePollers = new AtomicInteger();
    /**
     * Set by the poller when it launches StartBroadcastTask, so later polls that still see
     * WAIT_START do not launch a second one. StartBroadcastTask clears it only when it fails, so
     * after a success the poller never starts the broadcast again.
     */
    private boolean startRequested = false;

    /**
     * A stream built with both a broadcast id and an RTMP link begins as CREATED; if either is
     * null it begins as IDLE and needs createLiveBroadcast() first.
     */
    public YouTubeLiveStream(Context context, String broadcastId, String rtmpLink, String streamId) {
        this.context = context;
        this.streamId = streamId;
        state = (broadcastId != null && rtmpLink != null) ? State.CREATED : State.IDLE;
        // liveInfo keeps the id and link even when they are null; every task reads the broadcast
        // id from here at the moment it is launched.
        liveInfo = new BroadcastInfo();
        liveInfo.setBroadcastId(broadcastId);
        liveInfo.setRtmpLink(rtmpLink);
        session = YouTubeSignInManager.getInstance(context);
        // Both lists must exist before getTags or getCategories is called, because those return
        // the fields themselves.
        initCreateKeys();
        initEditKeys();
    }

    /**
     * Fills tagList with the six option keys that CreateBroadcastTask reads from the create
     * options map.
     */
    private void initCreateKeys() {
        tagList = new ArrayList<>();
        tagList.add("broadcast_title");
        tagList.add("broadcast_description");
        tagList.add("broadcast_privacy");
        tagList.add("broadcast_category");
        tagList.add("broadcast_resolution");
        tagList.add("broadcast_degrees");
    }

    @Override
    protected void release() {
        // A thread that is asleep wakes, sees the flag at its loop check and exits. A thread
        // already past that check may still queue one more refresh before it stops.
        stopRequested = true;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    @Override
    public void createLiveBroadcast(Fragment fragment, HashMap<String, Object> createOptions, CreateCallback call) {
        // The field is replaced on every call, so if a second create starts before the first
        // finishes, both results go to the newer callback.
        createCallback = call;
        // Options are read on the worker thread. Privacy, resolution and category values must be
        // Integer and degrees a Boolean, or the casts there throw, and no catch below handles
        // that.
        new CreateBroadcastTask().execute(session.getYouTube(), createOptions);
    }

    @Override
    public void fetchDetails(StatusCallback call) {
        // eventListener receives the start, success and failure of this load.
        eventListener = call;
        // The order of these lists fixes what an option index means: privacy 0 is public, 1
        // private, 2 unlisted. Resolution 0 is 1080p, 1 is 720p and so on down to 4 for 240p.
        // LoadOptionsTask maps server values back to these same positions.
        ArrayList<TitleItem> titles = new ArrayList<>();
        titles.add(new TitleItem("public"));           // 공개
        titles.add(new TitleItem("private"));          // 비공개
        titles.add(new TitleItem("unlisted"));         // 일부공개
        ArrayList<TitleHolder> names = new ArrayList<>();
        names.add(new TitleHolder("1080p"));
        names.add(new TitleHolder("720p"));
        names.add(new TitleHolder("480p"));
        names.add(new TitleHolder("360p"));
        names.add(new TitleHolder("240p"));
        // Set before the task starts, so create and update can turn privacy and resolution indexes
        // into API strings without waiting for the load to finish.
        liveInfo.setTitles(titles);
        liveInfo.setNames(names);
        // With a null broadcast id the task loads only the category list and skips the broadcast,
        // stream and video reads.
        new LoadOptionsTask().execute(session.getYouTube(), liveInfo.getBroadcastId());
    }

    @Override
    public void endLiveBroadcast(CreateCallback call) {
        // Deletes the broadcast on the server. stopLiveBroadcast, by contrast, moves it to
        // complete.
        endCallback = call;
        new DeleteBroadcastTask().execute(session.getYouTube(), liveInfo.getBroadcastId());
    }

    @Override
    public void setStatusListener(EventCallback call) {
        // listener is the one callback every task notifies when the state changes. Results of the
        // poller's refreshes reach only this listener.
        listener = call;
    }

    @Override
    public void updateBroadcast(HashMap<String, Object> updateOptions, CreateCallback call) {
        updateCallback = call;
        // The broadcast id is read here on the calling thread, so a create that finishes later
        // does not change which broadcast this update targets.
        new UpdateBroadcastTask().execute(session.getYouTube(), liveInfo.getBroadcastId(), updateOptions);
    }

    @Override
    protected void setStreamEnabled(final boolean enabled) {
        // Each call starts a new thread while earlier ones keep running. Two calls therefore mean
        // two refreshes every 3 seconds until release(), and each thread keeps its own copy of
        // enabled.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    try {
                        // Without sign-in, a client or a broadcast id the refresh is skipped but
                        // the sleep still happens. The loop therefore keeps waiting, for example
                        // until a create finishes and sets the id.
                        if (session.isSignedIn()
                                && session.getYouTube() != null
                                && liveInfo.getBroadcastId() != null) {
                            // The refresh result arrives later on the UI thread, so the state
                            // checked just below comes from an earlier poll, not from this one.
                            new RefreshStatusTask().execute(session.getYouTube(), liveInfo.getBroadcastId());
                            // Example: enabled is true, and an earlier refresh mapped lifecycle
                            // testing with health good to WAIT_START. This pass then launches
                            // StartBroadcastTask once, and startRequested blocks repeats while it
                            // runs or after it succeeds.
                            if (enabled
                                    && !startRequested
                                    && state == State.WAIT_START) {
                                startRequested = true;
                                new StartBroadcastTask().execute(session.getYouTube(), liveInfo.getBroadcastId());
                            }
                        }
                        // The 3000 ms sleep sets both the refresh rate and how soon a release() is
                        // noticed.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the current sleep short. The loop continues until
                        // stopRequested is set.
                        e.printStackTrace();
                    }
                }
                // Reset by the last poller to exit so the flag does not also stop a poller started later.
                if (activePollers.decrementAndGet() == 0 && stopRequested) {
                    stopRequested = false;
                }
            }
        });
        // The counter goes up before start so that a thread which exits at once, because
        // stopRequested is already set, cannot take the count below zero and miss the reset.
        activePollers.incrementAndGet();
        thread.start();
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public void setPublic(boolean isPublic) {
        // Both true and false start a poller that refreshes state. False only means that poller
        // never launches StartBroadcastTask.
        setStreamEnabled(isPublic);
    }

    @Override
    public void stopLiveBroadcast(CreateCallback call) {
        stopCallback = call;
        // The task transitions the broadcast to complete and then waits for the server to confirm
        // it.
        new EndBroadcastTask().execute(session.getYouTube(), liveInfo.getBroadcastId());
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public BroadcastInfo getLiveInfo() {
        return liveInfo;
    }

    @Override
    public Platform getPlatform() {
        return Platform.YOUTUBE_LIVE;
    }

    @Override
    public ArrayList<String> getTags() {
        // Returns the field itself, so a caller that changes the list changes what later calls
        // see.
        return tagList;
    }

    @Override
    public ArrayList<String> getCategories() {
        // Returns the field itself, filled by initEditKeys.
        return categoryList;
    }

    /**
     * Fills categoryList with the four keys getCategories reports. UpdateBroadcastTask also acts
     * on broadcast_degrees, which is not among them.
     */
    public void initEditKeys() {
        categoryList = new ArrayList<>();
        categoryList.add("broadcast_title");
        categoryList.add("broadcast_description");
        categoryList.add("broadcast_privacy");
        categoryList.add("broadcast_category");
    }

    /**
     * Makes the broadcast, makes an RTMP stream, binds the two, then optionally sets the video
     * category. Options are indexes into the lists filled by fetchDetails, so a privacy, resolution
     * or category value out of range throws IndexOutOfBoundsException, which is not caught here.
     */
    private class CreateBroadcastTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            // args arrive in the order createLiveBroadcast passes them: the client, then the
            // options map.
            YouTube mService = (YouTube) args[0];
            HashMap update = (HashMap) args[1];
            String id = null;
            LiveRequest request;
            // A null client is reported with the -4 message. Every handleResult checks for that
            // message first and calls onServiceUnavailable.
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The scheduled start is 5000 ms after now: a call at time t ms schedules t +
                    // 5000 ms.
                    long unixTime = System.currentTimeMillis() + 5000;
                    Date date = new Date();
                    date.setTime(unixTime);

                    LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
                    if (update.get("broadcast_title") != null) {
                        broadcastSnippet.setTitle((String) update.get("broadcast_title"));
                    }
                    if (update.get("broadcast_description") != null) {
                        broadcastSnippet.setDescription((String) update.get("broadcast_description"));
                    }
                    broadcastSnippet.setScheduledStartTime(new DateTime(date));
                    LiveBroadcastStatus status = new LiveBroadcastStatus();
                    // Example: privacy 2 picks the third title, unlisted. While titles is unset,
                    // the status goes out with no privacy value.
                    if (update.get("broadcast_privacy") != null && getLiveInfo().getTitles() != null) {
                        status.setPrivacyStatus(getLiveInfo().getTitles().get((int) update.get("broadcast_privacy")).getTitle());
                    }
                    LiveBroadcast broadcast = new LiveBroadcast();
                    broadcast.setKind("youtube#liveBroadcast");
                    broadcast.setSnippet(broadcastSnippet);
                    // true sends projection 360 and false sends rectangular. Without the key,
                    // contentDetails is not set at all.
                    if (update.get("broadcast_degrees") != null) {
                        broadcast.setContentDetails(new LiveBroadcastContentDetails().setProjection((boolean) update.get("broadcast_degrees")
                                ? "360" : "rectangular"));
                    }
                    broadcast.setStatus(status);

                    // The insert asks for the snippet, status and contentDetails parts, which
                    // match the fields set above. The returned id is used for the bind.
                    LiveBroadcast returnedBroadcast = mService.liveBroadcasts().
                            insert("snippet,status,contentDetails", broadcast).execute();

                    LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
                    if (update.get("broadcast_title") != null) {
                        streamSnippet.setTitle((String) update.get("broadcast_title"));
                    }
                    if (update.get("broadcast_description") != null) {
                        streamSnippet.setDescription((String) update.get("broadcast_description"));
                    }
                    CdnSettings cdnSettings = new CdnSettings();
                    // Example: resolution 1 picks names entry 720p as the CDN format. Without the
                    // key or the names list, no format is sent.
                    if (update.get("broadcast_resolution") != null && getLiveInfo().getNames() != null) {
                        cdnSettings.setFormat(getLiveInfo().getNames().get((int) update.get("broadcast_resolution")).getTitle());
                    }
                    // With RTMP ingestion, the returned stream carries the ingestion address and
                    // stream name used for streamKey below.
                    cdnSettings.setIngestionType("rtmp");
                    LiveStream stream = new LiveStream();
                    stream.setKind("youtube#liveBroadcast");
                    stream.setSnippet(streamSnippet);
                    stream.setCdn(cdnSettings);

                    LiveStream returnedStream = mService.liveStreams().
                            insert("snippet,cdn", stream).execute();

                    // Binding ties the new stream to the broadcast, so video pushed to that stream
                    // feeds this broadcast. The id from the bind response becomes the stored
                    // broadcast id.
                    YouTube.LiveBroadcasts.Bind bind = mService.liveBroadcasts().
                            bind(returnedBroadcast.getId(), "id,contentDetails");
                    bind.setStreamId(returnedStream.getId());
                    LiveBroadcast bindResponse = bind.execute();

                    id = bindResponse.getId();
                    // streamKey is the full RTMP target: the ingestion address, a slash, then the
                    // stream name. On success handleResult stores it as liveInfo's RTMP link.
                    String streamKey = returnedStream.getCdn().getIngestionInfo().getIngestionAddress() +
                            "/" + returnedStream.getCdn().getIngestionInfo().getStreamName();

                    // Category is set only after binding because the broadcast id also serves as
                    // the video id; it is skipped when fetchDetails has not filled the category
                    // entries.
                    if (update.get("broadcast_category") != null && getLiveInfo().getEntries() != null) {
                        VideoSnippet snippet = new VideoSnippet();
                        if(update.get("broadcast_title") != null) {
                            snippet.setTitle((String) update.get("broadcast_title"));
                        }
                        if(update.get("broadcast_description") != null) {
                            snippet.setDescription((String) update.get("broadcast_description"));
                        }
                        // The index picks one of the categories LoadOptionsTask loaded, and that
                        // entry's numeric id is sent as a string.
                        snippet.setCategoryId(String.valueOf(getLiveInfo()
                                .getEntries().get((int) update.get("broadcast_category")).getId()));
                        Video video = new Video();
                        video.setSnippet(snippet);
                        // The snippet update carries title and description again alongside the
                        // category, whenever the options hold them.
                        video.setId(id);
                        video.setKind("youtube#video");
                        mService.videos().update("snippet", video).execute();
                    }

                    // Success carries the options map back so handleResult can copy it into
                    // liveInfo, with the broadcast id in channelId and the RTMP target in
                    // streamKey.
                    request = new LiveRequest(true).setExtras(update).setChannelId(id).setStreamKey(streamKey);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    // Only the first API error's message and reason are kept. handleResult reads
                    // the reason back through getTitle to recognise a missing broadcast.
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any other I/O failure is reported with the -6 message and handled as a plain
                    // error.
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the caller hears onStart
            // first.
            if (createCallback != null) {
                createCallback.onStart(YouTubeLiveStream.this);
            }
        }

        /**
         * Runs on the UI thread after doInBackground. For a failure, the message put into the
         * LiveRequest is read back here through getBroadcastId and passed on to the callback.
         */
        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                liveInfo.setBroadcastId(result.getChannelId());
                liveInfo.setRtmpLink(result.getStreamKey());
                if (result.getExtras().get("broadcast_title") != null) {
                    liveInfo.setTitle((String) result.getExtras().get("broadcast_title"));
                }
                if (result.getExtras().get("broadcast_description") != null) {
                    liveInfo.setDescription((String) result.getExtras().get("broadcast_description"));
                }
                if (result.getExtras().get("broadcast_privacy") != null) {
                    liveInfo.setPrivacy((int) result.getExtras().get("broadcast_privacy"));
                }
                if (result.getExtras().get("broadcast_category") != null) {
                    liveInfo.setCategory((int) result.getExtras().get("broadcast_category"));
                }
                if (result.getExtras().get("broadcast_resolution") != null) {
                    liveInfo.setResolution((int) result.getExtras().get("broadcast_resolution"));
                }
                if (result.getExtras().get("broadcast_degrees") != null) {
                    liveInfo.setDegrees((boolean) result.getExtras().get("broadcast_degrees"));
                }

                // The listener hears about a change only when the state actually changes, while
                // createCallback gets onSuccess on every successful create.
                if (state != State.CREATED) {
                    state = State.CREATED;
                    if (listener != null) {
                        listener.onStateChanged(YouTubeLiveStream.this);
                    }
                }
                if (createCallback != null) {
                    createCallback.onSuccess(YouTubeLiveStream.this);
                }
            } else {
                // Failures split three ways. The -4 message means there was no client. The reasons
                // missingRequiredParameter or liveBroadcastNotFound mean the broadcast is gone, so
                // the state becomes DELETED. Anything else goes to onError.
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    if (createCallback != null) {
                        createCallback.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (createCallback != null) {
                            createCallback.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        if (createCallback != null) {
                            createCallback.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the assignable video categories for the device region and, when a broadcast id is
     * given, reads that broadcast's current title, description, privacy, projection, resolution
     * and category as indexes matching the lists built in fetchDetails.
     */
    private class LoadOptionsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            YouTube mService = (YouTube) args[0];
            String broadcastId = (String) args[1];
            BroadcastInfo broadcastInfo = new BroadcastInfo();
            LiveRequest request;
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    // The device country picks which categories the server lists, and the device
                    // language picks their display titles.
                    String region = Locale.getDefault().getCountry();
                    String lang = Locale.getDefault().getLanguage();
                    YouTube.VideoCategories.List categoriesList = mService.videoCategories().list("snippet");
                    if (region.equals("TW")) {
                        // Taiwan gets the zh_TW display language instead of the plain language code
                        categoriesList.setHl("zh_TW");
                    } else {
                        categoriesList.setHl(lang);
                    }
                    categoriesList.setRegionCode(region);
                    VideoCategoryListResponse category = categoriesList.execute();
                    ArrayList<IdTitleItem> categoryHolders = new ArrayList<>();
                    // Only assignable categories are kept, in the server's order. Their positions
                    // become the category indexes that create and update use, and each id is
                    // parsed into an integer.
                    for (int i = 0; i < category.getItems().size(); i++) {
                        if (category.getItems().get(i).getSnippet().getAssignable()) {
                            categoryHolders.add(new IdTitleItem(
                                    Integer.valueOf(category.getItems().get(i).getId()),
                                    category.getItems().get(i).getSnippet().getTitle()));
                        }
                    }
                    broadcastInfo.setEntries(categoryHolders);
                    if (broadcastId != null) {
                        YouTube.LiveBroadcasts.List broadcastsList = mService.liveBroadcasts().list("id,status,snippet,contentDetails");
                        broadcastsList.setId(broadcastId);
                        LiveBroadcastListResponse returnedList = broadcastsList.execute();
                        String streamId = null;
                        // If several items come back the last one wins. With none, the fields keep
                        // BroadcastInfo's defaults and streamId stays null.
                        for (LiveBroadcast broadcast : returnedList.getItems()) {
                            broadcastInfo.setTitle(broadcast.getSnippet().getTitle());
                            broadcastInfo.setDescription(broadcast.getSnippet().getDescription());
                            // Maps back to the positions fetchDetails uses: public 0, private 1,
                            // unlisted 2. Any other value leaves the default.
                            switch (broadcast.getStatus().getPrivacyStatus()) {
                                case "public":
                                    broadcastInfo.setPrivacy(0);
                                    break;
                                case "private":
                                    broadcastInfo.setPrivacy(1);
                                    break;
                                case "unlisted":
                                    broadcastInfo.setPrivacy(2);
                                    break;
                            }
                            // 360 maps to true and rectangular to false; any other projection
                            // leaves the default.
                            switch (broadcast.getContentDetails().getProjection()) {
                                case "360":
                                    broadcastInfo.setDegrees(true);
                                    break;
                                case "rectangular":
                                    broadcastInfo.setDegrees(false);
                                    break;
                            }
                            streamId = broadcast.getContentDetails().getBoundStreamId();
                        }
                        // Resolution belongs to the bound stream, not the broadcast, so a second
                        // request by the bound stream id reads it.
                        YouTube.LiveStreams.List streamsList = mService.liveStreams().list("cdn");
                        streamsList.setId(streamId);
                        LiveStreamListResponse returnedStreamList = streamsList.execute();
                        for (LiveStream stream : returnedStreamList.getItems()) {
                            // Example: 480p gives index 2. A resolution outside these five leaves
                            // the default.
                            switch (stream.getCdn().getResolution()) {
                                case "1080p":
                                    broadcastInfo.setResolution(0);
                                    break;
                                case "720p":
                                    broadcastInfo.setResolution(1);
                                    break;
                                case "480p":
                                    broadcastInfo.setResolution(2);
                                    break;
                                case "360p":
                                    broadcastInfo.setResolution(3);
                                    break;
                                case "240p":
                                    broadcastInfo.setResolution(4);
                                    break;
                            }
                        }
                        if (broadcastInfo.getEntries() != null) {
                            // The broadcast id also serves as the video id, and the category is
                            // read from that video's snippet.
                            YouTube.Videos.List videosList = mService.videos().list("snippet");
                            videosList.setId(broadcastId);
                            VideoListResponse returnedVideoList = videosList.execute();
                            for (Video video : returnedVideoList.getItems()) {
                                // Example: entries with ids 1, 10 and 20 and a video category of
                                // "10" give index 1. With no match the category keeps its default.
                                for (int i = 0; i < broadcastInfo.getEntries().size(); i++) {
                                    if (video.getSnippet().getCategoryId().equals(String.valueOf(
                                            broadcastInfo.getEntries().get(i).getId()))) {
                                        broadcastInfo.setCategory(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Defaults stay in place for anything not found, and handleResult copies them
                    // into liveInfo along with the rest.
                    request = new LiveRequest(true).setBroadcastInfo(broadcastInfo);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the load begins.
            if (eventListener != null) {
                eventListener.onStart(YouTubeLiveStream.this);
            }
        }

        /**
         * On success copies every loaded field, including defaults for any that were not found,
         * over the values in liveInfo; the privacy and resolution lists set in fetchDetails are
         * kept.
         */
        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                liveInfo.setEntries(result.getBroadcastInfo().getEntries());
                liveInfo.setTitle(result.getBroadcastInfo().getTitle());
                liveInfo.setDescription(result.getBroadcastInfo().getDescription());
                liveInfo.setPrivacy(result.getBroadcastInfo().getPrivacy());
                liveInfo.setResolution(result.getBroadcastInfo().getResolution());
                liveInfo.setCategory(result.getBroadcastInfo().getCategory());
                liveInfo.setDegrees(result.getBroadcastInfo().getDegrees());

                if (eventListener != null) {
                    eventListener.onSuccess(YouTubeLiveStream.this);
                }
            } else {
                // Uses the same three-way failure split as create, reported to eventListener, and
                // a missing broadcast also moves the state to DELETED.
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    if (eventListener != null) {
                        eventListener.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (eventListener != null) {
                            eventListener.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        if (eventListener != null) {
                            eventListener.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

    /**
     * The new state comes back through the LiveRequest's listener field. The poller queues one of
     * these tasks every 3 seconds while a broadcast id exists.
     */
    private class RefreshStatusTask extends AsyncTask {// 방송의 생명 주기 상태를 업데이트하기 위해 특정 라이브 방송을 봅니다.

        @Override
        protected Object doInBackground(Object[] args) {
            YouTube mService = (YouTube) args[0];
            String broadcastId = (String) args[1];
            LiveRequest request;
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    YouTube.LiveBroadcasts.List broadcastsList = mService.liveBroadcasts().list("id,status,snippet,contentDetails");
                    broadcastsList.setId(broadcastId);
                    LiveBroadcastListResponse returnedList = broadcastsList.execute();
                    String liveStatus = null;
                    String streamId = null;
                    // The lifecycle status and bound stream id come from the last item returned.
                    // With no items both stay null.
                    for (LiveBroadcast broadcast : returnedList.getItems()) {
                        liveStatus = broadcast.getStatus().getLifeCycleStatus();
                        streamId = broadcast.getContentDetails().getBoundStreamId();
                    }
                    // Stream health shows whether encoder data is reaching the server. noData is
                    // what separates CREATED from WAIT_START below.
                    YouTube.LiveStreams.List streamsList = mService.liveStreams().list("status");
                    streamsList.setId(streamId);
                    LiveStreamListResponse returnedStreamList = streamsList.execute();
                    String streamStatus = null;
                    for (LiveStream stream : returnedStreamList.getItems()) {
                        streamStatus = stream.getStatus().getHealthStatus().getStatus();
                    }
                    State state = null;
                    // If the reply holds no broadcast, state stays null, and handleResult then
                    // stores null as the current state.
                    if (liveStatus != null) {
                        Logger.log("FNYouTubeLiveStream", "lifeCycleStatus : " + liveStatus);
                        Logger.log("FNYouTubeLiveStream", "streamingStatus : " + streamStatus);
                        // && binds tighter than ||, so this reads: ready, testStarting or testing
                        // with noData, or liveStarting with noData, all of which mean CREATED.
                        // Example: testing with health good falls through to WAIT_START, which
                        // lets the poller start the broadcast.
                        if ((liveStatus.equals("ready") || liveStatus.equals("testStarting")
                                || liveStatus.equals("testing")) && streamStatus.equals("noData") ||
                                liveStatus.equals("liveStarting") && streamStatus.equals("noData")) {
                            state = State.CREATED;
                        } else if (liveStatus.equals("live")) {
                            state = State.STREAMING;
                        } else if (liveStatus.equals("complete")) {
                            state = State.COMPLETED;
                        } else {
                            // Any other pairing, such as ready while data is arriving, or any
                            // other lifecycle status, becomes WAIT_START.
                            state = State.WAIT_START;
                        }
                    }
                    request = new LiveRequest(true).setListener(state);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                // Only a changed state notifies the listener, so steady polling stays silent.
                if (state != result.getListener()) {
                    state = result.getListener();
                    if (listener != null) {
                        listener.onStateChanged(YouTubeLiveStream.this);
                    }
                }
            } else {
                // Errors go only to listener, since no per-call callback belongs to a refresh. A
                // failing refresh therefore reports again on every poll.
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    if (listener != null) {
                        listener.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (listener != null) {
                            listener.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the broadcast from its current lifecycle status to live, passing through testing when
     * needed, and waits on the server after each transition. It is launched only by the poller, at
     * most once while startRequested stays set.
     */
    private class StartBroadcastTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            YouTube mService = (YouTube) args[0];
            String broadcastId = (String) args[1];
            boolean isCreated = false, isTesting = false, isLive = false;
            int polls = 0;
            LiveRequest request;
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    YouTube.LiveBroadcasts.List broadcastsList = mService.liveBroadcasts().list("id,status");
                    broadcastsList.setId(broadcastId);
                    LiveBroadcastListResponse returnedList = broadcastsList.execute();
                    for (LiveBroadcast broadcast : returnedList.getItems()) {
                        // ready or testStarting sets only isCreated, so both transitions run.
                        // testing or liveStarting adds isTesting, so only the live transition
                        // runs. live sets all three, so neither runs. Any other status leaves all
                        // three false, skips both transitions and still ends in success.
                        if (broadcast.getStatus().getLifeCycleStatus().equals("ready") ||
                                broadcast.getStatus().getLifeCycleStatus().equals("testStarting")) {
                            isCreated = false;
                            isTesting = false;
                            isLive = false;
                            isCreated = true;
                        } else if (broadcast.getStatus().getLifeCycleStatus().equals("testing") ||
                                broadcast.getStatus().getLifeCycleStatus().equals("liveStarting")) {
                            isCreated = true;
                            isTesting = true;
                            isLive = false;
                        } else if (broadcast.getStatus().getLifeCycleStatus().equals("live")) {
                            isCreated = false;
                            isLive = true;
                            isTesting = true;
                            isCreated = true;
                        }
                    }
                    // Each wait loop polls every 3 seconds until the server reports the target
                    // status, for a minute at most (20 polls): a broadcast that does not get there
                    // (its encoder stopped, or it ended) would hold the serial task queue for good.
                    // Running out, like an API error thrown in the loop, leaves it through the
                    // outer catch.
                    if (isCreated && !isTesting && !isLive) {
                        // The testing transition is requested once. The loop below only waits for
                        // the server to report it.
                        mService.liveBroadcasts().transition("testing", broadcastId, "status").execute();
                        while (!isTesting) {
                            // The post-increment compares the old value, so polls 0 to 19 each
                            // fetch and sleep and the check against 20 throws, about 60 seconds
                            // after the transition.
                            if (polls++ == 20) {
                                throw new IOException("Broadcast not testing");
                            }
                            try {
                                // Reuses the list request built above, which is still set to this
                                // broadcast id and asks only for id and status.
                                LiveBroadcastListResponse returnedList1 = broadcastsList.execute();
                                for (LiveBroadcast broadcast : returnedList1.getItems()) {
                                    if (broadcast.getStatus().getLifeCycleStatus().equals("testing")) {
                                        isTesting = true;
                                    }
                                }
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (isCreated && isTesting && !isLive) {
                        mService.liveBroadcasts().transition("live", broadcastId, "status").execute();
                        // Reset so the live wait gets its own 20 polls, however many the testing
                        // wait used.
                        polls = 0;
                        while (!isLive) {
                            if (polls++ == 20) {
                                throw new IOException("Broadcast not live");
                            }
                            try {
                                LiveBroadcastListResponse returnedList1 = broadcastsList.execute();
                                for (LiveBroadcast broadcast : returnedList1.getItems()) {
                                    if (broadcast.getStatus().getLifeCycleStatus().equals("live")) {
                                        isLive = true;
                                    }
                                }
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached after both waits succeed, or at once when no transition applied.
                    request = new LiveRequest(true);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the transitions begin.
            if (startCallback != null) {
                startCallback.onStart(YouTubeLiveStream.this);
            }
        }

        /**
         * On success the state is set to STREAMING straight away rather than waiting for the next
         * refresh. startRequested stays true, so the poller does not start the broadcast again.
         */
        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                if (state != State.STREAMING) {
                    state = State.STREAMING;
                    if (listener != null) {
                        listener.onStateChanged(YouTubeLiveStream.this);
                    }
                }
                if (startCallback != null) {
                    startCallback.onSuccess(YouTubeLiveStream.this);
                }
            } else {
                // Every failure branch clears startRequested, so a later poll that still sees
                // WAIT_START can try again.
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    startRequested = false;
                    if (startCallback != null) {
                        startCallback.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        startRequested = false;
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (startCallback != null) {
                            startCallback.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        startRequested = false;
                        if (startCallback != null) {
                            startCallback.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Transitions the broadcast to complete, then waits until the server reports that lifecycle
     * status.
     */
    private class EndBroadcastTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            YouTube mService = (YouTube) args[0];
            String broadcastId = (String) args[1];
            boolean isFinished = false;
            LiveRequest request;
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    // If the server refuses the transition, this throws a
                    // GoogleJsonResponseException before any polling starts.
                    mService.liveBroadcasts().transition("complete", broadcastId, "status").execute();
                    // Polls every 3 seconds with no count limit. The loop ends only when the
                    // lifecycle reads complete or a call throws.
                    while (!isFinished) {
                        try {
                            // The list request is rebuilt on each pass and asks only for id and
                            // status.
                            YouTube.LiveBroadcasts.List broadcastsList = mService.liveBroadcasts().list("id,status");
                            broadcastsList.setId(broadcastId);
                            LiveBroadcastListResponse returnedList = broadcastsList.execute();
                            for (LiveBroadcast broadcast : returnedList.getItems()) {
                                if (broadcast.getStatus().getLifeCycleStatus().equals("complete")) {
                                    isFinished = true;
                                }
                            }
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    request = new LiveRequest(true);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        @Override
        protected void onPreExecute() {
            if (stopCallback != null) {
                stopCallback.onStart(YouTubeLiveStream.this);
            }
        }

        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                // On success the state becomes COMPLETED, and the listener hears about it only if
                // the state changed.
                if (state != State.COMPLETED) {
                    state = State.COMPLETED;
                    if (listener != null) {
                        listener.onStateChanged(YouTubeLiveStream.this);
                    }
                }
                if (stopCallback != null) {
                    stopCallback.onSuccess(YouTubeLiveStream.this);
                }
            } else {
                // Uses the same three-way failure split, reported to stopCallback.
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    if (stopCallback != null) {
                        stopCallback.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (stopCallback != null) {
                            stopCallback.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        if (stopCallback != null) {
                            stopCallback.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the broadcast, changes the requested fields on that copy and writes it back, then does
     * the same with the matching video's snippet for the category.
     */
    private class UpdateBroadcastTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            YouTube mService = (YouTube) args[0];
            String broadcastId = (String) args[1];
            HashMap update = (HashMap) args[2];
            LiveRequest request;
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    YouTube.LiveBroadcasts.List broadcastsList = mService.liveBroadcasts().list("status,snippet,contentDetails");
                    broadcastsList.setId(broadcastId);
                    LiveBroadcastListResponse returnedList = broadcastsList.execute();
                    LiveBroadcast broadcast = null;
                    // Edits the last item returned. Because the task reads first, fields the
                    // options leave out keep their server values when written back.
                    for (LiveBroadcast liveBroadcast : returnedList.getItems()) {
                        broadcast = liveBroadcast;
                    }
                    if (update.get("broadcast_title") != null) {
                        broadcast.getSnippet().setTitle((String) update.get("broadcast_title"));
                    }
                    if (update.get("broadcast_description") != null) {
                        broadcast.getSnippet().setDescription((String) update.get("broadcast_description"));
                    }
                    // Example: privacy 1 picks the second title, private. While titles is unset,
                    // the existing privacy is kept.
                    if (update.get("broadcast_privacy") != null && getLiveInfo().getTitles() != null) {
                        broadcast.getStatus().setPrivacyStatus(getLiveInfo().getTitles().get((int)
                                update.get("broadcast_privacy")).getTitle());
                    }
                    if (update.get("broadcast_degrees") != null) {
                        broadcast.getContentDetails().setProjection((boolean) update.get("broadcast_degrees")
                                ? "360" : "rectangular");
                    }

                    // Writes back the same three parts that were read, so only the fields changed
                    // above differ on the server.
                    mService.liveBroadcasts().update("status,snippet,contentDetails", broadcast).execute();

                    // The broadcast id serves as the video id. The video snippet is written back
                    // even when no category is given.
                    YouTube.Videos.List videosList = mService.videos().list("snippet");
                    videosList.setId(broadcastId);
                    VideoListResponse returnedVideoList = videosList.execute();
                    Video vd = null;
                    for (Video video : returnedVideoList.getItems()) {
                        vd = video;
                    }
                    // The index picks a loaded category entry, whose id becomes the video's
                    // category id.
                    if (update.get("broadcast_category") != null && getLiveInfo().getEntries() != null) {
                        vd.getSnippet().setCategoryId(String.valueOf(getLiveInfo().getEntries()
                                .get((int) update.get("broadcast_category")).getId()));
                    }
                    mService.videos().update("snippet", vd).execute();

                    // The options map rides back so that handleResult can apply the same values to
                    // liveInfo.
                    request = new LiveRequest(true).setExtras(update);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        @Override
        protected void onPreExecute() {
            if (updateCallback != null) {
                updateCallback.onStart(YouTubeLiveStream.this);
            }
        }

        /**
         * Copies only the keys present in the options into liveInfo. A successful update leaves
         * state unchanged.
         */
        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                if (result.getExtras().get("broadcast_title") != null) {
                    liveInfo.setTitle((String) result.getExtras().get("broadcast_title"));
                }
                if (result.getExtras().get("broadcast_description") != null) {
                    liveInfo.setDescription((String) result.getExtras().get("broadcast_description"));
                }
                if (result.getExtras().get("broadcast_privacy") != null) {
                    liveInfo.setPrivacy((int) result.getExtras().get("broadcast_privacy"));
                }
                if (result.getExtras().get("broadcast_category") != null) {
                    liveInfo.setCategory((int) result.getExtras().get("broadcast_category"));
                }
                if (result.getExtras().get("broadcast_resolution") != null) {
                    liveInfo.setResolution((int) result.getExtras().get("broadcast_resolution"));
                }
                if (result.getExtras().get("broadcast_degrees") != null) {
                    liveInfo.setDegrees((boolean) result.getExtras().get("broadcast_degrees"));
                }
                if (updateCallback != null) {
                    updateCallback.onSuccess(YouTubeLiveStream.this);
                }
            } else {
                // Uses the same three-way failure split, reported to updateCallback.
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    if (updateCallback != null) {
                        updateCallback.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (updateCallback != null) {
                            updateCallback.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        if (updateCallback != null) {
                            updateCallback.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the broadcast by id with one API call and no waiting.
     */
    private class DeleteBroadcastTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            YouTube mService = (YouTube) args[0];
            String broadcastId = (String) args[1];
            LiveRequest request;
            if (mService == null) {
                request = new LiveRequest(false, StreamErrors.getErrorMessage(-4));
            } else {
                try {
                    // The delete returns no body, so reaching the next line counts as success.
                    mService.liveBroadcasts().delete(broadcastId).execute();
                    request = new LiveRequest(true);
                } catch (UnknownHostException e) {
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-1));
                } catch (GoogleJsonResponseException e) {
                    request = new LiveRequest(false,
                            e.getDetails().getErrors().get(0).getMessage(),
                            e.getDetails().getErrors().get(0).getReason());
                } catch (IOException e) {
                    e.printStackTrace();
                    request = new LiveRequest(false, StreamErrors.getErrorMessage(-6));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((LiveRequest) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the delete request is sent.
            if (endCallback != null) {
                endCallback.onStart(YouTubeLiveStream.this);
            }
        }

        /**
         * Deletion and a not-found reply both end in DELETED, so deleting an already removed
         * broadcast still reaches that state, though the latter reports onDeleted instead
         * of onSuccess.
         */
        protected void handleResult(LiveRequest result) {
            if (result.isEnabled()) {
                if (state != State.DELETED) {
                    state = State.DELETED;
                    if (listener != null) {
                        listener.onStateChanged(YouTubeLiveStream.this);
                    }
                }
                if (endCallback != null) {
                    endCallback.onSuccess(YouTubeLiveStream.this);
                }
            } else {
                if (result.getBroadcastId().equals(StreamErrors.getErrorMessage(-4))) {
                    if (endCallback != null) {
                        endCallback.onServiceUnavailable(YouTubeLiveStream.this, result.getBroadcastId());
                    }
                } else {
                    if (result.getTitle() != null && (result.getTitle().equals("missingRequiredParameter")
                            || result.getTitle().equals("liveBroadcastNotFound"))) {
                        if (state != State.DELETED) {
                            state = State.DELETED;
                            if (listener != null) {
                                listener.onStateChanged(YouTubeLiveStream.this);
                            }
                        }
                        if (endCallback != null) {
                            endCallback.onDeleted(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    } else {
                        if (endCallback != null) {
                            endCallback.onError(YouTubeLiveStream.this, result.getBroadcastId());
                        }
                    }
                }
            }
        }
    }

}
