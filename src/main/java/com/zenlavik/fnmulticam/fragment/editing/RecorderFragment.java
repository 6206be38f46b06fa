/*
 * Records a voice clip from the microphone, lets the user play it back, and sends it to the editor
 * as one clip. The record/stop button toggles an AudioRecorder writing under
 * MyApplication.recordPath. While recording, updateProgress polls the peak amplitude every 100 ms
 * through progressHandler and shows it as a level on the progress bar. Stopping prepares an
 * AudioPlayer for the play button, and the confirm icon stops any running recording and opens
 * EditingFragment with a VideoTrimClip whose source is the recorder's output. onCreateView asks
 * for the microphone permission, and a denial under request code 0 shows a dialog that asks again
 * or leaves the screen.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zenlavik.common.Logger;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioPlayer;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioRecorder;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.alrivel.fnediting.EditingMode;
import com.alrivel.fnediting.clips.Clip;
import com.alrivel.fnediting.clips.VideoTrimClip;

import java.util.ArrayList;

public class RecorderFragment extends BaseFragment implements AudioPlayer.PlaybackListener {

    private ScreenScaler screenScaler;
    private ProgressBar audioProgress;
    private Button recordStopButton;
    private Button playButton;

    private AudioRecorder recorder;
    /**
     * Guards the stopRecording calls in the confirm action, the toggle and onDestroyView; it is
     * true only between a start and the next stop.
     */
    private boolean recording = false;

    /**
     * Created anew each time a recording stops, with this fragment as its listener; it stays null
     * until the first stop, which playRecording checks.
     */
    private AudioPlayer audioPlayer;

    private EditingMode editingMode;
    private EditingFragment.EditingStatus editingStatus;

    /**
     * Starts in the record state: only the record/stop button shows, and the bar runs 0 to 100 to
     * match the scale in updateProgress. The action bar is configured and then hidden.
     */
    private void bindViews(View view) {

        audioProgress = (ProgressBar) view.findViewById(R.id.audio_progressbar);
        recordStopButton = (Button) view.findViewById(R.id.btn_record_stop);
        playButton = (Button) view.findViewById(R.id.btn_play);

        recordStopButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        audioProgress.setMax(100);

        setupActionBar(getString(R.string.fn_action_bar_record_title), R.drawable.editing_btn_actionbar_back, 0, R.drawable.editing_btn_actionbar_determine);
        getActionBar().hideAll();
    }

    public static void start(EditingMode editingMode, EditingFragment.EditingStatus editingStatus, boolean animate) {
        RecorderFragment fragment = new RecorderFragment();
        fragment.editingMode = editingMode;
        fragment.editingStatus = editingStatus;
        FNFragmentManager.showFragment(fragment, animate);
    }

    /**
     * rightId2 gets a listener that does nothing and callers pass 0 for it; rightId1 carries the
     * confirm action that hands the recording to the editor.
     */
    private void setupActionBar(String title, int leftId, int rightId2, int rightId1) {

        getActionBar().setTitleAndMsg(title, null);
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftIcon(leftId, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        getActionBar().setRightIcon2(rightId2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        getActionBar().setRightIcon1(rightId1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm works whether or not a recording is running: a live one is stopped and
                // its polling cancelled first, so the recorder is stopped before its output path
                // goes to the editor.
                ArrayList<Clip> clips = new ArrayList<>();
                if (recording) {
                    recorder.stopRecording();
                    progressHandler.removeCallbacks(progressUpdater);
                }
                // The recording goes to the editor as a VideoTrimClip with only its source set,
                // taken from the recorder's output path.
                VideoTrimClip audioTrimClip = new VideoTrimClip();
                audioTrimClip.setSource(recorder.getOutputPath());
                clips.add(audioTrimClip);

                EditingFragment.showEditing(clips, editingMode, editingStatus, true);

                recording = false;
                getActionBar().hideAll();
            }
        });
    }

    /**
     * Only RECORD_AUDIO is checked, so the result is either empty when it is granted or a
     * one-element array; callers treat an empty array as nothing to request.
     */
    private String[] getMissingPermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();


        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    public void onBack() {
        super.onBack();
    }

    private void bindListeners() {
        recordStopButton.setOnClickListener(buttonClickListener);
        playButton.setOnClickListener(buttonClickListener);
    }


    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_record_stop) {
                toggleRecording();
            } else if (id == R.id.btn_play) {
                playRecording();
            }
        }
    };

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so the updater
     * runs there; removeCallbacks matches by Runnable identity, which is why the same
     * progressUpdater instance is posted and removed.
     */
    private final Handler progressHandler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Each start makes a new AudioRecorder, so the output path read later belongs to the latest
     * take; updateProgress is called once here to begin the 100 ms polling loop.
     */
    private void toggleRecording() {
        if (!recording) {


            recorder = new AudioRecorder(MyApplication.recordPath);
            recorder.startRecording();
            recordStopButton.setText(getString(R.string.fn_function_bar_music_record_stop_title));
            playButton.setVisibility(View.GONE);
            recording = true;
            updateProgress();
        } else {
            // Stopping cancels the polling and zeros the bar, prepares a fresh player on this
            // take, shows the play button, and re-applies the action bar setup.
            recorder.stopRecording();
            recordStopButton.setText(getString(R.string.fn_function_bar_music_record_record_title));
            playButton.setVisibility(View.VISIBLE);
            audioPlayer = new AudioPlayer(getContext(), this);
            audioPlayer.setDataSource(recorder.getOutputPath());

            recording = false;
            progressHandler.removeCallbacks(progressUpdater);
            audioProgress.setProgress(0);
            setupActionBar(getString(R.string.fn_action_bar_record_title), R.drawable.editing_btn_actionbar_back, 0, R.drawable.editing_btn_actionbar_determine);

        }
    }

    /**
     * Does nothing until a recording has been stopped at least once, since the player is made only
     * then.
     */
    private void playRecording() {
        if (audioPlayer != null) {
            audioPlayer.play();
        }
    }

    /**
     * Runs while a recorder exists and re-posts itself every 100 ms; since recorder stays non-null
     * after a stop, only removeCallbacks ends the loop.
     */
    private void updateProgress() {
        if (recorder != null) {
            double amplitude = recorder.getMaxAmplitude();
            // Map the amplitude onto the progress bar's 0..100 range.
            double recordingLevel = amplitude / 327.67;
            // For example, an amplitude of 16383 gives about 49.99, shown as 49; any amplitude up
            // to 327.67 gives a level of at most 1 and shows 0, and 32767 gives 100.
            if (recordingLevel > 1) {
                    audioProgress.setProgress((int) recordingLevel);
            } else {
                audioProgress.setProgress(0);
            }
            progressHandler.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending updates are removed and a live recording is stopped when the view goes, so no
        // queued update runs against the old progress bar and the recorder does not keep running.
        super.onDestroyView();
        progressHandler.removeCallbacks(progressUpdater);
        if (recording) {
            recorder.stopRecording();
            recording = false;
        }
    }

    /**
     * Player callbacks only log; playback state changes no view.
     */
    @Override
    public void onStarted() {
        Logger.log("RecorderFragment", "onAudioPlaying");
    }

    @Override
    public void onPaused() {
        Logger.log("RecorderFragment", "onAudioPause");
    }

    @Override
    public void onAudioCompleted() {
        Logger.log("RecorderFragment", "onAudioCompletion");
    }

    @Override
    public void onAudioError() {
        Logger.log("RecorderFragment", "onAudioError");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        screenScaler.scaleView(view);

        bindViews(view);
        bindListeners();

        // The permission is checked once per view creation; a missing one is requested under
        // request code 0, the code onRequestPermissionsResult handles.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] missingPermissions = getMissingPermissions(getContext());
            if (missingPermissions.length != 0) {
                ActivityCompat.requestPermissions(getActivity(), missingPermissions, 0);
            }
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only request code 0 is handled. An empty result, or a first entry not granted, leads to
        // a recheck. If the permission is still missing, a non-cancelable dialog either asks again
        // with the same code or leaves through onBack.
        switch (requestCode) {
            case 0:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    final String[] missingPermissions = getMissingPermissions(getContext());
                    if (missingPermissions.length != 0) {
                        DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
                        dialogBuilder.setTitleText(getString(R.string.fn_msg_error_permission_denied));
                        dialogBuilder.setMessageLeft(getString(R.string.fn_msg_need_mic_permission));
                        dialogBuilder.setCancelableState(false);

                        dialogBuilder.setPositiveAction(getString(R.string.btn_confirm), new DialogBuilder.ButtonListener() {

                            @Override
                            public void onButtonClicked(DialogBuilder dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(), missingPermissions, 0);
                            }
                        }, true);
                        dialogBuilder.setNegativeAction(getString(R.string.btn_cancel), new DialogBuilder.ButtonListener() {

                            @Override
                            public void onButtonClicked(DialogBuilder dialog, int which) {
                                onBack();
                            }
                        }, true);
                        dialogBuilder.show();
                    }
                }
                break;
            default:
                break;
        }

    }


}
