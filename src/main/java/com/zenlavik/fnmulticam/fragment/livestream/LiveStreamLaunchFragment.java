/*
 * Lists the live-streaming services a user can pick, YouTube and Facebook, and starts a sign-in
 * for the chosen one through the shared LiveManager. A tap clears the saved stream preferences,
 * replaces the stream kept under "liveStreamTag" with one for that platform, and asks the manager
 * to log in. The manager answers through launchCallback: it opens the setting screen, launches a
 * sign-in activity whose result comes back through onActivityResult, or shows an error dialog. On
 * resume, each entry is marked by its login state, and onCreateView reads static return flags from
 * the preview and setting fragments to decide whether to stay, reopen the preview or leave.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.livestream.adapter.LaunchAdapter;
import com.zenlavik.fnmulticam.fragment.livestream.adapter.LaunchItem;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

public class LiveStreamLaunchFragment extends BaseFragment {
    private ListView streamTypeList;
    private ScreenScaler scaler;

    private TextView descriptionText;
    private TextView webLinkText;

    /**
     * Built once in onCreate in a fixed order, YouTube then Facebook; the click listener depends
     * on that order.
     */
    private ArrayList<LaunchItem> streamItems;
    private LaunchAdapter streamAdapter;

    private LiveManager streamManager;

    /**
     * Set only by show() and passed on unchanged to the setting and preview fragments this screen
     * opens.
     */
    private CameraDevice project;

    /**
     * The camera device is assigned to the new instance before the fragment manager shows it, so
     * it is already there when onCreateView may forward it to the preview.
     */
    public static void show(CameraDevice project, boolean addTobackstack) {
        LiveStreamLaunchFragment fragment = new LiveStreamLaunchFragment();
        fragment.project = project;
        FNFragmentManager.showFragment(fragment, addTobackstack);
    }

    /**
     * The dialog cannot be cancelled by touching outside or by Back; only the neutral OK button,
     * which has no action of its own, closes it.
     */
    private void showErrorDialog(String message) {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(getString(R.string.fn_live_stream_dialog_title));
        dialog.setMessageLeft(message);
        dialog.setCancelableState(false);
        dialog.setNeutralAction(getString(R.string.fn_live_stream_dialog_ok), null, true);
        dialog.show();
    }

    private AdapterView.OnItemClickListener streamTypeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is used as an index into Platform.values(), so the list rows must
            // follow the declaration order of the Platform constants; a row beyond the last
            // constant would throw.
            switch (LiveStream2.Platform.values()[position]) {
                case YOUTUBE_LIVE:
                    clearLiveStreamPrefs();
                    // Any stream left under the shared tag is removed first, so only one stream
                    // ever exists under that tag.
                    LiveStream2 stream = streamManager.findStream("liveStreamTag");
                    if (stream != null) {
                        streamManager.removeStream(stream);
                    }
                    // The stream must exist under the tag before login runs, since the preview
                    // check in onCreateView finds it by that same tag.
                    streamManager.addStream(null, null, LiveStream2.Platform.YOUTUBE_LIVE, "liveStreamTag");
                    streamManager.login(LiveStreamLaunchFragment.this, LiveStream2.Platform.YOUTUBE_LIVE, launchCallback);
                    break;
                case FACEBOOK_LIVE:
                    clearLiveStreamPrefs();
                    LiveStream2 stream2 = streamManager.findStream("liveStreamTag");
                    if (stream2 != null) {
                        streamManager.removeStream(stream2);
                    }
                    streamManager.addStream(null, null, LiveStream2.Platform.FACEBOOK_LIVE, "liveStreamTag");
                    streamManager.login(LiveStreamLaunchFragment.this, LiveStream2.Platform.FACEBOOK_LIVE, launchCallback);
                    break;
            }
        }
    };

    /**
     * Resets the saved broadcast id, RTMP link and type and rotation flags, so a new sign-in
     * starts without the settings of an earlier broadcast.
     */
    private void clearLiveStreamPrefs() {
        Preferences.putString("broadcast_id", null);
        Preferences.putString("rtmp_link", null);
        Preferences.putBoolean("live_stream_type_youtube", false);
        Preferences.putBoolean("live_stream_type_facebook", false);
        Preferences.putBoolean("live_stream_degrees", false);
    }

    /**
     * Receives the results of login() started from the click listener; each outcome either moves
     * on to the setting screen or reports the message in a dialog.
     */
    private LiveManager.StreamEventListener launchCallback = new LiveManager.StreamEventListener() {
        @Override
        public void onSignedIn(LiveStream2.Platform platform) {
            // On success the setting screen opens in CREATE_LIVE mode and is not added to the back
            // stack.
            LiveStreamSettingFragment.open(LiveStreamSettingFragment.LiveMode.CREATE_LIVE, project, false);
        }

        @Override
        public void onSignInIntent(LiveStream2.Platform platform, int requestCode, Intent intent) {
            // The request code from the manager is reused, so onActivityResult can hand the same
            // code back to it.
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onLoginError(LiveStream2.Platform platform, String message) {
            showErrorDialog(message);
        }

        @Override
        public void onSignInFailed(LiveStream2.Platform platform, String message) {
            // Unlike onLoginError, a failure also clears the platform's stream state before the dialog
            // is shown.
            LiveManager.getInstance(getContext()).signOut(platform, null);
            showErrorDialog(message);
        }
    };

    /**
     * Rows are matched by comparing their text with the two title strings rather than by position,
     * and each row's selected flag is set from the manager's current login state.
     */
    private void refreshLoginStatus() {
        if (streamAdapter != null) {
            for (int i = 0; i < streamAdapter.getCount(); i++) {
                if (((LaunchItem) streamAdapter.getItem(i)).text.equals(getString(R.string.fn_live_stream_launch_youtube_title))) {
                    ((LaunchItem) streamAdapter.getItem(i)).selected = streamManager.isLoggedIn(LiveStream2.Platform.YOUTUBE_LIVE);
                } else if (((LaunchItem) streamAdapter.getItem(i)).text.equals(getString(R.string.fn_live_stream_launch_facebook_title))) {
                    ((LaunchItem) streamAdapter.getItem(i)).selected = streamManager.isLoggedIn(LiveStream2.Platform.FACEBOOK_LIVE);
                }
            }
            // Required because the selected flags are changed directly on the items; without it
            // the list keeps showing the old icons and colours.
            streamAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the sign-in result on so the manager can finish the login begun by onSignInIntent
        // and then call one of launchCallback's methods.
        streamManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and used in onCreateView to scale the inflated root view.
        scaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
        streamManager = LiveManager.getInstance(getContext());

        streamItems = new ArrayList<>();
        // Both rows start with selected set to false; onResume replaces that with the real login
        // state.
        streamItems.add(new LaunchItem(R.drawable.live_stream_youtube_unlogin, R.drawable.live_stream_youtube_login, R.color.live_stream_launch_un_login_text, R.color.live_stream_launch_login_text, getString(R.string.fn_live_stream_launch_youtube_title), false));
        streamItems.add(new LaunchItem(R.drawable.live_stream_facebook_unlogin, R.drawable.live_stream_facebook_login, R.color.live_stream_launch_un_login_text, R.color.live_stream_launch_login_text, getString(R.string.fn_live_stream_launch_facebook_title), false));
        streamAdapter = new LaunchAdapter(getActivity(), streamItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout is not attached by the inflater itself.
        View rootView = inflater.inflate(R.layout.fragment_live_stream_launch, null);
        scaler.scaleView(rootView);
        getActionBar().hideAll();
        getActionBar().setTitle(getString(R.string.fn_live_stream_launch_action_bar_title));
        getActionBar().setMsg(null);
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftIcon(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        getActionBar().show();

        descriptionText = (TextView) rootView.findViewById(R.id.txt_description);
        webLinkText = (TextView) rootView.findViewById(R.id.txt_web_link);
        streamTypeList = (ListView) rootView.findViewById(R.id.list_stream_type);
        descriptionText.setText(getString(R.string.fn_live_stream_launch_choose_service));
        descriptionText.setTextColor(getResources().getColor(R.color.live_stream_launch_choose_service_text));
        webLinkText.setText(getResources().getString(R.string.fn_live_stream_launch_web_link));
        webLinkText.setTextColor(getResources().getColor(R.color.live_stream_launch_web_link_text));
        // The link row is hidden entirely, taking no space, unless AppConfig.showWebLink is set.
        webLinkText.setVisibility(AppConfig.showWebLink ? View.VISIBLE : View.GONE);

        // The auto-link mask turns web addresses in the text into spans, and LinkMovementMethod
        // makes those spans respond to taps.
        webLinkText.setAutoLinkMask(Linkify.WEB_URLS);
        webLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        webLinkText.setLinkTextColor(getResources().getColor(R.color.live_stream_launch_web_link_message));
        streamTypeList.setAdapter(streamAdapter);
        streamTypeList.setOnItemClickListener(streamTypeClickListener);

        // Reset the return flags; reopen the preview if a stream is still running, or leave if only one flag was set
        if (!LiveStreamPreviewFragment.backPressed && !LiveStreamPreviewFragment.refreshOnReturn) {
            // Example: arriving fresh with both flags false lands here; if the tagged stream is in
            // any state other than IDLE, the preview opens at once without a back stack entry.
            LiveStreamSettingFragment.reloadOnReturn = false;
            LiveStreamSettingFragment.settingChanged = false;
            LiveStreamPreviewFragment.refreshOnReturn = false;
            LiveStreamPreviewFragment.backPressed = false;
            LiveStream2 stream = streamManager.findStream("liveStreamTag");
            if (stream != null && stream.getState() != LiveStream2.State.IDLE) {
                LiveStreamPreviewFragment.show(project, false);
            }
        } else if (LiveStreamPreviewFragment.backPressed && LiveStreamPreviewFragment.refreshOnReturn) {
            // Example: returning with backPressed and refreshOnReturn both true only clears the
            // flags and keeps this screen open.
            LiveStreamSettingFragment.reloadOnReturn = false;
            LiveStreamSettingFragment.settingChanged = false;
            LiveStreamPreviewFragment.refreshOnReturn = false;
            LiveStreamPreviewFragment.backPressed = false;
        } else {
            // Example: backPressed true with refreshOnReturn false, or the reverse, lands here;
            // the flags are cleared before onBack() so the next visit starts from the first case.
            LiveStreamSettingFragment.reloadOnReturn = false;
            LiveStreamSettingFragment.settingChanged = false;
            LiveStreamPreviewFragment.refreshOnReturn = false;
            LiveStreamPreviewFragment.backPressed = false;
            onBack();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list view when the fragment is destroyed; the check covers
        // a fragment whose view was never created.
        if (streamTypeList != null) {
            streamTypeList.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, including after a sign-in activity, so the rows
        // reflect logins made elsewhere.
        refreshLoginStatus();
    }
}
