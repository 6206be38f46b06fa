/*
 * Shows the preview screen for the one live broadcast that LiveManager holds under a fixed tag: a
 * platform logo, an on/off-air indicator, a control button, a help link, a Facebook watch link
 * and, for YouTube streams, an embedded player. onCreate finds the stream, registers
 * liveStreamListener and calls handleStatusOnCreate. For active streams that refreshes details
 * through dialogListener. For finished or deleted streams it switches the camera's "rtmp_enable"
 * setting off on a worker thread, clears stored broadcast preferences, removes the stream and
 * leaves. Every state change ends in updateStatusViews, which redraws the controls and, while
 * STREAMING, runs a blink thread and a YouTube reload loop. The static flags are shared with other
 * screens.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.livestream.teach.TeachFragment;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class LiveStreamPreviewFragment extends BaseFragment {
    /**
     * Built in onCreate with a 1080x1920 reference size and used in onCreateView to scale the
     * inflated layout, so onCreate must run before the view is created.
     */
    private ScreenScaler videoPreviewHelper;
    private ImageView logoImage;
    private ImageView statusImage;
    private TextView statusText;
    private Button controlButton;
    private TextView helpText;
    private TextView facebookLinkText;

    /**
     * This class only sets this to true, right before onBack on each path that removes the stream
     * or asks for a reload. It never reads or clears it here.
     */
    public static boolean refreshOnReturn = false;
    /**
     * Set to true by onBack on every exit this class makes. It is not cleared anywhere in this
     * class.
     */
    public static boolean backPressed = false;
    /**
     * Set outside this class. onSuccess consumes it, so the "created" dialog appears only once per
     * pending create.
     */
    public static boolean createPending = false;

    /**
     * Assigned only in show. When it is null, every teardown path skips the camera step and only
     * clears preferences and removes the stream.
     */
    private CameraDevice streamProject;
    private YouTubePlayerSupportFragment youtubePlayerFragment;
    /**
     * Stays null until player initialization succeeds. The reload loop in updateStatusViews checks
     * it before each load.
     */
    private YouTubePlayer youtubePlayer;
    private LiveManager broadcastManager;
    /**
     * Looked up in onCreate and then used without a null check, so a stream must already be
     * registered under "liveStreamTag" before this fragment is created.
     */
    private LiveStream2 liveStream;
    /**
     * Created in onCreate on the main thread, so runnables posted to it touch views there. All its
     * pending posts are removed in onPause and onDestroy.
     */
    private Handler handler;

    /**
     * Volatile because the blink worker thread reads it while the main thread writes it. It also
     * guards against starting a second blink thread, and setting it to false ends the running loop
     * after its current sleep.
     */
    private volatile boolean blinking = false;
    /**
     * Read and written only inside runnables that run on the main thread, so unlike blinking it
     * needs no volatile.
     */
    private boolean blinkOn = false;
    /**
     * Set once the player reports playback and not reset in this class. After that, the reload
     * loop stops rescheduling itself for the life of this instance.
     */
    private boolean videoStarted = false;

    /**
     * Stores the camera on the new instance before handing it to FNFragmentManager. isPop is
     * passed through unchanged.
     */
    public static void show(CameraDevice streamProject, boolean isPop) {
        LiveStreamPreviewFragment fragment = new LiveStreamPreviewFragment();
        fragment.streamProject = streamProject;
        FNFragmentManager.showFragment(fragment, isPop);
    }

    /**
     * Builds a dialog the user cannot dismiss by cancelling. A button is added only when its text
     * is non-null, so null text leaves that button out, and its listener may be null. Every call
     * in this class passes only a neutral OK button.
     */
    private void showDialog(String titleText, String msgText, String positiveBtnText,
                            String negativeBtnText, String neutralBtnText,
                            final DialogBuilder.ButtonListener positiveListener,
                            final DialogBuilder.ButtonListener negativeListener,
                            final DialogBuilder.ButtonListener neutralListener) {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(titleText);
        dialog.setMessageLeft(msgText);
        dialog.setCancelableState(false);
        if (positiveBtnText != null) {
            dialog.setPositiveAction(positiveBtnText, positiveListener, true);
        }
        if (negativeBtnText != null) {
            dialog.setNegativeAction(negativeBtnText, negativeListener, true);
        }
        if (neutralBtnText != null) {
            dialog.setNeutralAction(neutralBtnText, neutralListener, true);
        }
        dialog.show();
    }

    /**
     * Reads the YouTube API key from the application's manifest meta-data. Any exception, such as
     * a missing meta-data bundle, is printed and null is returned. That null then goes straight
     * into the player's initialize call.
     */
    private String getApiKey() {
        String apiKey = null;
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            apiKey = aBundle.getString("com.youtube.data.API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiKey;
    }

    /**
     * Called only from onCreateView for YouTube streams. It creates a player fragment, initializes
     * it with the API key and places it in the youtube_player container. On success it loads the
     * broadcast and listens for playback start and overlay errors. An initialization failure is
     * ignored and leaves youtubePlayer null.
     */
    private void initYouTubePlayer() {
        youtubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
        youtubePlayerFragment.initialize(getApiKey(), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                // The player is kept so the reload loop in updateStatusViews can load the
                // broadcast again while playback has not begun.
                youtubePlayer = player;
                youtubePlayer.loadVideo(liveStream.getLiveInfo().getBroadcastId());
                youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onLoaded(String s) {

                    }

                    @Override
                    public void onAdStarted() {

                    }

                    @Override
                    public void onVideoStarted() {
                        // This flag is what stops the ten-second reload loop from scheduling
                        // itself again.
                        videoStarted = true;
                    }

                    @Override
                    public void onVideoEnded() {

                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {
                        // Only UNAUTHORIZED_OVERLAY gets a response. Other reasons are ignored,
                        // and the toast appears only while the fragment is visible.
                        switch (errorReason) {
                            case UNAUTHORIZED_OVERLAY:
                                if (isVisible()) {
                                    MyApplication.showToast(getString(R.string.fn_live_stream_toast_message_unauthorized_overlay), 2000);
                                }
                                break;
                        }
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        });
        // Committing only schedules the transaction, so the player appears after the fragment
        // manager runs it and not within this call.
        getChildFragmentManager().beginTransaction().replace(R.id.youtube_player, youtubePlayerFragment).commit();
    }

    /**
     * Runs from onCreate before any views exist. CREATED, WAIT_START and STREAMING all refresh
     * through fetchDetails, whose callbacks show progress and redraw the views. COMPLETED and
     * DELETED tear the broadcast down and show a message whose OK button leaves the screen.
     */
    private void handleStatusOnCreate() {
        switch (liveStream.getState()) {
            case CREATED:
                liveStream.fetchDetails(dialogListener);
                break;

            case WAIT_START:
                liveStream.fetchDetails(dialogListener);
                break;

            case STREAMING:
                liveStream.fetchDetails(dialogListener);
                break;

            case COMPLETED:
                // The camera call runs on a worker thread so the UI thread is not held. The
                // cleanup and dialog are then posted back with runOnMain.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The three checks skip the camera call when there is no camera, no
                        // "rtmp_enable" entry, or its status is not "on". For example, status "on"
                        // leads to setAppSetting with "off", while "off" does nothing. The same
                        // check appears in every teardown path below.
                        if (streamProject != null) {
                            if (streamProject.connection.settings.get("rtmp_enable") != null) {
                                if (streamProject.connection.settings.get("rtmp_enable").status.equals("on"))
                                    streamProject.setAppSetting(streamProject.connection.settings.get("rtmp_enable"), "off", false, true);
                            }
                        }
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // Preferences are cleared and the stream removed before the dialog
                                // appears, so the teardown is already done when OK is tapped.
                                // refreshOnReturn is set before onBack so the previous screen can
                                // see it.
                                clearBroadcastSettings();
                                broadcastManager.removeStream(liveStream);
                                showDialog(getString(R.string.fn_live_stream_dialog_title),
                                        getString(R.string.fn_live_stream_dialog_message_live_broadcast_is_complete),
                                        null,
                                        null,
                                        getString(R.string.fn_live_stream_dialog_ok),
                                        null,
                                        null,
                                        new DialogBuilder.ButtonListener() {
                                            @Override
                                            public void onButtonClicked(DialogBuilder dialog, int which) {
                                                refreshOnReturn = true;
                                                onBack();
                                            }
                                        });
                            }
                        });
                    }
                }).start();
                break;

            // Same teardown as COMPLETED, differing only in the message shown.
            case DELETED:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (streamProject != null) {
                            if (streamProject.connection.settings.get("rtmp_enable") != null) {
                                if (streamProject.connection.settings.get("rtmp_enable").status.equals("on"))
                                    streamProject.setAppSetting(streamProject.connection.settings.get("rtmp_enable"), "off", false, true);
                            }
                        }
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                clearBroadcastSettings();
                                broadcastManager.removeStream(liveStream);
                                showDialog(getString(R.string.fn_live_stream_dialog_title),
                                        getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast),
                                        null,
                                        null,
                                        getString(R.string.fn_live_stream_dialog_ok),
                                        null,
                                        null,
                                        new DialogBuilder.ButtonListener() {
                                            @Override
                                            public void onButtonClicked(DialogBuilder dialog, int which) {
                                                refreshOnReturn = true;
                                                onBack();
                                            }
                                        });
                            }
                        });
                    }
                }).start();
                break;
        }
    }

    /**
     * Does nothing unless the fragment is visible, which also guards against views that
     * onCreateView has not yet bound. Each state sets the button label, whether it is enabled, and
     * the indicator image and text.
     */
    private void updateStatusViews() {
        if (isVisible()) {
            switch (liveStream.getState()) {
                case CREATED:
                    // Setting this to false ends any running blink thread after its current
                    // one-second sleep, and the indicator is then forced visible just below.
                    blinking = false;
                    controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
                    controlButton.setEnabled(true);
                    statusImage.setImageResource(R.drawable.live_stream_off_air);
                    statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
                    statusImage.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    break;

                case WAIT_START:
                    blinking = false;
                    controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
                    // WAIT_START is the only state that disables the button, and the click handler
                    // has no WAIT_START case either.
                    controlButton.setEnabled(false);
                    statusImage.setImageResource(R.drawable.live_stream_off_air);
                    statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
                    statusImage.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    break;

                // Visibility is not set here because the blink thread toggles the image and text.
                case STREAMING:
                    controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
                    controlButton.setEnabled(true);
                    statusImage.setImageResource(R.drawable.live_stream_on_air);
                    statusText.setText(getString(R.string.fn_live_stream_preview_on_air));
                    // Repeated calls while STREAMING find blinking already true and start no
                    // second thread. The thread started here runs until blinking becomes false.
                    if (!blinking) {
                        blinking = true;
                        // Blink the on-air indicator once a second while streaming
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    while (blinking) {
                                        // Views may be changed only on the main thread, so each
                                        // toggle is posted there. blinkOn flips on each pass: if
                                        // it is false, it becomes true and shows the views; on the
                                        // next pass it becomes false and hides them.
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (blinkOn) {
                                                    blinkOn = false;
                                                    statusImage.setVisibility(View.INVISIBLE);
                                                    statusText.setVisibility(View.INVISIBLE);
                                                } else {
                                                    blinkOn = true;
                                                    statusImage.setVisibility(View.VISIBLE);
                                                    statusText.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        // A show and a hide together take two seconds, because
                                        // each toggle is followed by a 1000 ms sleep.
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    if (liveStream.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
                        // Reload the video every 10 seconds until playback starts
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The loop stops itself once playback has started or the stream
                                // has left STREAMING. Otherwise it reposts every 10000 ms after a
                                // first run on the next pass of the main loop with delay 0.
                                if (!videoStarted && liveStream.getState() == LiveStream2.State.STREAMING) {
                                    // When the player is not yet initialized, the load is skipped
                                    // but the loop still reposts, so it retries once the player
                                    // exists.
                                    if (youtubePlayer != null)
                                        youtubePlayer.loadVideo(liveStream.getLiveInfo().getBroadcastId());

                                    handler.postDelayed(this, 10000);
                                }
                            }
                        }, 0);
                    }
                    break;

                // COMPLETED and DELETED switch the button to the create label. Clicking it in
                // these states tears down and leaves the screen.
                case COMPLETED:
                    blinking = false;
                    controlButton.setText(getString(R.string.fn_live_stream_preview_create_broadcast));
                    controlButton.setEnabled(true);
                    statusImage.setImageResource(R.drawable.live_stream_off_air);
                    statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
                    statusImage.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    break;

                case DELETED:
                    blinking = false;
                    controlButton.setText(getString(R.string.fn_live_stream_preview_create_broadcast));
                    controlButton.setEnabled(true);
                    statusImage.setImageResource(R.drawable.live_stream_off_air);
                    statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
                    statusImage.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * ProgressDialog2 is driven through static show and dismiss calls, so this class keeps no
     * reference to the dialog.
     */
    private void showProcessingDialog() {
        ProgressDialog2.show(getActivity(),
                getString(R.string.fn_live_stream_dialog_title),
                getString(R.string.fn_live_stream_dialog_message_process));
    }

    private void hideProgressDialog() {
        ProgressDialog2.dismiss();
    }

    /**
     * Registered on the stream in onCreate. Only onStateChanged acts, by redrawing the views; the
     * other events are ignored here.
     */
    private LiveStream2.EventCallback liveStreamListener = new LiveStream2.EventCallback() {
        @Override
        public void onServiceUnavailable(LiveStream2 liveStream, String message) {

        }

        @Override
        public void onStateChanged(LiveStream2 liveStream) {
            updateStatusViews();
        }

        @Override
        public void onDeleted(LiveStream2 liveStream, String message) {

        }

        @Override
        public void onError(LiveStream2 liveStream, String message) {

        }
    };

    /**
     * Passed to fetchDetails from handleStatusOnCreate. onStart opens the progress dialog, and
     * every other callback except onDeleted closes it directly. onDeleted closes it later, in its
     * posted teardown step.
     */
    private LiveStream2.StatusCallback dialogListener = new LiveStream2.StatusCallback() {
        @Override
        public void onStart(LiveStream2 liveStream) {
            showProcessingDialog();
        }

        @Override
        public void onError(LiveStream2 liveStream, String message) {
            hideProgressDialog();
            showDialog(getString(R.string.fn_live_stream_dialog_title),
                    message,
                    null,
                    null,
                    getString(R.string.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        @Override
        public void onSuccess(LiveStream2 liveStream) {
            // The views are redrawn before the progress dialog is closed, so they already reflect
            // the fetched state when it goes away.
            updateStatusViews();
            hideProgressDialog();
            // The state check reads this fragment's own liveStream field, not the callback's
            // parameter. For example, when createPending is true but the state is STREAMING, no
            // dialog is shown and the flag stays true for a later success.
            if (createPending && (LiveStreamPreviewFragment.this.liveStream.getState() == LiveStream2.State.CREATED || LiveStreamPreviewFragment.this.liveStream.getState() == LiveStream2.State.WAIT_START)) {
                createPending = false;
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        getString(R.string.fn_live_stream_dialog_message_title_progressdialog),
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        null);
            }
        }

        // The same teardown as handleStatusOnCreate's DELETED case, except that the progress
        // dialog opened by onStart is also closed.
        @Override
        public void onDeleted(final LiveStream2 liveStream, String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (streamProject != null) {
                        if (streamProject.connection.settings.get("rtmp_enable") != null) {
                            if (streamProject.connection.settings.get("rtmp_enable").status.equals("on"))
                                streamProject.setAppSetting(streamProject.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastSettings();
                            broadcastManager.removeStream(liveStream);
                            hideProgressDialog();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast),
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialog, int which) {
                                            refreshOnReturn = true;
                                            onBack();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        // OK here leaves the screen without setting refreshOnReturn, unlike the teardown paths.
        @Override
        public void onServiceUnavailable(LiveStream2 liveStream, String message) {
            hideProgressDialog();
            showDialog(getString(R.string.fn_live_stream_dialog_title),
                    message,
                    null,
                    null,
                    getString(R.string.fn_live_stream_dialog_ok),
                    null,
                    null,
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialog, int which) {
                            onBack();
                        }
                    });
        }
    };

    /**
     * Callbacks for stopLiveBroadcast, passed from the control button while STREAMING.
     */
    private LiveStream2.CreateCallback stateListener = new LiveStream2.CreateCallback() {

        // Opens the same progress dialog used by dialogListener. The later callbacks close it.
        @Override
        public void onStart(LiveStream2 liveStream) {
            showProcessingDialog();
        }

        // Cancellation needs no action here.
        @Override
        public void onCancelled(LiveStream2 liveStream) {

        }

        // Turns the camera setting off on a worker thread, then redraws and confirms on the main
        // thread. Unlike the deleted path, it keeps the stored preferences and the stream in the
        // manager.
        @Override
        public void onSuccess(LiveStream2 liveStream) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (streamProject != null) {
                        if (streamProject.connection.settings.get("rtmp_enable") != null) {
                            if (streamProject.connection.settings.get("rtmp_enable").status.equals("on"))
                                streamProject.setAppSetting(streamProject.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusViews();
                            hideProgressDialog();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    getString(R.string.fn_live_stream_dialog_message_stop_broadcast_success),
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    null);
                        }
                    });
                }
            }).start();
        }

        // Closes the progress dialog and shows the stream's own error message with a single OK
        // button.
        @Override
        public void onError(LiveStream2 liveStream, String message) {
            hideProgressDialog();
            showDialog(getString(R.string.fn_live_stream_dialog_title),
                    message,
                    null,
                    null,
                    getString(R.string.fn_live_stream_dialog_ok),
                    null,
                    null,
                    null);
        }

        // A different user is ignored here.
        @Override
        public void onDifferentUser(LiveStream2 liveStream, String message) {

        }

        // The same teardown as dialogListener's onDeleted: camera setting off, preferences
        // cleared, stream removed, then a dialog whose OK leaves with refreshOnReturn set.
        @Override
        public void onDeleted(final LiveStream2 liveStream, String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (streamProject != null) {
                        if (streamProject.connection.settings.get("rtmp_enable") != null) {
                            if (streamProject.connection.settings.get("rtmp_enable").status.equals("on"))
                                streamProject.setAppSetting(streamProject.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastSettings();
                            broadcastManager.removeStream(liveStream);
                            hideProgressDialog();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast),
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialog, int which) {
                                            refreshOnReturn = true;
                                            onBack();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        // As in dialogListener, OK leaves without setting refreshOnReturn.
        @Override
        public void onServiceUnavailable(LiveStream2 liveStream, String message) {
            hideProgressDialog();
            showDialog(getString(R.string.fn_live_stream_dialog_title),
                    message,
                    null,
                    null,
                    getString(R.string.fn_live_stream_dialog_ok),
                    null,
                    null,
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialog, int which) {
                            onBack();
                        }
                    });
        }
    };

    /**
     * Clears the stored broadcast ID and RTMP link and resets the three live-stream flags. Each
     * teardown path calls it on the main thread before removing the stream.
     */
    private void clearBroadcastSettings() {
        Preferences.putString("broadcast_id", null);
        Preferences.putString("rtmp_link", null);
        Preferences.putBoolean("live_stream_type_youtube", false);
        Preferences.putBoolean("live_stream_type_facebook", false);
        Preferences.putBoolean("live_stream_degrees", false);
    }

    /**
     * Each exit path in this class, including the back icon, the dialog buttons and the settings
     * checks, goes through here, so backPressed is set before the base class navigates.
     */
    @Override
    public void onBack() {
        backPressed = true;
        super.onBack();
    }

    /**
     * The order matters. The stream must be found before the listener is registered on it, and the
     * handler is created before handleStatusOnCreate so its callbacks can redraw without hitting a
     * null handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPreviewHelper = new ScreenScaler(getActivity(), 1080, 1920, 0);
        broadcastManager = LiveManager.getInstance(getContext());
        liveStream = broadcastManager.findStream("liveStreamTag");
        liveStream.setStatusListener(liveStreamListener);
        handler = new Handler();

        handleStatusOnCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent and then scaled to the reference size set up in
        // onCreate.
        View view = inflater.inflate(R.layout.fragment_live_stream_preview, null);
        videoPreviewHelper.scaleView(view);

        // The action bar is cleared before it is configured. Its back icon routes through onBack,
        // so backPressed gets set.
        getActionBar().hideAll();
        getActionBar().setTitle(getString(R.string.fn_live_stream_preview_action_bar_title));
        getActionBar().setMsg(null);
        getActionBar().setTitleListener(null, false);
        getActionBar().setLeftIcon(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        // Opens the settings screen in SETTING_LIVE mode for the same camera. The checks at the
        // end of this method handle the return from it.
        getActionBar().setIcon1(0, getString(R.string.fn_live_stream_preview_action_bar_setting), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveStreamSettingFragment.open(LiveStreamSettingFragment.LiveMode.SETTING_LIVE,
                        streamProject,
                        false);
            }
        });
        getActionBar().show();

        logoImage = (ImageView) view.findViewById(R.id.img_logo);
        statusImage = (ImageView) view.findViewById(R.id.img_status);
        statusText = (TextView) view.findViewById(R.id.txt_status);
        controlButton = (Button) view.findViewById(R.id.btn_stream_control);
        helpText = (TextView) view.findViewById(R.id.txt_help);
        facebookLinkText = (TextView) view.findViewById(R.id.txt_facebook_link);

        // A YouTube stream gets the embedded player and hides the Facebook link. A Facebook stream
        // shows the link and gets no player. Any other platform leaves the logo and the link's
        // visibility as the layout set them.
        if (liveStream.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
            logoImage.setImageResource(R.drawable.live_stream_youtube_logo);
            initYouTubePlayer();
            facebookLinkText.setVisibility(View.GONE);
        } else if (liveStream.getPlatform() == LiveStream2.Platform.FACEBOOK_LIVE) {
            logoImage.setImageResource(R.drawable.live_stream_facebook_logo);
            facebookLinkText.setVisibility(View.VISIBLE);
        }

        // The indicator starts off-air. onResume then calls updateStatusViews, which replaces
        // these values with the real state.
        statusImage.setImageResource(R.drawable.live_stream_off_air);
        statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
        statusText.setTextColor(getResources().getColor(R.color.live_stream_preview_off_air));

        if (liveStream.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
            controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
        } else if (liveStream.getPlatform() == LiveStream2.Platform.FACEBOOK_LIVE) {
            controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
        }
        controlButton.setTextColor(getResources().getColor(R.color.live_stream_preview_control_text));
        // One listener serves the button, the help text and the Facebook link, and chooses the
        // action by view ID.
        controlButton.setOnClickListener(controlClickListener);

        helpText.setText(getString(R.string.fn_live_stream_preview_help));
        helpText.setTextColor(getResources().getColor(R.color.live_stream_preview_help_text));
        helpText.setOnClickListener(controlClickListener);

        facebookLinkText.setText(Html.fromHtml(getString(R.string.fn_live_stream_preview_watch_on_facebook)));
        facebookLinkText.setTextColor(getResources().getColor(R.color.live_stream_preview_watch_on_facebook_text));
        facebookLinkText.setAutoLinkMask(15);
        facebookLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        facebookLinkText.setOnClickListener(controlClickListener);

        // These flags are read from LiveStreamSettingFragment but not reset here. A changed
        // setting leaves at once, while a reload request also sets refreshOnReturn. Either way
        // onBack runs before this method returns its view.
        if (LiveStreamSettingFragment.settingChanged) {
            onBack();
        } else if (LiveStreamSettingFragment.reloadOnReturn) {
            refreshOnReturn = true;
            onBack();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending reload-loop posts so none run after the fragment is destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        // The handler posts are removed as well, which stops the YouTube reload loop until
        // onResume starts it again.
        super.onPause();
        // The blink thread ends after its next sleep. onResume restarts it while STREAMING.
        blinking = false;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        // Redraws on every resume. While STREAMING this restarts the blink thread and the reload
        // loop that onPause stopped.
        super.onResume();
        updateStatusViews();
    }

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // CREATED, COMPLETED and DELETED all tear the broadcast down and leave with no
            // confirmation dialog. WAIT_START has no case, so a click in that state does nothing.
            if (id == R.id.btn_stream_control) {
                switch (liveStream.getState()) {
                    case CREATED:
                    case COMPLETED:
                    case DELETED:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (streamProject != null) {
                                    if (streamProject.connection.settings.get("rtmp_enable") != null) {
                                        if (streamProject.connection.settings.get("rtmp_enable").status.equals("on"))
                                            streamProject.setAppSetting(streamProject.connection.settings.get("rtmp_enable"), "off", false, true);
                                    }
                                }
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearBroadcastSettings();
                                        broadcastManager.removeStream(liveStream);
                                        refreshOnReturn = true;
                                        onBack();
                                    }
                                });
                            }
                        }).start();
                        break;

                    case STREAMING:
                        // Stopping goes through stateListener, whose onStart opens the progress
                        // dialog.
                        liveStream.stopLiveBroadcast(stateListener);
                        break;
                }
            } else if (id == R.id.txt_help) {
                // Opens the tutorial for the stream's platform.
                TeachFragment.show(liveStream.getPlatform(), false);
            } else if (id == R.id.txt_facebook_link) {
                // Opens the play URL with an ACTION_VIEW intent only when it is non-null. A null
                // URL makes the click do nothing.
                if (liveStream.getLiveInfo().getPlayUrl() != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(liveStream.getLiveInfo().getPlayUrl())));
                }
            }
        }
    };
}
