/*
 * Shows a help page explaining how to run a live broadcast on the chosen platform. show() builds
 * the fragment, stores the platform and hands it to FNFragmentManager; onCreate prepares the
 * screen scaler, and onCreateView locks the activity to portrait, hides the action bar, and fills
 * in the title, numbered steps and an OK button whose click goes through onBack. The step text
 * depends only on the platform set before the view is built.
 */
package com.zenlavik.fnmulticam.fragment.livestream.teach;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.live.LiveStream2;

/**
 * The fragment page of teaching.
 */
public class TeachFragment extends BaseFragment {
    private TextView titleView;
    private TextView messageView;
    private Button okButton;

    private com.zenlavik.common.ScreenScaler scaler;

    /**
     * Set only by show() and read in onCreateView to choose which steps to list; it is not stored
     * in the fragment arguments.
     */
    private LiveStream2.Platform streamType;

    public static void show(LiveStream2.Platform streamType, boolean addToBackStack) {
        TeachFragment fragment = new TeachFragment();
        // Assigned straight to the field before the fragment is handed over, so it is already in
        // place when onCreateView runs.
        fragment.streamType = streamType;
        FNFragmentManager.showFragment(fragment, addToBackStack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before onCreateView scales the inflated layout.
        scaler = new com.zenlavik.common.ScreenScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The requested orientation applies to the whole activity, not only to this page.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Clears the action bar text and left icon, then hides the bar, so the page shows only its
        // own title.
        getActionBar().setTitleAndMsg(null, null);
        getActionBar().setLeftIcon(-1, null);
        getActionBar().hideAll();

        View view = inflater.inflate(R.layout.fragment_live_stream_teach, null);
        scaler.scaleView(view);

        titleView = (TextView) view.findViewById(R.id.txt_title);
        messageView = (TextView) view.findViewById(R.id.txt_message);
        okButton = (Button) view.findViewById(R.id.btn_determine);

        titleView.setText(getString(R.string.fn_live_stream_help_title));
        titleView.setTextColor(getResources().getColor(R.color.live_stream_teach_text));

        // Starts empty and is built in the branch for the platform; a platform other than the two
        // checked leaves messageView with whatever text the layout gives it.
        String message = "";
        // YouTube gets three steps: playing the video, starting and stopping the broadcast. Each
        // step is "N.title" on one line and its message on the next, e.g.
        // "1.<title>\n<message>\n2.<title>...", with no newline after the last message.
        if (streamType == LiveStream2.Platform.YOUTUBE_LIVE) {
            message += "1." + getString(R.string.fn_live_stream_help_live_hint_play_video_title) + "\n"
                    + getString(R.string.fn_live_stream_help_live_hint_play_video_message) + "\n" +
                    "2." + getString(R.string.fn_live_stream_help_live_hint_start_broadcast_title) + "\n"
                    + getString(R.string.fn_live_stream_help_live_hint_start_broadcast_message) + "\n" +
                    "3." + getString(R.string.fn_live_stream_help_live_hint_stop_broadcast_title) + "\n"
                    + getString(R.string.fn_live_stream_help_live_hint_stop_broadcast_message);

            messageView.setText(message);
        } else if (streamType == LiveStream2.Platform.FACEBOOK_LIVE) {
            // Facebook has no play-video step, so start broadcast becomes step 1 and stop
            // broadcast step 2.
            message += "1." + getString(R.string.fn_live_stream_help_live_hint_start_broadcast_title) + "\n"
                    + getString(R.string.fn_live_stream_help_live_hint_start_broadcast_message) + "\n" +
                    "2." + getString(R.string.fn_live_stream_help_live_hint_stop_broadcast_title) + "\n"
                    + getString(R.string.fn_live_stream_help_live_hint_stop_broadcast_message);

            messageView.setText(message);
        }
        // Applied after the branch so the color is set even when no message was built.
        messageView.setTextColor(getResources().getColor(R.color.live_stream_teach_text));

        okButton.setText(getString(R.string.fn_live_stream_help_ok));
        okButton.setTextColor(getResources().getColor(R.color.live_stream_teach_text));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is handed to the base fragment's onBack.
                onBack();
            }
        });

        return view;
    }

}
