/*
 * Drives the app's live-stream flow end to end under Robolectric. Each test opens the app on the
 * live screen and signs in by answering the account activity the app starts. It then fills and
 * submits the setting screen and follows the dialogs and fragment changes, checking what the local
 * YouTube server and Preferences end up holding. Helpers pair each click with a main-looper drain,
 * and await polls because network work runs on real threads. Views are found by their index in a
 * depth-first walk of the top fragment, so any layout change shifts those indexes.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.zenlavik.ait.control.RequestSender;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.livestream.teach.TeachFragment;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.live.youtube.YouTubeSignInManager;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import camera.CameraServer;
import youtube.YouTubeServer;

/**
 * Live streaming from the app's live screen: sign in to YouTube or Facebook through their stand-ins,
 * create, edit and delete a broadcast on the YouTube replacement server or the Graph stand-in, go live once the
 * camera (behind the licence check) pushes its stream to the RTMP address it was handed, stop, sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    /**
     * Each test gets a fresh directory, which handToCamera uses as the camera server's card
     * folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built anew for every test in startServer; its broadcast, stream and log accessors are what
     * the assertions read.
     */
    private YouTubeServer youtube;
    /**
     * Set only by handToCamera, so stop treats null as "no camera session was opened in this
     * test".
     */
    private CameraServer camera;
    /**
     * Created together with camera and used only while camera is non-null.
     */
    private NetworkManager cameraLink;
    /**
     * Set by startApp, which every test reaches directly or through signInToYouTube, so stop can
     * pass it to LiveManager.getInstance.
     */
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Built with port 0, so the address is not fixed here and is read back through url().
        youtube = new YouTubeServer(0);
        // A static field written before the app starts, so every sign-in and API call the app
        // makes in this test reaches this test's server, whose address changes per test.
        YouTubeSignInManager.rootUrl = youtube.url();
    }

    /** The app as it opens after its first run: on the live screen. */
    private void startApp() {
        // Each call replaces activity, so helpers always act on the activity of the current test.
        activity = AppHost.startAtLive();
    }

    @After
    public void stop() throws Exception {
        // Sign-in and the live stream list outlive the screens (as Play services and the Facebook SDK keep them)
        LiveManager streams = LiveManager.getInstance(activity);
        // Removes streams tagged "liveStreamTag" until findStream returns null, so duplicates left
        // by a test are all cleared.
        for (LiveStream2 stream; (stream = streams.findStream("liveStreamTag")) != null; ) {
            streams.removeStream(stream);
        }
        // Both platforms are signed out even when the test used only one, because the shared
        // manager would otherwise carry sign-in state into the next test.
        streams.signOut(LiveStream2.Platform.YOUTUBE_LIVE, null);
        streams.signOut(LiveStream2.Platform.FACEBOOK_LIVE, null);
        // The link's getResult call comes before camera.stop(), while the server it talks to still
        // answers.
        if (camera != null) {
            cameraLink.getResult(-1);
            camera.stop();
        }
        // Runs as part of @After even after a failed test, so no server outlives its test.
        youtube.stop();
    }

    private static void idle() {
        // Runs the tasks already queued on the paused main looper; results posted later by worker
        // threads need another drain, which await supplies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls until done (the app's tasks run on real threads), for up to a minute. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass drains the main looper so callbacks posted from worker threads get delivered,
        // then sleeps 20 ms, giving at most about 3000 passes before the 60000 ms deadline.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        // The condition is checked once more so a timeout fails here, while a condition met on the
        // very last pass still passes.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects in pre-order, root before children and children in layout order, which is the order
     * behind every get(n) in the tests; for example, a title field followed by a description field
     * gives title at 0 and description at 1.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the recursion
        // without a separate check.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields "" when no dialog exists or the latest one is dismissed, so awaited comparisons
        // stay false instead of throwing; a showing dialog must contain an R.id.msg TextView.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.msg)).getText().toString() : "";
    }

    private void awaitDialog(int message) throws InterruptedException {
        // Compares against the resolved resource, so the check follows the app's text rather than
        // a copy held in the test.
        await(() -> dialogMessage().equals(activity.getString(message)));
    }

    /** A button of the latest dialog: btn2 the OK of a message, btn3 the OK of a question. */
    private static void confirm(int button) {
        // Acts on whatever dialog is latest, so callers first wait for the expected message with
        // awaitDialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The drain lets the click's fragment transaction finish before the caller checks
        // AppHost.top.
        activity.findViewById(id).performClick();
        idle();
    }

    /** The live screen's live stream button, then a platform on the launch screen (0 YouTube, 1 Facebook). */
    private ShadowActivity.IntentForResult choose(int platform) {
        click(R.id.img_live_stream_off_line);
        return pick(platform);
    }

    private ShadowActivity.IntentForResult pick(int platform) {
        // Fails early if the launch screen is not on top, since the list row positions only mean
        // platforms there.
        assertTrue(AppHost.top(activity) instanceof LiveStreamLaunchFragment);
        ListView list = (ListView) activity.findViewById(R.id.list_stream_type);
        // View, position and id are all the platform index, so row 0 is YouTube and row 1 is
        // Facebook.
        list.performItemClick(list.getChildAt(platform), platform, platform);
        idle();
        // Returns the sign-in activity the click started, or null if the app started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user picks an account on the sign-in or login screen the app started. */
    private void answer(ShadowActivity.IntentForResult started, Intent result) {
        // Delivers RESULT_OK with the given extras, matched to the started intent, as if the user
        // finished the sign-in screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    private void signInToYouTube() throws InterruptedException {
        startApp();
        // The account name extra becomes the account identity, and displayName is what
        // signingOutReturnsToLaunch later expects in the title bar.
        answer(choose(0), new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com").putExtra("displayName", "Ann"));
        assertTrue(AppHost.top(activity) instanceof LiveStreamSettingFragment);
        // the broadcast options (categories) come from the server
        await(() -> all(AppHost.top(activity).getView(), TextView.class).get(7).getText().toString().equals("Film & Animation"));
    }

    /** Fills the create screen's title and description, and steps privacy one down ("private") if asked. */
    private void fill(String title, boolean privately) {
        List<EditText> fields = all(AppHost.top(activity).getView(), EditText.class);
        // Index 0 is the title field and index 1 the description field on the setting screen.
        fields.get(0).setText(title);
        fields.get(1).setText("Coast road");
        if (privately) {
            // Index 5 opens the privacy wheel in a popup; one step down from the default gives
            // "private", as the YouTube test checks.
            all(AppHost.top(activity).getView(), TextView.class).get(5).performClick();
            idle();
            NumberPicker picker = (NumberPicker) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            // the wheel scrolls on the next frames, which draw passes compute
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Nothing draws under Robolectric, so computeScroll is called by hand to settle the
            // wheel on its new value after the clock has advanced.
            picker.computeScroll();
        }
    }

    private void create() {
        // Index 0 is the create button; anEmptyTitleIsRefused checks that it is enabled again
        // after a refusal.
        all(AppHost.top(activity).getView(), Button.class).get(0).performClick();
        idle();
    }

    /** Behind the licence check: the commands SettingDialog's RTMP rows send, to the stand-in camera. */
    private void handToCamera(String rtmpLink, String row) throws IOException {
        // A new camera server in the test's folder, built with port 0 and reached through getPort.
        camera = new CameraServer(folder.newFolder("card"), 0);
        cameraLink = new NetworkManager();
        // Every command must return errorCode 0, in this order: connect, set the platform's RTMP
        // row, set the station, and enable RTMP.
        assertEquals(0, cameraLink.request(new RequestSender(), "127.0.0.1:" + camera.getPort(), null, null, false, -1).get("errorCode"));
        assertEquals(0, cameraLink.fetchByNameAndValue(row, rtmpLink, -1).get("errorCode"));
        assertEquals(0, cameraLink.fetchByNameAndValue("wifi_station", "home|secret", -1).get("errorCode"));
        assertEquals(0, cameraLink.fetchByNameAndValue("rtmp_enable", "on", -1).get("errorCode"));
        // The status must read "on|connect" before the test waits for the app to show on air.
        assertEquals("on|connect", cameraLink.getConfigByName("rtmp_status", -1).get("param"));
    }

    @Test
    public void youTubeBroadcastGoesLiveWhenTheCameraPushesAndStops() throws Exception {
        signInToYouTube();
        fill("Ride", true);
        create();
        awaitDialog(R.string.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream);

        // The app stores the server's broadcast id in Preferences, so the server can be queried
        // with it directly.
        LiveBroadcast broadcast = youtube.broadcast(Preferences.getString("broadcast_id", null));
        assertEquals("Ride", broadcast.getSnippet().getTitle());
        assertEquals("private", broadcast.getStatus().getPrivacyStatus());
        assertEquals("ready", broadcast.getStatus().getLifeCycleStatus());
        IngestionInfo ingestion = youtube.stream(broadcast.getContentDetails().getBoundStreamId()).getCdn().getIngestionInfo();
        // The stored link is the bound stream's ingestion address, a slash, and its stream name.
        assertEquals(ingestion.getIngestionAddress() + "/" + ingestion.getStreamName(), Preferences.getString("rtmp_link", null));
        assertTrue(Preferences.getBoolean("live_stream_type_youtube", false));

        // btn2 closes the connect-to-camera message and brings back the live screen.
        confirm(R.id.btn2);
        assertTrue(AppHost.top(activity) instanceof LiveFragment);
        // the live screen marks its live stream button: a broadcast is set
        assertEquals("!", shown(R.id.txt_live_stream_off_line));

        click(R.id.img_live_stream_off_line);
        assertTrue(AppHost.top(activity) instanceof LiveStreamPreviewFragment);
        // The preview shows off air until the camera starts pushing.
        assertEquals(activity.getString(R.string.fn_live_stream_preview_off_air), shown(R.id.txt_status));

        handToCamera(Preferences.getString("rtmp_link", null), "rtmp_stream_id");
        await(() -> shown(R.id.txt_status).equals(activity.getString(R.string.fn_live_stream_preview_on_air)));
        assertEquals("live", broadcast.getStatus().getLifeCycleStatus());

        // While on air, the control button stops the broadcast; it then turns into the
        // create-broadcast button.
        click(R.id.btn_stream_control);
        awaitDialog(R.string.fn_live_stream_dialog_message_stop_broadcast_success);
        assertEquals("complete", broadcast.getStatus().getLifeCycleStatus());
        assertEquals(activity.getString(R.string.fn_live_stream_preview_create_broadcast), shown(R.id.btn_stream_control));
        confirm(R.id.btn2);

        // discard: the stored broadcast goes, and the launch screen shows again
        click(R.id.btn_stream_control);
        await(() -> AppHost.top(activity) instanceof LiveStreamLaunchFragment);
        assertNull(Preferences.getString("rtmp_link", null));
    }

    @Test
    public void facebookLiveVideoGoesLiveWhenTheCameraPushesAndStops() throws Exception {
        startApp();
        // The same extras answer both the login and the later publish-permission request, so both
        // resolve to one user id.
        Intent ann = new Intent().putExtra("user_id", "1001").putExtra("name", "Ann");
        answer(choose(1), ann);
        assertTrue(AppHost.top(activity) instanceof LiveStreamSettingFragment);
        fill("Ride", false);
        create();
        // creating asks once more, for the permission to publish
        answer(shadowOf(activity).getNextStartedActivityForResult(), ann);
        awaitDialog(R.string.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream);
        String id = Preferences.getString("broadcast_id", null), rtmpLink = Preferences.getString("rtmp_link", null);
        // The link must carry the broadcast id in its path and a non-empty s_key query; on failure
        // the message is the link itself.
        assertTrue(rtmpLink, rtmpLink.matches("rtmp://127\\.0\\.0\\.1:\\d+/rtmp/" + id + "\\?s_key=.+"));
        assertTrue(Preferences.getBoolean("live_stream_type_facebook", false));
        confirm(R.id.btn2);

        click(R.id.img_live_stream_off_line);
        assertTrue(AppHost.top(activity) instanceof LiveStreamPreviewFragment);
        // Facebook uses its own RTMP row on the camera, separate from YouTube's.
        handToCamera(rtmpLink, "rtmp_stream_id_facebook");
        await(() -> shown(R.id.txt_status).equals(activity.getString(R.string.fn_live_stream_preview_on_air)));

        click(R.id.txt_facebook_link);
        // The started activity's data combines the signed-in user id with the broadcast id.
        assertEquals("https://www.facebook.com/1001/videos/" + id + "/", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.txt_help);
        assertTrue(AppHost.top(activity) instanceof TeachFragment);
        // The help screen's message begins with the first numbered step, the start-broadcast
        // title.
        assertTrue(shown(R.id.txt_message).startsWith("1." + activity.getString(R.string.fn_live_stream_help_live_hint_start_broadcast_title)));
        click(R.id.btn_determine);
        assertTrue(AppHost.top(activity) instanceof LiveStreamPreviewFragment);

        click(R.id.btn_stream_control);
        awaitDialog(R.string.fn_live_stream_dialog_message_stop_broadcast_success);
        assertEquals(activity.getString(R.string.fn_live_stream_preview_create_broadcast), shown(R.id.btn_stream_control));
    }

    /** Signs in, creates a broadcast titled "Ride" and opens its preview from the live screen; returns its id. */
    private String createAndPreview() throws InterruptedException {
        signInToYouTube();
        fill("Ride", false);
        create();
        awaitDialog(R.string.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream);
        confirm(R.id.btn2);
        click(R.id.img_live_stream_off_line);
        assertTrue(AppHost.top(activity) instanceof LiveStreamPreviewFragment);
        return Preferences.getString("broadcast_id", null);
    }

    @Test
    public void settingsEditAndDeleteTheBroadcastOnTheServer() throws Exception {
        String id = createAndPreview();
        // On the preview this opens the setting screen; on the setting screen the same id saves,
        // and right after sign-in it signs out.
        click(R.id.txt_icon1_only);
        assertTrue(AppHost.top(activity) instanceof LiveStreamSettingFragment);
        // the setting screen shows the broadcast as the server has it
        await(() -> all(AppHost.top(activity).getView(), EditText.class).get(0).getText().toString().equals("Ride"));

        all(AppHost.top(activity).getView(), EditText.class).get(0).setText("Ride home");
        click(R.id.txt_icon1_only);
        awaitDialog(R.string.fn_live_stream_dialog_message_update_broadcast_success);
        assertEquals("Ride home", youtube.broadcast(id).getSnippet().getTitle());
        confirm(R.id.btn2);

        // Index 8 on the setting screen is the delete entry, which first asks a question confirmed
        // with btn3.
        all(AppHost.top(activity).getView(), TextView.class).get(8).performClick();
        idle();
        awaitDialog(R.string.fn_live_stream_dialog_message_delete_live_broadcast);
        confirm(R.id.btn3);
        awaitDialog(R.string.fn_live_stream_dialog_message_delete_broadcast_success);
        assertNull(youtube.broadcast(id));
        // Deleting also clears the stored id, which is why the launch screen follows.
        assertNull(Preferences.getString("broadcast_id", null));
        confirm(R.id.btn2);
        assertTrue(AppHost.top(activity) instanceof LiveStreamLaunchFragment);
    }

    @Test
    public void signingOutReturnsToLaunch() throws Exception {
        signInToYouTube();
        // The title bar shows the display name passed at sign-in.
        assertEquals("Ann", shown(R.id.txt_title));
        click(R.id.txt_icon1_only);
        awaitDialog(R.string.fn_live_stream_dialog_message_logout_success);
        confirm(R.id.btn2);
        assertTrue(AppHost.top(activity) instanceof LiveStreamLaunchFragment);
        assertFalse(LiveManager.getInstance(activity).isLoggedIn(LiveStream2.Platform.YOUTUBE_LIVE));
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        signInToYouTube();
        fill("", false);
        create();
        // The text comes from the server's error, not from an app resource.
        await(() -> dialogMessage().equals("The title must be between 1 and 100 characters long."));
        assertTrue(all(AppHost.top(activity).getView(), Button.class).get(0).isEnabled());
        assertNull(Preferences.getString("broadcast_id", null));
        // The last logged request must still be the refused create POST, so no request follows the
        // refusal; the whole log is the failure message.
        assertTrue(youtube.log.toString(), youtube.log.get(youtube.log.size() - 1).startsWith("POST /youtube/v3/liveBroadcasts?"));
    }

    @Test
    public void aBroadcastDeletedOnYouTubeShowsAsDeletedAndIsDiscarded() throws Exception {
        String id = createAndPreview();
        // once the preview's details load has read the broadcast (its last request) and its progress dialog is gone
        await(() -> youtube.log.contains("GET /youtube/v3/videos?id=" + id + "&part=snippet") && !ShadowDialog.getLatestDialog().isShowing());
        // the user deletes it on YouTube's site
        HttpURLConnection delete = (HttpURLConnection) new URL(youtube.url() + "youtube/v3/liveBroadcasts?id=" + id).openConnection();
        delete.setRequestMethod("DELETE");
        // The bearer value is the signed-in account name; the server answers 204 when the deletion
        // succeeds.
        delete.setRequestProperty("Authorization", "Bearer ann@example.com");
        assertEquals(204, delete.getResponseCode());

        await(() -> shown(R.id.btn_stream_control).equals(activity.getString(R.string.fn_live_stream_preview_create_broadcast)));
        // The stream stays registered in the DELETED state until the user discards it.
        assertEquals(LiveStream2.State.DELETED, LiveManager.getInstance(activity).findStream("liveStreamTag").getState());
        click(R.id.btn_stream_control);
        await(() -> AppHost.top(activity) instanceof LiveStreamLaunchFragment);
        assertNull(Preferences.getString("broadcast_id", null));
        assertNull(LiveManager.getInstance(activity).findStream("liveStreamTag"));
    }

    @Test
    public void aStoredBroadcastComesBackAtStartAndAsksToSignInAgain() throws Exception {
        // Preferences are seeded before startApp so the app finds a stored YouTube broadcast while
        // no one is signed in.
        Preferences.putString("broadcast_id", "c6cd6b91fc2");
        Preferences.putString("rtmp_link", "rtmp://127.0.0.1:1935/live2/37fd-51b7-8ffd-44cb");
        Preferences.putBoolean("live_stream_type_youtube", true);
        startApp();
        click(R.id.img_live_stream_off_line);
        assertTrue(AppHost.top(activity) instanceof LiveStreamPreviewFragment);
        // signed out, the YouTube client is missing: the login has expired
        awaitDialog(R.string.fn_live_stream_dialog_message_login_expire);
        confirm(R.id.btn2);
        // Confirming the expiry returns to the live screen, not to the launch screen.
        assertTrue(AppHost.top(activity) instanceof LiveFragment);
    }

    @Test
    public void facebookLoginAsAnotherUserIsRefusedAndSignsOut() throws Exception {
        startApp();
        answer(choose(1), new Intent().putExtra("user_id", "1001").putExtra("name", "Ann"));
        assertTrue(AppHost.top(activity) instanceof LiveStreamSettingFragment);
        // Going back from the setting screen leaves the launch screen on top, so pick is used
        // without another click on the live screen.
        activity.onBackPressed();
        idle();
        answer(pick(1), new Intent().putExtra("user_id", "1002").putExtra("name", "Bob"));
        // Read without waiting, because the refusal dialog is already up once answer has drained
        // the looper.
        assertEquals("User logged in as different Facebook user.", dialogMessage());
        assertFalse(LiveManager.getInstance(activity).isLoggedIn(LiveStream2.Platform.FACEBOOK_LIVE));
    }
}
