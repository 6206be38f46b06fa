/*
 * Runs a settings screen that either creates a new live broadcast for the current streaming
 * platform or edits and deletes an existing one, depending on the LiveMode passed to open.
 * onCreate looks up the shared stream in LiveManager, registers for its state changes and calls
 * handleStatus, which fetches details or tears down a finished broadcast according to the stream
 * state and the mode. onCreateView then builds one form row per field the stream supports, reading
 * getTags in create mode and getCategories in setting mode. On submit, each picker choice is
 * turned back into its list index and the map goes to createLiveBroadcast or updateBroadcast. On
 * deletion or completion, the callbacks switch the camera's RTMP streaming off on a worker thread,
 * then clear the stored broadcast preferences and remove the stream on the main thread.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import com.zenlavik.common.Logger;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.livestream.view.StreamSettingsView;
import com.zenlavik.fnmulticam.fragment.livestream.view.ValuePickerPopup;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields are filled in three phases: open sets mode and camera before the fragment is shown,
 * onCreate sets liveStreamManager and liveStream, and onCreateView builds scrollView and
 * liveStreamView. Most callbacks use liveStreamView without a null check, but updateView checks it
 * because it is also reached through stream callbacks that onCreate registers before the view
 * exists.
 */
public class LiveStreamSettingFragment extends BaseFragment {
    /**
     * Static flag for code outside this class. It is only ever set to true here, and only inside
     * the OK handler of a dialog. Every path that removes the stream from the manager sets it
     * before calling onBack, and nothing in this class clears it.
     */
    public static boolean reloadOnReturn;
    /**
     * Static flag, set to true only when a service-unavailable callback arrives in SETTING_LIVE
     * mode and the user presses OK. Nothing in this class resets it.
     */
    public static boolean settingChanged;
    /**
     * Built in onCreate with a 1080 by 1920 reference size and applied once, to the scroll view,
     * at the end of onCreateView.
     */
    private ScreenScaler previewLayout;
    /**
     * Root view returned from onCreateView. showPicker also uses it as the anchor when it opens
     * popups at the bottom of the screen.
     */
    private ScrollView scrollView;
    /**
     * Holds the form rows and the create or delete button. It stays null until onCreateView runs,
     * which is why updateView checks it.
     */
    private StreamSettingsView liveStreamView;

    /**
     * Set only by open. If the fragment is created any other way, mode is null and every mode
     * branch in this class is skipped, so no rows, no buttons and no detail fetch are produced.
     */
    private LiveMode mode;
    /**
     * The shared LiveManager from getInstance. It is used for the stream lookup, the account name,
     * sign-out, activity results and removing a finished stream.
     */
    private LiveManager liveStreamManager;
    /**
     * Looked up under a fixed tag in onCreate and then dereferenced without a null check almost
     * everywhere. The manager must therefore already hold that stream before this fragment is
     * created.
     */
    private LiveStream2 liveStream;
    /**
     * May be null. Every step that turns off RTMP streaming checks it first and skips the camera
     * call when it is null, and onSuccess checks it before reading wifi_mode.
     */
    private CameraDevice camera;

    /**
     * Receives taps from the form. The three picker handlers share one pattern: copy option titles
     * into an array and open a popup tagged with the field name, which pickerListener later uses
     * to route the choice.
     */
    private StreamSettingsView.Listener groupLayoutListener = new StreamSettingsView.Listener() {
        @Override
        public void onPrivacyClick(StreamSettingsView streamView){
            ArrayList<String> localList = new ArrayList<>();
            // A null or empty option list still opens the picker, but with null data. Otherwise
            // titles are copied in list order, so a picker index maps back to the same position in
            // getTitles, and pickerListener depends on that.
            if(liveStream.getLiveInfo().getTitles() == null || liveStream.getLiveInfo().getTitles().isEmpty()){
                showPicker(null, "Privacy");
            }else{
                for (int i = 0; i < liveStream.getLiveInfo().getTitles().size(); i++) {
                    localList.add(liveStream.getLiveInfo().getTitles().get(i).getTitle());
                }

                // toArray fills the presized array and returns it, so the reassignment keeps the
                // same array holding every title.
                String[] privacyList = new String[localList.size()];
                privacyList = localList.toArray(privacyList);
                showPicker(privacyList, "Privacy");
            }
        }

        @Override
        public void onCategoryClick(StreamSettingsView streamView){
            ArrayList<String> localList = new ArrayList<>();
            if(liveStream.getLiveInfo().getEntries() == null || liveStream.getLiveInfo().getEntries().isEmpty()){
                showPicker(null, "Category");
            }else{
                for (int i = 0; i < liveStream.getLiveInfo().getEntries().size(); i++) {
                    localList.add(liveStream.getLiveInfo().getEntries().get(i).getTitle());
                }

                String[] categoryList = new String[localList.size()];
                categoryList = localList.toArray(categoryList);
                showPicker(categoryList, "Category");
            }
        }

        @Override
        public void onResolutionClick(StreamSettingsView streamView){
            ArrayList<String> localList = new ArrayList<>();
            if(liveStream.getLiveInfo().getNames() == null || liveStream.getLiveInfo().getNames().isEmpty()){
                showPicker(null, "Resolution");
            }else{
                for (int i = 0; i < liveStream.getLiveInfo().getNames().size(); i++) {
                    localList.add(liveStream.getLiveInfo().getNames().get(i).getTitle());
                }

                String[] resolutionList = new String[localList.size()];
                resolutionList = localList.toArray(resolutionList);
                showPicker(resolutionList, "Resolution");
            }
        }

        @Override
        public void onDegreesChanged(StreamSettingsView streamView, boolean checked){
        }

        @Override
        public void onCreateClick(StreamSettingsView streamView){
            // The create button stays disabled until createResultListener re-enables it in
            // onError, onSuccess, onDeleted, onCancelled or onDifferentUser. No path in
            // onServiceUnavailable re-enables it.
            liveStreamView.setCreateBroadcastingEnable(false);
            // A key is added only when the stream lists that tag and the form actually has the
            // matching row. A field missing on either side is left out of the map, and the map can
            // be empty.
            HashMap<String, Object> liveDataMap = new HashMap<>();
            if(liveStream.getTags().contains("broadcast_title") && liveStreamView.hasTitle()){
                liveDataMap.put("broadcast_title", liveStreamView.getTitle());
            }
            if(liveStream.getTags().contains("broadcast_description") && liveStreamView.hasDescription()){
                liveDataMap.put("broadcast_description", liveStreamView.getDescription());
            }
            // Picker fields are sent as list positions, not titles. The shown title is searched in
            // the same list the picker was filled from, and the first match wins. For example,
            // with titles Public, Unlisted, Private and Unlisted shown, broadcast_privacy is 1. A
            // title not in the list leaves the key out.
            if(liveStream.getTags().contains("broadcast_privacy") && (liveStream.getLiveInfo().getTitles() != null && !liveStream.getLiveInfo().getTitles().isEmpty()) && liveStreamView.hasPrivacy()){
                for(int x = 0; x < liveStream.getLiveInfo().getTitles().size(); x++){
                    if(liveStream.getLiveInfo().getTitles().get(x).getTitle().equals(liveStreamView.getPrivacy())){
                        liveDataMap.put("broadcast_privacy", x);
                        break;
                    }
                }
            }
            // Category is resolved the same way against getEntries. With entries Gaming, Music,
            // Sports and Sports chosen, broadcast_category becomes 2.
            if(liveStream.getTags().contains("broadcast_category") && (liveStream.getLiveInfo().getEntries() != null && !liveStream.getLiveInfo().getEntries().isEmpty()) && liveStreamView.hasCategory()){
                for (int x = 0; x < liveStream.getLiveInfo().getEntries().size(); x++) {
                    if (liveStream.getLiveInfo().getEntries().get(x).getTitle().equals(liveStreamView.getCategory())){
                        liveDataMap.put("broadcast_category", x);
                        break;
                    }
                }
            }
            // Resolution is resolved the same way against getNames. Duplicate titles always
            // resolve to the earliest index because of the break.
            if(liveStream.getTags().contains("broadcast_resolution") && (liveStream.getLiveInfo().getNames() != null && !liveStream.getLiveInfo().getNames().isEmpty()) && liveStreamView.hasResolution()){
                for (int x = 0; x < liveStream.getLiveInfo().getNames().size(); x++) {
                    if(liveStream.getLiveInfo().getNames().get(x).getTitle().equals(liveStreamView.getResolution())){
                        liveDataMap.put("broadcast_resolution", x);
                        break;
                    }
                }
            }
            // Degrees is sent as the raw checkbox boolean rather than an index, because it has no
            // option list.
            if(liveStream.getTags().contains("broadcast_degrees") && liveStreamView.hasDegrees()){
                liveDataMap.put("broadcast_degrees", liveStreamView.isDegreesChecked());
            }
            // The outcome is reported through createResultListener, which handles progress, the
            // stored preferences and re-enabling the button.
            liveStream.createLiveBroadcast(LiveStreamSettingFragment.this, liveDataMap, createResultListener);
        }

        @Override
        public void onDeleteClick(StreamSettingsView streamView){
            // Disabled before the confirmation dialog opens, so a second tap cannot queue another
            // delete while the first is pending. Cancel turns it back on, and OK leaves it off
            // until deleteResultListener reports an outcome.
            liveStreamView.setDeleteBroadcastingEnable(false);
            showDialog(getString(R.string.fn_live_stream_dialog_title),
                    getString(R.string.fn_live_stream_dialog_message_delete_live_broadcast),
                    getString(R.string.fn_live_stream_dialog_ok),
                    getString(R.string.fn_live_stream_dialog_cancel),
                    null,
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                            // Confirmed deletion goes to the stream. deleteResultListener then
                            // stops camera RTMP streaming, clears the preferences and leaves the
                            // screen.
                            liveStream.endLiveBroadcast(deleteResultListener);
                        }
                    },
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                            // Cancel makes no request and only restores the button that
                            // onDeleteClick disabled.
                            liveStreamView.setDeleteBroadcastingEnable(true);
                        }
                    },
                    null);
        }
    };

    /**
     * The popup's value is the tag that showPicker set, so the switch chooses which list newIndex
     * indexes. The index is valid only because the popup was filled from that same list in the
     * same order. Other tags are ignored.
     */
    private ValuePickerPopup.OnValueChangedListener pickerListener = new ValuePickerPopup.OnValueChangedListener(){
        @Override
        public void onValueChanged(ValuePickerPopup valuePickerPopup, NumberPicker numberPicker, int oldIndex, int newIndex) {
            switch (valuePickerPopup.getValue()){
                case "Privacy":
                    // Only the form row changes here. Nothing is sent until Create or Save builds
                    // the map from the row titles.
                    liveStreamView.setPrivacy(liveStream.getLiveInfo().getTitles().get(newIndex).getTitle());
                    break;
                case "Category":
                    liveStreamView.setCategory(liveStream.getLiveInfo().getEntries().get(newIndex).getTitle());
                    break;
                case "Resolution":
                    liveStreamView.setResolution(liveStream.getLiveInfo().getNames().get(newIndex).getTitle());
                    break;
            }
        }
    };

    /**
     * Passed to LiveManager.signOut from the create-mode action bar button. Only a successful
     * logout leaves the screen, and it waits for OK.
     */
    private LiveManager.StreamStatusListener logoutCallback = new LiveManager.StreamStatusListener(){

        @Override
        public void onSignedOut(LiveStream2.Platform platform) {
            showDialog(getString(R.string.fn_live_stream_dialog_title),
                    getString(R.string.fn_live_stream_dialog_message_logout_success),
                    null,
                    null,
                    getString(R.string.fn_live_stream_dialog_ok),
                    null,
                    null,
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                            // onBack runs only after OK is pressed, because the dialog cannot be
                            // cancelled and OK is its only button.
                            onBack();
                        }
                    }
            );
        }

        @Override
        public void onSignOutFailed(LiveStream2.Platform platform, String message) {
            // A failed sign-out shows the message with a plain OK and keeps the user on this
            // screen.
            showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
        }
    };

    /**
     * Registered on the stream in onCreate. Only onStateChanged has an effect: it refreshes the fields
     * once the stream data is available.
     */
    private LiveStream2.EventCallback viewUpdateListener = new LiveStream2.EventCallback() {
        @Override
        public void onStateChanged(LiveStream2 stream) {
            // updateView checks visibility and the view itself, so a state change that arrives
            // before the view is on screen changes nothing. onResume fills the fields later.
            updateView();
        }

        @Override
        public void onServiceUnavailable(LiveStream2 stream, String message) {

        }

        @Override
        public void onDeleted(LiveStream2 stream, String message) {

        }

        @Override
        public void onError(LiveStream2 stream, String message) {

        }
    };

    /**
     * Passed to fetchDetails by handleStatus in both modes. onStart shows the progress dialog, and
     * each outcome handler dismisses it, except onServiceUnavailable when mode is null.
     */
    private LiveStream2.StatusCallback createStateListener = new LiveStream2.StatusCallback() {
        @Override
        public void onStart(LiveStream2 stream) {
            showProgress();
        }

        @Override
        public void onError(LiveStream2 stream, String message) {
            hideProgress();
            // A failed fetch keeps the user on the screen with whatever the fields already hold.
            showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
        }

        @Override
        public void onSuccess(LiveStream2 stream) {
            // Fields are refreshed with the fetched details before progress is dismissed. No
            // dialog follows a successful fetch.
            updateView();
            hideProgress();
        }

        // The camera call runs on a worker thread, and runOnMain then returns to the UI for the view
        // and dialog steps. Turning rtmp_enable off comes before clearPrefs and before the stream
        // update, so the stored broadcast is cleared only after the camera has been told to stop.
        @Override
        public void onDeleted(final LiveStream2 stream, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Switch off the camera's RTMP streaming before clearing the stored broadcast
                    if(camera != null) {
                        // A request is sent only when the setting exists and its status is "on". A
                        // camera that already reports off, or has no rtmp_enable entry, gets no
                        // call.
                        if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }


                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Re-enabled because a deleted broadcast makes the create button
                            // usable again if the user stays.
                            liveStreamView.setCreateBroadcastingEnable(true);
                            // clearPrefs runs before removeStream, and both run on the main thread
                            // only after the camera call above has returned.
                            clearPrefs();
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    message,
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            // Set inside the OK handler, so the flag changes only
                                            // when the user acknowledges the message and the
                                            // screen closes.
                                            reloadOnReturn = true;
                                            onBack();
                                        }
                                    }
                            );
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onServiceUnavailable(LiveStream2 stream, String message) {
            // Both modes show the message and leave the screen after OK. Only SETTING_LIVE also
            // raises settingChanged. If mode is null, no branch runs and the progress dialog is
            // not dismissed.
            if(mode == LiveMode.CREATE_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                onBack();
                            }
                        }
                );
            }else if(mode == LiveMode.SETTING_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                settingChanged = true;
                                onBack();
                            }
                        }
                );
            }
        }
    };
    /**
     * Passed to createLiveBroadcast. Every outcome except onServiceUnavailable and onStart re-enables the create
     * button.
     */
    private LiveStream2.CreateCallback createResultListener = new LiveStream2.CreateCallback() {
        @Override
        public void onStart(LiveStream2 stream) {
            showProgress();
        }

        @Override
        public void onError(LiveStream2 stream, String message) {
            // The button was disabled in onCreateClick. Re-enabling it first lets the user retry
            // after closing the error dialog.
            liveStreamView.setCreateBroadcastingEnable(true);
            hideProgress();
            showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
        }

        @Override
        public void onSuccess(LiveStream2 stream) {
            // The log line records the new broadcast id before it is written to preferences.
            Logger.info("LiveStreamSettingFragment", "創建直播成功 broadCastId : " + stream.getLiveInfo().getBroadcastId());
            // These three keys are exactly the ones clearPrefs resets, together with the two
            // platform flags set below.
            Preferences.putString("broadcast_id", stream.getLiveInfo().getBroadcastId());
            Preferences.putString("rtmp_link", stream.getLiveInfo().getRtmpLink());
            Preferences.putBoolean("live_stream_degrees", stream.getLiveInfo().getDegrees());

            // The camera-side RTMP link and enable flag are stored only when station mode is
            // supported, the camera is present and its wifi_mode status is "station". Otherwise
            // only the general keys above are written.
            if(AppConfig.wifiStationSupported) {
                if (camera != null && camera.connection.settings.get("wifi_mode") != null) {
                    SettingItem wifiMode = camera.connection.settings.get("wifi_mode");
                    if (wifiMode.status != null && wifiMode.status.equals("station")) {
                        Preferences.setLiveRtmpLink(stream.getLiveInfo().getRtmpLink());
                        Preferences.setLiveRtmpEnable("on");
                    }
                }
            }

            // Exactly one of the two platform flags is set true for YouTube or Facebook. Any other
            // platform leaves both flags with their earlier values.
            switch (liveStream.getPlatform()) {
                case YOUTUBE_LIVE:
                    Preferences.putBoolean("live_stream_type_youtube", true);
                    Preferences.putBoolean("live_stream_type_facebook", false);
                    break;
                case FACEBOOK_LIVE:
                    Preferences.putBoolean("live_stream_type_youtube", false);
                    Preferences.putBoolean("live_stream_type_facebook", true);
                    break;
            }

            liveStreamView.setCreateBroadcastingEnable(true);
            // The stream is marked public before the dialog opens, so any code reading it after OK
            // sees the new state.
            liveStream.setPublic(true);
            hideProgress();
            showDialog(getString(R.string.fn_live_stream_dialog_title), getString(R.string.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream),
                    null, null,
                    getString(R.string.fn_live_stream_dialog_ok),
                    null,
                    null,
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                            // On OK this opens the live screen instead of calling onBack, unlike
                            // most other success dialogs in this class.
                            LiveFragment.showFragment(true);
                        }
                    }
            );
        }

        @Override
        public void onDeleted(final LiveStream2 stream, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(camera != null) {
                        if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }


                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setCreateBroadcastingEnable(true);
                            clearPrefs();
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    message,
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            reloadOnReturn = true;
                                            onBack();
                                        }
                                    }
                            );
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCancelled(LiveStream2 stream) {
            liveStreamView.setCreateBroadcastingEnable(true);

        }

        @Override
        public void onDifferentUser(LiveStream2 stream, String message) {
            liveStreamView.setCreateBroadcastingEnable(true);
            hideProgress();
            showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
            onBack();
        }

        @Override
        public void onServiceUnavailable(LiveStream2 stream, String message) {
            if(mode == LiveMode.CREATE_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                onBack();
                            }
                        }
                );
            }else if(mode == LiveMode.SETTING_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                settingChanged = true;
                                onBack();
                            }
                        }
                );
            }
        }
    };
    /**
     * Passed to endLiveBroadcast. onSuccess here reports a successful delete, and it is handled
     * like a completion with a fixed success message.
     */
    private LiveStream2.CreateCallback deleteResultListener = new LiveStream2.CreateCallback() {
        @Override
        public void onStart(LiveStream2 stream) {
            // Progress shows once the delete request begins. Each later outcome except onCancelled
            // dismisses it.
            showProgress();
        }

        @Override
        public void onError(LiveStream2 stream, String message) {
            // A failed delete re-enables the button that onDeleteClick disabled and stays on the
            // screen with the error message.
            liveStreamView.setDeleteBroadcastingEnable(true);
            hideProgress();
            showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
        }

        @Override
        public void onSuccess(final LiveStream2 stream) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(camera != null) {
                        if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }


                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // The camera RTMP prefs stored in onSuccess under the same flag are
                            // reset: the link to an empty string and the enable flag to "off".
                            if(AppConfig.wifiStationSupported) {
                                Preferences.setLiveRtmpLink("");
                                Preferences.setLiveRtmpEnable("off");
                            }

                            // The delete button is re-enabled before leaving, in case the dialog
                            // is the last thing shown.
                            liveStreamView.setDeleteBroadcastingEnable(true);
                            clearPrefs();
                            // The stream passed to the callback is removed, not the field,
                            // although in practice both refer to the stream looked up in onCreate.
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    getString(R.string.fn_live_stream_dialog_message_delete_broadcast_success),
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            reloadOnReturn = true;
                                            onBack();
                                        }
                                    }
                            );
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onDeleted(final LiveStream2 stream, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(camera != null) {
                        if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }

                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            liveStreamView.setDeleteBroadcastingEnable(true);
                            clearPrefs();
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    message,
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            reloadOnReturn = true;
                                            onBack();
                                        }
                                    }
                            );
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCancelled(LiveStream2 stream) {

        }

        @Override
        public void onDifferentUser(LiveStream2 stream, String message) {
            liveStreamView.setDeleteBroadcastingEnable(true);
            hideProgress();
        }

        @Override
        public void onServiceUnavailable(LiveStream2 stream, String message) {
            if(mode == LiveMode.CREATE_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                onBack();
                            }
                        }
                );
            }else if(mode == LiveMode.SETTING_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                settingChanged = true;
                                onBack();
                            }
                        }
                );
            }
        }
    };

    /**
     * Passed to updateBroadcast from the Save button. Save disables no button, so unlike the other
     * result listeners this one never re-enables one.
     */
    private LiveStream2.CreateCallback updateResultListener = new LiveStream2.CreateCallback() {
        @Override
        public void onStart(LiveStream2 stream) {
            showProgress();
        }

        @Override
        public void onError(LiveStream2 stream, String message) {
            hideProgress();
            showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
        }

        @Override
        public void onSuccess(LiveStream2 stream) {
            // The fields are refreshed from the stream before the success dialog, so they show
            // what the stream holds after the update.
            updateView();
            hideProgress();
            showDialog(getString(R.string.fn_live_stream_dialog_title), getString(R.string.fn_live_stream_dialog_message_update_broadcast_success), null, null, getString(R.string.fn_live_stream_dialog_ok), null, null, null);
        }

        @Override
        public void onDeleted(final LiveStream2 stream, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(camera != null) {
                        if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }


                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            clearPrefs();
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showDialog(getString(R.string.fn_live_stream_dialog_title),
                                    message,
                                    null,
                                    null,
                                    getString(R.string.fn_live_stream_dialog_ok),
                                    null,
                                    null,
                                    new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                            reloadOnReturn = true;
                                            onBack();
                                        }
                                    }
                            );
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCancelled(LiveStream2 stream) {

        }

        @Override
        public void onDifferentUser(LiveStream2 stream, String message) {
            hideProgress();
        }

        @Override
        public void onServiceUnavailable(LiveStream2 stream, String message) {
            if(mode == LiveMode.CREATE_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                onBack();
                            }
                        }
                );
            }else if(mode == LiveMode.SETTING_LIVE){
                hideProgress();
                showDialog(getString(R.string.fn_live_stream_dialog_title),
                        message,
                        null,
                        null,
                        getString(R.string.fn_live_stream_dialog_ok),
                        null,
                        null,
                        new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                settingChanged = true;
                                onBack();
                            }
                        }
                );
            }
        }
    };

    /**
     * The only place mode and camera are assigned. They are set on the instance before
     * showFragment, so onCreate and onCreateView can read them. camera may be null.
     */
    public static void open(LiveMode mode, CameraDevice _camera, boolean animated){
        LiveStreamSettingFragment fragment = new LiveStreamSettingFragment();
        fragment.mode = mode;
        fragment.camera = _camera;
        FNFragmentManager.showFragment(fragment, animated);
    }

    // Shows a non-cancelable dialog; a button is added only when its label is not null
    private void showDialog(String title, String messageLeft,
                            String positiveButtonLabel, String negativeButtonLabel, String neutralButtonLabel,
                            DialogBuilder.ButtonListener positiveButtonListener, DialogBuilder.ButtonListener negativeButtonListener, DialogBuilder.ButtonListener neutralButtonListener){
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(title);
        dialog.setMessageLeft(messageLeft);
        // Every dialog blocks dismissal outside its buttons, so flows that rely on onBack inside a
        // button handler continue only through that button.
        dialog.setCancelableState(false);
        if(positiveButtonLabel != null) {
            // The third argument is passed as true for all three buttons.
            dialog.setPositiveAction(positiveButtonLabel,
                    positiveButtonListener, true);
        }
        if(negativeButtonLabel != null) {
            dialog.setNegativeAction(negativeButtonLabel,
                    negativeButtonListener, true);
        }
        if(neutralButtonLabel != null) {
            dialog.setNeutralAction(neutralButtonLabel,
                    neutralButtonListener, true);
        }
        dialog.show();
    }

    private void showPicker(String[] data, String tag){
        // getContext is read on each call, so pickers can only be opened while the fragment is
        // attached.
        ValuePickerPopup picker = new ValuePickerPopup(getContext());
        // Values are set before showing, and the tag is stored with setValue so pickerListener can
        // read it back through getValue.
        picker.setValues(data);
        picker.setValue(tag);
        picker.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
        // The listener is attached after showAtLocation. Only the change handler is wired, so
        // closing the popup without a change does nothing.
        picker.setValueChangedListener(pickerListener);
    }

    /**
     * Called once from onCreate, before onCreateView. CREATE_LIVE fetches details only for an IDLE
     * stream. SETTING_LIVE fetches for CREATED, WAIT_START and STREAMING, and tears down a
     * COMPLETED or DELETED stream. Every other mode and state pair does nothing.
     */
    private void handleStatus(){
        switch (liveStream.getState()){
            case IDLE:
                if(mode == LiveMode.CREATE_LIVE){
                    // An idle stream in create mode loads the option lists and defaults that the
                    // form rows are filled from.
                    liveStream.fetchDetails(createStateListener);
                }else if(mode == LiveMode.SETTING_LIVE){

                }
                break;
            case CREATED:
                if(mode == LiveMode.CREATE_LIVE){

                }else if(mode == LiveMode.SETTING_LIVE){
                    // The settings screen loads the existing broadcast's details so updateView can
                    // fill the fields with the current values.
                    liveStream.fetchDetails(createStateListener);
                }
                break;
            case WAIT_START:
                if(mode == LiveMode.CREATE_LIVE){

                }else if(mode == LiveMode.SETTING_LIVE){
                    liveStream.fetchDetails(createStateListener);
                }
                break;
            case STREAMING:
                if(mode == LiveMode.CREATE_LIVE){

                }else if(mode == LiveMode.SETTING_LIVE){
                    liveStream.fetchDetails(createStateListener);
                }
                break;
            case COMPLETED:
                if(mode == LiveMode.CREATE_LIVE){

                }else if(mode == LiveMode.SETTING_LIVE){

                    // A completed broadcast is torn down without a server request: camera RTMP off
                    // on a worker thread, then clearPrefs and removeStream on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if(camera != null) {
                                if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                                    camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                                }

                            }
                            
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    clearPrefs();
                                    // No hideProgress here because this path never showed
                                    // progress. The dialog text is fixed rather than coming from a
                                    // callback.
                                    liveStreamManager.removeStream(liveStream);
                                    showDialog(getString(R.string.fn_live_stream_dialog_title),
                                            getString(R.string.fn_live_stream_dialog_message_live_broadcast_is_complete),
                                            null,
                                            null,
                                            getString(R.string.fn_live_stream_dialog_ok),
                                            null,
                                            null,
                                            new DialogBuilder.ButtonListener() {
                                                @Override
                                                public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                                    reloadOnReturn = true;
                                                    onBack();
                                                }
                                            }
                                    );
                                }
                            });
                        }
                    }).start();

                }
                break;
            case DELETED:
                if(mode == LiveMode.CREATE_LIVE){

                }else if(mode == LiveMode.SETTING_LIVE){
                    // Same teardown as COMPLETED, with the deleted-broadcast message instead. In
                    // both cases the screen closes only after OK.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if(camera != null) {
                                if (camera.connection.settings.get("rtmp_enable") != null && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                                    camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                                }
                            }


                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    clearPrefs();
                                    liveStreamManager.removeStream(liveStream);
                                    showDialog(getString(R.string.fn_live_stream_dialog_title),
                                            getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast),
                                            null,
                                            null,
                                            getString(R.string.fn_live_stream_dialog_ok),
                                            null,
                                            null,
                                            new DialogBuilder.ButtonListener() {
                                                @Override
                                                public void onButtonClicked(DialogBuilder dialogBuilder, int which) {
                                                    reloadOnReturn = true;
                                                    onBack();
                                                }
                                            }
                                    );
                                }
                            });
                        }
                    }).start();

                }
                break;
        }
    }

    /**
     * Fills existing rows from the stream's live info. Nothing happens unless the fragment is
     * visible and the view is built. Create mode checks getTags and setting mode checks
     * getCategories, matching the set used when the rows were added.
     */
    private void updateView(){
        if(isVisible()){
            if(liveStreamView != null){
                if(mode == LiveMode.CREATE_LIVE){
                    if(liveStream.getTags().contains("broadcast_title") && liveStreamView.hasTitle()){
                        liveStreamView.setTitle(liveStream.getLiveInfo().getTitle());
                    }
                    if(liveStream.getTags().contains("broadcast_description") && liveStreamView.hasDescription()){
                        liveStreamView.setDescription(liveStream.getLiveInfo().getDescription());
                    }
                    if(liveStream.getTags().contains("broadcast_privacy") && liveStreamView.hasPrivacy()){
                        if(liveStream.getLiveInfo().getTitles() != null && !liveStream.getLiveInfo().getTitles().isEmpty()){
                            // The stored privacy value is a position in the titles list, the
                            // reverse of the index lookup at submit. With privacy 2 and titles
                            // Public, Unlisted, Private, the row shows Private.
                            liveStreamView.setPrivacy(liveStream.getLiveInfo().getTitles().get(liveStream.getLiveInfo().getPrivacy()).getTitle());
                        }
                        // The row is hidden when the list is null or empty, so a field with no
                        // options cannot be picked or sent.
                        liveStreamView.setPrivacyVisible(liveStream.getLiveInfo().getTitles() != null && !liveStream.getLiveInfo().getTitles().isEmpty());
                    }
                    if(liveStream.getTags().contains("broadcast_category") && liveStreamView.hasCategory()){
                        if(liveStream.getLiveInfo().getEntries() != null && !liveStream.getLiveInfo().getEntries().isEmpty()){
                            // Category is mapped back the same way, by position in getEntries. An
                            // empty list hides the row instead.
                            liveStreamView.setCategory(liveStream.getLiveInfo().getEntries().get(liveStream.getLiveInfo().getCategory()).getTitle());
                        }
                        liveStreamView.setCategoryVisible(liveStream.getLiveInfo().getEntries() != null && !liveStream.getLiveInfo().getEntries().isEmpty());
                    }
                    if(liveStream.getTags().contains("broadcast_resolution") && liveStreamView.hasResolution()){
                        if(liveStream.getLiveInfo().getNames() != null && !liveStream.getLiveInfo().getNames().isEmpty()){
                            // Resolution is mapped by position in getNames, mirroring the
                            // submit-side lookup in onCreateClick and the Save handler.
                            liveStreamView.setResolution(liveStream.getLiveInfo().getNames().get(liveStream.getLiveInfo().getResolution()).getTitle());
                        }
                        liveStreamView.setResolutionVisible(liveStream.getLiveInfo().getNames() != null && !liveStream.getLiveInfo().getNames().isEmpty());
                    }
                    if(liveStream.getTags().contains("broadcast_degrees") && liveStreamView.hasDegrees()){
                        // Degrees is a plain boolean and needs no list, so it is set whenever the
                        // tag and the row both exist.
                        liveStreamView.setDegrees(liveStream.getLiveInfo().getDegrees());
                    }
                }else if(mode == LiveMode.SETTING_LIVE){
                    // Same steps as the create branch, but gated on getCategories, the set the
                    // setting-mode rows were added from.
                    if(liveStream.getCategories().contains("broadcast_title") && liveStreamView.hasTitle()){
                        liveStreamView.setTitle(liveStream.getLiveInfo().getTitle());
                    }
                    if(liveStream.getCategories().contains("broadcast_description") && liveStreamView.hasDescription()){
                        liveStreamView.setDescription(liveStream.getLiveInfo().getDescription());
                    }
                    if(liveStream.getCategories().contains("broadcast_privacy") && liveStreamView.hasPrivacy()){
                        if(liveStream.getLiveInfo().getTitles() != null && !liveStream.getLiveInfo().getTitles().isEmpty()){
                            liveStreamView.setPrivacy(liveStream.getLiveInfo().getTitles().get(liveStream.getLiveInfo().getPrivacy()).getTitle());
                        }
                        liveStreamView.setPrivacyVisible(liveStream.getLiveInfo().getTitles() != null && !liveStream.getLiveInfo().getTitles().isEmpty());
                    }
                    if(liveStream.getCategories().contains("broadcast_category") && liveStreamView.hasCategory()){
                        if(liveStream.getLiveInfo().getEntries() != null && !liveStream.getLiveInfo().getEntries().isEmpty()){
                            liveStreamView.setCategory(liveStream.getLiveInfo().getEntries().get(liveStream.getLiveInfo().getCategory()).getTitle());
                        }
                        liveStreamView.setCategoryVisible(liveStream.getLiveInfo().getEntries() != null && !liveStream.getLiveInfo().getEntries().isEmpty());
                    }
                    if(liveStream.getCategories().contains("broadcast_resolution") && liveStreamView.hasResolution()){
                        if(liveStream.getLiveInfo().getNames() != null && !liveStream.getLiveInfo().getNames().isEmpty()){
                            liveStreamView.setResolution(liveStream.getLiveInfo().getNames().get(liveStream.getLiveInfo().getResolution()).getTitle());
                        }
                        liveStreamView.setResolutionVisible(liveStream.getLiveInfo().getNames() != null && !liveStream.getLiveInfo().getNames().isEmpty());
                    }
                    if(liveStream.getCategories().contains("broadcast_degrees") && liveStreamView.hasDegrees()){
                        liveStreamView.setDegrees(liveStream.getLiveInfo().getDegrees());
                    }
                }
            }
        }
    }

    private void showProgress(){
        // ProgressDialog2 is called statically here, and hideProgress dismisses it without a
        // reference, so show and dismiss must stay paired.
        ProgressDialog2.show(getActivity(), getString(R.string.fn_live_stream_dialog_title), getString(R.string.fn_live_stream_dialog_message_process));
    }

    private void hideProgress(){
        ProgressDialog2.dismiss();
    }

    /**
     * Clears what onSuccess stored. The camera RTMP prefs are left alone here; only the delete
     * path resets them.
     */
    private void clearPrefs(){
        // Both string keys are set to null and all three booleans to false, undoing what
        // createResultListener.onSuccess wrote.
        Preferences.putString("broadcast_id", null);
        Preferences.putString("rtmp_link", null);
        Preferences.putBoolean("live_stream_type_youtube", false);
        Preferences.putBoolean("live_stream_type_facebook", false);
        Preferences.putBoolean("live_stream_degrees", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results the fragment receives are passed on to the manager after the default handling.
        liveStreamManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists so that onCreateView can scale the scroll view with it.
        previewLayout = new ScreenScaler(getActivity(), 1080, 1920, 0);
        liveStreamManager = LiveManager.getInstance(getContext());
        // The stream must already be registered under this tag, because the next line and
        // handleStatus dereference it directly.
        liveStream = liveStreamManager.findStream("liveStreamTag");
        // The listener is registered before handleStatus, so state changes from the fetch it may
        // start reach viewUpdateListener.
        liveStream.setStatusListener(viewUpdateListener);

        // handleStatus runs before the view exists, so any fetch that finishes early changes no
        // fields until onResume calls updateView.
        handleStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        scrollView = new ScrollView(getContext());
        // The form view is built for the stream's platform. Rows are added to it below according
        // to mode.
        liveStreamView = new StreamSettingsView(getContext(), liveStream.getPlatform());
        scrollView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The shared action bar is reset first so nothing from an earlier screen remains, and the
        // back icon is then bound to onBack.
        getActionBar().hideAll();
        getActionBar().setMsg(null);
        getActionBar().setTitleListener((FNActionBar.ActionBarListener)null, false);
        getActionBar().setLeftIcon(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });
        if(mode == LiveMode.CREATE_LIVE){
            // getAccount is called twice. An unknown platform gives an empty title.
            getActionBar().setTitle(liveStreamManager.getAccount((liveStream.getPlatform())) != null ? liveStreamManager.getAccount((liveStream.getPlatform())).getUserName() : "");
            // The first action bar slot becomes Logout in create mode. Its outcome is handled by
            // logoutCallback.
            getActionBar().setIcon1(0, getString(R.string.fn_live_stream_create_setting_action_bar_logout), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    liveStreamManager.signOut(liveStream.getPlatform(), logoutCallback);
                }
            });
            getActionBar().show();
            // After the logo, rows are added in a fixed order and only for tags the stream lists,
            // followed by the create button.
            liveStreamView.addLogo();

            if(liveStream.getTags().contains("broadcast_title")){
                liveStreamView.addTitleRow(false);
            }
            if(liveStream.getTags().contains("broadcast_description")){
                liveStreamView.addDescriptionRow(true);
            }
            if(liveStream.getTags().contains("broadcast_privacy")){
                liveStreamView.addPrivacyRow();
            }
            if(liveStream.getTags().contains("broadcast_category")){
                liveStreamView.addCategoryRow();
            }
            if(liveStream.getTags().contains("broadcast_resolution")){
                liveStreamView.addResolutionRow();
            }
            if(liveStream.getTags().contains("broadcast_degrees")){
                liveStreamView.addDegreesRow();
            }

            liveStreamView.addCreateButton();
        }else if(mode == LiveMode.SETTING_LIVE){
            // Setting mode uses a fixed title and turns the first action bar slot into Save
            // instead of Logout.
            getActionBar().setTitle(getString(R.string.fn_live_stream_create_setting_action_bar_setting_title));
            getActionBar().setIcon1(0, getString(R.string.fn_live_stream_create_setting_action_bar_save), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the same field map as onCreateClick, checking getCategories instead
                    // of getTags and sending titles as list indices. Save stays enabled while the
                    // request runs.
                    HashMap<String, Object> liveDataMap = new HashMap<>();
                    if(liveStream.getCategories().contains("broadcast_title") && liveStreamView.hasTitle()){
                        liveDataMap.put("broadcast_title", liveStreamView.getTitle());
                    }
                    if(liveStream.getCategories().contains("broadcast_description") && liveStreamView.hasDescription()){
                        liveDataMap.put("broadcast_description", liveStreamView.getDescription());
                    }
                    if(liveStream.getCategories().contains("broadcast_privacy") && (liveStream.getLiveInfo().getTitles() != null && !liveStream.getLiveInfo().getTitles().isEmpty()) && liveStreamView.hasPrivacy()){
                        for(int x = 0; x < liveStream.getLiveInfo().getTitles().size(); x++){
                            if(liveStream.getLiveInfo().getTitles().get(x).getTitle().equals(liveStreamView.getPrivacy())){
                                liveDataMap.put("broadcast_privacy", x);
                                break;
                            }
                        }
                    }
                    if(liveStream.getCategories().contains("broadcast_category") && (liveStream.getLiveInfo().getEntries() != null && !liveStream.getLiveInfo().getEntries().isEmpty()) && liveStreamView.hasCategory()){
                        for (int x = 0; x < liveStream.getLiveInfo().getEntries().size(); x++) {
                            if (liveStream.getLiveInfo().getEntries().get(x).getTitle().equals(liveStreamView.getCategory())){
                                liveDataMap.put("broadcast_category", x);
                                break;
                            }
                        }
                    }
                    if(liveStream.getCategories().contains("broadcast_resolution") && (liveStream.getLiveInfo().getNames() != null && !liveStream.getLiveInfo().getNames().isEmpty()) && liveStreamView.hasResolution()){
                        for (int x = 0; x < liveStream.getLiveInfo().getNames().size(); x++) {
                            if(liveStream.getLiveInfo().getNames().get(x).getTitle().equals(liveStreamView.getResolution())){
                                liveDataMap.put("broadcast_resolution", x);
                                break;
                            }
                        }
                    }
                    if(liveStream.getCategories().contains("broadcast_degrees") && liveStreamView.hasDegrees()){
                        liveDataMap.put("broadcast_degrees", liveStreamView.isDegreesChecked());
                    }
                    // The result goes to updateResultListener, which refreshes the fields and
                    // confirms on success.
                    liveStream.updateBroadcast(liveDataMap, updateResultListener);
                }
            });
            getActionBar().show();
            liveStreamView.addLogo();

            // Rows are added from getCategories, the same set updateView and the Save handler
            // check in this mode.
            if(liveStream.getCategories().contains("broadcast_title")){
                liveStreamView.addTitleRow(false);
            }
            if(liveStream.getCategories().contains("broadcast_description")){
                liveStreamView.addDescriptionRow(true);
            }
            if(liveStream.getCategories().contains("broadcast_privacy")){
                liveStreamView.addPrivacyRow();
            }
            if(liveStream.getCategories().contains("broadcast_category")){
                liveStreamView.addCategoryRow();
            }
            if(liveStream.getCategories().contains("broadcast_resolution")){
                liveStreamView.addResolutionRow();
            }
            if(liveStream.getCategories().contains("broadcast_degrees")){
                liveStreamView.addDegreesRow();
            }

            // Setting mode ends with the delete button instead of the create button.
            liveStreamView.addDeleteButton();
        }

        // The listener is attached after all rows exist, and the view is then wrapped and scaled.
        liveStreamView.setOnLiveStreamGroupLayoutListener(groupLayoutListener);
        scrollView.addView(liveStreamView);
        // Scaling is applied to the whole scroll view once, after its content has been added.
        previewLayout.scaleView(scrollView);

        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the fields once the view is visible. This is needed because a detail fetch started
        // in onCreate can finish before the view exists.
        updateView();
    }




    /**
     * Chosen by the caller of open. CREATE_LIVE builds the create form, and SETTING_LIVE builds
     * the edit form with Save and Delete.
     */
    public enum LiveMode{
        CREATE_LIVE, SETTING_LIVE
    }
}
