/*
 * Runs the live camera screen. It keeps a list of at most four connected cameras, shows a status
 * view for each inside groupLayout, and sets the buttons and status icons from each camera's
 * setting items. refreshCameras runs on every resume and on camera-list messages. It rebuilds the
 * views and the list, then calls updateUi, which works out currentMode from the cameras' states,
 * and then applyDefaultMode, which reads that mode. Button taps go through one shared listener,
 * which often starts a thread per camera and returns to the main thread through MyApplication for
 * view changes. The screen also hosts a map with two speed dashboards fed by location callbacks, a
 * live-stream session whose stop is guarded by liveStreamStopping, and one-time dialogs for app
 * updates, firmware and SD card formatting.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.Logger;
import com.zenlavik.common.MacProvider;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.ota.AuthManager;
import com.zenlavik.ota.Callbacks;
import com.zenlavik.ota.OtaManager;
import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraSource;
import com.zenlavik.fnmulticam.camera.CameraDevice.CaptureMode;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.camera2.PhoneCameraDevice;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.dialog.CheckBoxDialog;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment2;
import com.zenlavik.fnmulticam.fragment.livestream.LiveStreamLaunchFragment;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.fragment.setting.SettingsFragment;
import com.zenlavik.fnmulticam.fragment.teach.FirstEnterFragment;
import com.zenlavik.fnmulticam.update.UpdateChecker;
import com.zenlavik.fnmulticam.update.UrlLauncher;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.media.TimeUtil;
import com.zenlavik.fnmulticam.media.TouchTracker;
import com.zenlavik.fnmulticam.media.Version;
import com.zenlavik.fnmulticam.live.LiveManager;
import com.zenlavik.fnmulticam.live.LiveStream2;
import com.zenlavik.fnmulticam.map.MapClient;
import com.zenlavik.fnmulticam.map.MapClientProxy;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNCaptureAni;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.zenlavik.map.LocationCallback;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment registers itself with groupLayout as the camera-view click listener, but only while
 * the control panel is hidden. When the build has a map, it also registers as the map-mode
 * listener and as the map client's location listener.
 */
public class LiveFragment extends BaseFragment implements LiveGroupLayout.CameraViewClickListener, LiveGroupLayout.MapModeClickListener, LocationCallback {
    /**
     * Static, so it outlives any one instance of the fragment. onResume reads it and clears it
     * before starting a connection attempt, so each request gives exactly one attempt.
     */
    public static boolean needsReconnect = false;
    public static boolean started = false;

    /** set in portrait layout, cleared once the dashboard is reset in landscape */
    private boolean wasPortrait = true;

    /** set in landscape layout, cleared once the dashboard is reset in portrait */
    private boolean wasLandscape = true;

    /** true once the dashboard has been dragged */
    private boolean dashboardMoved = false;

    public enum FisheyeMode
    {
        MODE_360_VR,
        MODE_SEGMENTATION_4IN1,
        MODE_SEGMENTATION_3IN1,
        MODE_SEGMENTATION_2IN1,
        MODE_NORMAL_180,
        MODE_NORMAL_360,
        MODE_FISHEYES,
        MODE_FISHEYES_BALL,
        MODE_360_VR_DUAL_CAM,
        MODE_180_FRONT,
        MODE_180_BACK,
        MODE_CAR,
    }

    /**
     * The ordinal is stored under preview_live_board_mode. setSpeedDashboardVisible, the drag-end
     * handler and the small board's click handler all read or write it, so reordering these
     * constants would change what saved values mean.
     */
    public enum SpeedBoardMode {
        /** The speedBoard's origin size */
        SPEED_BOARD_NORMAL,

        /** The speedBoard's small size */
        SPEED_BOARD_SIMPLE;
    }

    /**
     * Static, so the SD format reminder is offered at most once per process, across all instances
     * of this fragment. refreshCameras sets it just before calling remindFormatSd, so a second
     * camera in the same pass does not offer it again.
     */
    private static boolean formatRemindShown = false;

    /**
     * Holds the camera status views and the map view. Its map mode (hidden, mini, half or full)
     * controls which shortcuts updateShortcuts shows.
     */
    private LiveGroupLayout groupLayout;
    /**
     * Overlay for picking a mode. The mode button toggles it in builds that do not open the
     * settings screen instead, and most refresh paths hide it when it is shown.
     */
    private QuickSettingLayout quickSettingLayout;

    private RelativeLayout onlineLayout, offlineLayout, controlLayout, controlBgLayout;
    private LinearLayout reconnectLayout, shortcutLayout, hideLayout, statusLayout;
    /**
     * Each non-null button here uses the shared clickListener. wifiButton is looked up and wired
     * only on Wi-Fi models A and B, so on other builds it stays null.
     */
    private ImageView backlightBgView, wifiButton, teachButton, websiteButton, liveStreamOffButton, actionButton,
            folderButton, modeButton, addButton, mapButton, liveStreamOnButton, snapshotButton, backlightButton,
            phoneRotateButton, cameraRotateButton, micButton, hdrButton, sosButton, videoCycleButton, sensorSensitivityButton,
            lockIcon, thumbView, vrModeButton, camDirectButton, glassButton, vrControlButton;

    private TextView liveStreamOffText;
    private FNCaptureAni captureAnimation;
    private TextView resolutionText;

    private RecordingStatusView recordingStatusView;
    private LiveStreamStatusView liveStreamStatusView;
    private ImageView sdcardIcon, gpsIcon, batteryIcon, remainingModeIcon, burstIcon;
    private TextView remainingCountText, burstText;

    private ScreenScaler screenScaler;

    private FileManager fileManager;
    /**
     * dragEnabled gates dragListener. snapshotDone lets only the first successful camera of a
     * snapshot play a sound. liveStreamStopping keeps a second stop request from starting while
     * one is running. formatRemindChecked mirrors the reminder dialog's checkbox until OK is
     * pressed.
     */
    private boolean dragEnabled, snapshotDone, liveStreamStopping, formatRemindChecked = false;
    /**
     * Cameras shown in groupLayout, in the order their views were added. refreshCameras rebuilds
     * it and caps it at four entries. Worker threads started by the click handlers read it, so it
     * should only be replaced by clearing and refilling it on the main thread, as refreshCameras
     * does.
     */
    private ArrayList<CameraDevice> cameraList = new ArrayList<CameraDevice>();
    /**
     * Set by updateUi from the cameras' states and saved as default_mode. The action button
     * threads and applyDefaultMode read it to choose between starting, stopping and capturing, and
     * between photo and video.
     */
    private CaptureMode currentMode;
    /**
     * Camera that owns the file shown in thumbView. updateUi and onItem(FileInfo) set it, and it
     * stays null until some camera reports a current file.
     */
    private CameraDevice thumbCamera;

    private TouchTracker touchTracker;
    /**
     * The offset between the finger and the panel's translation at touch-down. Subtracting it on
     * each move keeps the same grab point under the finger while the panel follows.
     */
    private float touchOffsetX, touchOffsetY;
    private MapSettings mapSettings;
    private MapView2 mapView;
    private MapClient mapClient;
    /**
     * Unit code read from MapSettings in onCreateView and passed unchanged to the small dashboard
     * with every speed update.
     */
    private int speedUnit;

    private SpeedDashboard speedDashboard;
    private SimpleSpeedDashboard simpleSpeedDashboard;

    private LocationInfoView locationInfoView;

    /**
     * dragStartX and dragStartY hold the finger's offset from the dashboard's margins at
     * touch-down. dragMaxY is the board's screen top minus its top margin, which is the parent's
     * top on screen. The move clamp uses it so the board stays between the top and the bottom of
     * the screen.
     */
    private int dragStartX, dragStartY,  dragMaxY;

    private SoundPool soundPool;
    /**
     * SoundPool sample ids under the keys rec_start, rec_stop and shutter, loaded in onCreate and
     * played at full volume from the click handler threads.
     */
    private HashMap<String, Integer> soundIds;

    private LiveManager liveStreamManager;
    /**
     * The stream tagged liveStreamTag that initLiveStream finds in LiveManager, or null. Several
     * handlers use its null test to choose between stopping through the session and switching each
     * camera's rtmp_enable off directly.
     */
    private LiveStream2 liveStreamSession;

    /**
     * Single listener for every button, dispatched on view id. Camera commands run on new threads
     * and test their CommandResult on that thread. Any view change made from those threads is
     * posted back through MyApplication.runOnMainThread or postToMainThread.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.img_add) {
                // Any busy camera cancels the whole action. checkIdle(true) is relied on for its
                // own feedback.
                for (CameraDevice camera : cameraList) {
                    if (!camera.checkIdle(true)) {
                        return;
                    }
                }

                // With Wi-Fi live streaming on and a single remote camera, the stop-broadcast
                // confirmation is shown instead of the connection screen. The user must stop the
                // broadcast before adding a camera from here.
                if (AppConfig.liveStreamWifi && Preferences.getLiveRtmpEnable().equals("on")
                        && cameraList.size() == 1 && cameraList.get(0).source == CameraSource.CAMERA_REMOTE) {
                    confirmStopBroadcast();
                } else {
                    ConnectionFragment.showFragment(true);
                }
            } else if (id == R.id.ll_reconnect) {
                // Builds that are neither Wi-Fi model A nor B behave like the add button. Those
                // two models act on the phone's Wi-Fi state instead: if connected, auto-connect;
                // if Wi-Fi is on but not connected, connect by SSID with no name given; if Wi-Fi
                // is off, show the not-supported dialog.
                if (!AppConfig.wifiModelA && !AppConfig.wifiModelB) {
                    for (CameraDevice camera : cameraList) {
                        if (!camera.checkIdle(true)) {
                            return;
                        }
                    }

                    if (AppConfig.liveStreamWifi && Preferences.getLiveRtmpEnable().equals("on")
                            && cameraList.size() == 1 && cameraList.get(0).source == CameraSource.CAMERA_REMOTE) {
                        confirmStopBroadcast();
                    } else {
                        ConnectionFragment.showFragment(true);
                    }
                } else if (MacProvider.getInstance(getActivity()).isWifiConnected()) {
                    ConnectionDialog.autoConnect(getActivity());
                } else if (MacProvider.getInstance(getActivity()).isWifiEnabled()) {
                    ConnectionDialog.connectToSsid(getActivity(), null);
                } else {
                    ConnectionDialog.showNotSupported(getActivity());
                }
            } else if (id == R.id.ll_hide) {
                // Hides the panel and keeps its position. While it is hidden, showControlPanel
                // routes camera-view taps to onCameraViewClick, which brings it back.
                showControlPanel(false, false);
            } else if (id == R.id.img_wifi) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (id == R.id.img_teach) {
                FirstEnterFragment.show(true);
            } else if (id == R.id.img_website) {
                String cameraWebPage = getString(R.string.fn_web_link);
                // An empty or missing link string turns the tap into a no-op instead of firing a
                // view intent with an empty URI.
                if (cameraWebPage != null && !cameraWebPage.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cameraWebPage)));
                }
            } else if (id == R.id.img_live_stream_off_line) {
                LiveStreamLaunchFragment.show(null, false);
            } else if (id == R.id.img_action) {
                // checkIsOn records whether any camera scanned so far has rtmp_enable on, and
                // somethingOn whether any camera is recording or capturing. The scan stops at the
                // first busy camera, so later cameras are neither idle-checked nor tested for
                // rtmp. Any camera that fails checkIdle cancels the whole action.
                boolean checkIsOn = false, somethingOn = false;

                for (CameraDevice camera : cameraList) {
                    if (!camera.checkIdle(true)) {
                        return;
                    }

                    if (camera.isRecording() || camera.isCapturing()) {
                        somethingOn = true;
                        break;
                    }
                    else if (!checkIsOn && camera.connection.settings.get("rtmp_enable") != null
                            && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                        checkIsOn = true;
                    }
                }

                // rtmpOff is true when no scanned camera was recording or capturing, whatever the
                // rtmp state; for example, one idle camera gives rtmpOff true. rtmpOn wins over
                // everything else in each worker thread, so an rtmp camera makes the press stop
                // the stream instead of recording.
                final boolean rtmpOff = !somethingOn;
                final boolean rtmpOn = checkIsOn;

                // One thread per camera, each applying the same decision to its own camera c. The
                // threads run at the same time, so their sounds and the disable and enable calls
                // on the action button can interleave.
                for (final CameraDevice c : cameraList) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (rtmpOn == true) {
                                // The liveStreamStopping flag lets only the first thread start a
                                // stop. It is cleared when the stop is done, or in onError.
                                if (liveStreamStopping == false) {
                                    liveStreamStopping = true;
                                    // With a session, the stop runs on the main thread and
                                    // liveStreamOpListener clears the flag when it finishes or
                                    // fails. Without one, every camera with rtmp_enable on is
                                    // switched off from this thread and the flag is cleared at
                                    // once. Either way, the loop covers all cameras, not just c.
                                    if (liveStreamSession != null) {
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                liveStreamSession.stopLiveBroadcast(liveStreamOpListener);
                                            }
                                        });
                                    }
                                    else {
                                        for (CameraDevice camera : cameraList) {
                                            if (camera != null && camera.connection.settings.get("rtmp_enable") != null
                                                    && camera.connection.settings.get("rtmp_enable").status.equals("on")) {
                                                camera.setAppSetting(camera.connection.settings.get("rtmp_enable"), "off", false, true);
                                            }
                                        }
                                        liveStreamStopping = false;
                                    }
                                }
                            }
                            else if (currentMode == CaptureMode.MODE_VIDEO || currentMode == CaptureMode.MODE_VIDEO_TIMELAPSE) {
                                boolean singleItem = false;
                                // Here singleItem means exactly one camera and it is the phone
                                // camera. A phone-only setup takes the recording path below even
                                // in photoMode builds.
                                singleItem = cameraList.size() == 1 && cameraList.get(0).source == CameraSource.CAMERA_PHONE;

                                // In photoMode builds the video-mode press sends resume(true) to a
                                // camera that is not capturing. On success it plays a sound picked
                                // from currentMode at that moment.
                                if (AppConfig.photoMode && !singleItem) {
                                    if (!c.isCapturing()) {
                                        // The action button is greyed out while the command runs
                                        // and enabled again afterwards whether or not it
                                        // succeeded. Both changes are posted to the main thread.
                                        disableMode();

                                        if (c.resume(true).success) {
                                            soundPool.play(soundIds.get(currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE ? "rec_start" : "shutter"), 1, 1, 0, 0, 1);
                                        }

                                        enableMode();
                                    }
                                } else if (rtmpOff) {
                                    // Counts video files in the local media folder and refuses to
                                    // start at ten or more. For example, 9 existing videos let
                                    // recording start, while 10 show the limit dialog. Each
                                    // camera's thread lists the folder again.
                                    if (AppConfig.limitFileCount) {
                                        int totalCount = 0;
                                        ArrayList<FileInfo> fileList = fileManager.listFiles2(null, MyApplication.mediaPath, null,
                                                false, false, true);

                                        for (FileInfo f : fileList) {
                                            if (f.fileType == FileInfo.FileType.TYPE_VIDEO) {
                                                totalCount++;
                                            }
                                        }

                                        if (totalCount >= 10) {
                                            // Display an over limit dialog for limiting file count
                                            MyApplication.postToMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogBuilder builder = new DialogBuilder(getActivity());

                                                    builder.setTitleText(getString(R.string.title_warning));
                                                    builder.setMessageLeft(getString(R.string.fn_over_video_file_count_limit));
                                                    builder.setCancelableState(false);
                                                    builder.setPositiveAction(getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                                        @Override
                                                        public void onButtonClicked(DialogBuilder dialog, int button) {

                                                        }
                                                    }, true);

                                                    builder.show();
                                                }
                                            });

                                        } else {
                                            if (!c.isRecording()) {
                                                disableMode();

                                                if (c.stop(true).success) {
                                                    soundPool.play(soundIds.get("rec_start"), 1, 1, 0, 0, 1);

                                                    recordStart();
                                                }

                                                enableMode();
                                            }
                                        }
                                    } else {
                                        if (!c.isRecording()) {
                                            disableMode();

                                            if (c.stop(true).success) {
                                                soundPool.play(soundIds.get("rec_start"), 1, 1, 0, 0, 1);

                                                recordStart();
                                            }

                                            enableMode();
                                        }
                                    }
                                } else if (c.isRecording()) {
                                    disableMode();

                                    if (c.pause(true).success) {
                                        soundPool.play(soundIds.get("rec_stop"), 1, 1, 0, 0, 1);

                                        recordStop();
                                    }

                                    enableMode();
                                }
                            } else if ((currentMode == CaptureMode.MODE_PHOTO || currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE ||
                                        currentMode == CaptureMode.MODE_PHOTO_SELFTIMER )) {
                                // When nothing is busy, each camera that is not capturing gets
                                // resume(true). Photo timelapse plays the start sound on success,
                                // and the other photo modes run the shutter animation on the main
                                // thread.
                                if (rtmpOff) {
                                    if (AppConfig.limitFileCount) {
                                        int totalCount = 0;
                                        ArrayList<FileInfo> fileList = fileManager.listFiles2(null, MyApplication.mediaPath, null,
                                                false, false, true);

                                        for (FileInfo f : fileList) {
                                            if (f.fileType == FileInfo.FileType.TYPE_PHOTO) {
                                                totalCount++;
                                            }
                                        }

                                        // Same limit as for video, counted over photo files: ten
                                        // or more photos show the limit dialog instead of
                                        // capturing.
                                        if (totalCount >= 10) {
                                            // Display an over limit dialog for limiting file count
                                            MyApplication.postToMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogBuilder builder = new DialogBuilder(getActivity());

                                                    builder.setTitleText(getString(R.string.title_warning));
                                                    builder.setMessageLeft(getString(R.string.fn_over_photo_file_count_limit));
                                                    builder.setCancelableState(false);
                                                    builder.setPositiveAction(getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                                        @Override
                                                        public void onButtonClicked(DialogBuilder dialog, int button) {

                                                        }
                                                    }, true);

                                                    builder.show();
                                                }
                                            });
                                        } else {
                                            if (!c.isCapturing()) {
                                                disableMode();

                                                if (c.resume(true).success) {
                                                    if (currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE) {
                                                        soundPool.play(soundIds.get("rec_start"), 1, 1, 0, 0, 1);
                                                    } else {
                                                        MyApplication.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                playCaptureAnimation(c);
                                                            }
                                                        });
                                                    }
                                                }

                                                enableMode();
                                            }
                                        }
                                    } else {
                                        if (!c.isCapturing()) {
                                            disableMode();

                                            if (c.resume(true).success) {
                                                if (currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE) {
                                                    soundPool.play(soundIds.get("rec_start"), 1, 1, 0, 0, 1);
                                                } else {
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            playCaptureAnimation(c);
                                                        }
                                                    });
                                                }
                                            }

                                            enableMode();
                                        }
                                    }
                                } else if (!rtmpOff) {
                                    if (c.isCapturing()) {
                                        disableMode();

                                        if (c.takePhoto(true).success) {
                                            soundPool.play(soundIds.get("rec_stop"), 1, 1, 0, 0, 1);
                                        }

                                        enableMode();
                                    }
                                }
                            }
                        }
                    }).start();
                }
            } else if (id == R.id.img_folder) {
                boolean singleItem = false;
                // singleItem here means the only camera is the phone camera. The file-lock block
                // below applies only when that is not the case.
                singleItem = cameraList.size() == 1 && cameraList.get(0).source == CameraSource.CAMERA_PHONE;

                // The folder opens only when Wi-Fi streaming is off and every camera can enter
                // playback. In file-lock builds that are not phone-only, a recording camera blocks
                // it with error toast -30.
                if (!(AppConfig.liveStreamWifi && Preferences.getLiveRtmpEnable().equals("on"))) {
                    for (CameraDevice camera : cameraList) {
                        if (!camera.canEnterMode(true, CaptureMode.MODE_PLAYBACK)) {
                            return;
                        } else {
                            if (AppConfig.hasFileLock == true && singleItem == false && camera.isRecording()) {
                                ErrorMessages.showErrorToast(-30, 0);
                                return;
                            }
                        }
                    }

                    FolderFragment2.launchFolder(getContext(), false, true);
                } else {
                    confirmStopBroadcast();
                }
            } else if (id == R.id.img_mode) {
                // With Wi-Fi streaming on, this always asks to stop the broadcast. With no cameras
                // it opens settings with no camera. Wi-Fi models A and B, and photoMode builds
                // that are not phone-only, open settings for the first remote camera (null if
                // there is none). All other cases toggle the quick setting overlay.
                if (AppConfig.liveStreamWifi && Preferences.getLiveRtmpEnable().equals("on")) {
                    confirmStopBroadcast();
                } else if (cameraList.size() > 0) {
                    boolean singleItem = false;
                    singleItem = cameraList.size() == 1 && cameraList.get(0).source == CameraSource.CAMERA_PHONE;

                    if (AppConfig.wifiModelA || AppConfig.wifiModelB || (AppConfig.photoMode && !singleItem)) {
                        for (CameraDevice camera : cameraList) {
                            if (!camera.checkIdle(true)) {
                                return;
                            }
                        }

                        CameraDevice rC = null;

                        for (CameraDevice c : cameraList) {
                            if (c.source == CameraSource.CAMERA_REMOTE) {
                                rC = c;
                                break;
                            }
                        }

                        SettingsFragment.show(rC,false);
                    } else {
                        if (quickSettingLayout.isShown()) {
                            quickSettingLayout.hide();
                        } else {
                            // The overlay is refilled with the current cameras and mode. The
                            // isShown test above treats this call as the way it is opened.
                            quickSettingLayout.update(cameraList, currentMode);
                        }
                    }
                }else {
                    SettingsFragment.show(null,false);
                }
            } else if (id == R.id.img_map) {
                // Showing the map restores the mode saved under live_map_mode, by default half in
                // photoMode builds and mini otherwise. The shown or hidden choice goes to
                // live_map_show, which initMap reads when it builds the map.
                if (groupLayout.getMapViewMode() == LiveGroupLayout.MapViewMode.MAP_HIDE) {
                    int defaultMapMode;

                    if (AppConfig.photoMode) {
                        defaultMapMode = LiveGroupLayout.MapViewMode.MAP_HALF.ordinal();
                    } else {
                        defaultMapMode = LiveGroupLayout.MapViewMode.MAP_MINI.ordinal();
                    }

                    int viewMode = Preferences.getInt("live_map_mode", defaultMapMode);
                    // The stored int is used as an index into MapViewMode.values(), so it must lie
                    // within the enum's range.
                    groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.values()[viewMode]);
                    Preferences.putBoolean("live_map_show", true);
                } else {
                    groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.MAP_HIDE);
                    Preferences.putBoolean("live_map_show", false);
                }

                // Both the add button and the shortcut row depend on the map mode, so they are
                // recomputed after every change.
                updateShortcuts();
            } else if (id == R.id.img_thumb) {
                // Opening the preview needs a camera that owns a current file whose thumbnail
                // exists on disk. Each missing case shows error toast -102 and stops.
                if (thumbCamera == null) {
                    ErrorMessages.showErrorToast(-102, 0);
                    return;
                }

                final FileInfo thumbFile = thumbCamera.getCurrentFile();

                if (!thumbFile.getThumbFile().exists()) {
                    ErrorMessages.showErrorToast(-102, 0);
                    return;
                }

                if (thumbCamera.canEnterMode(true, CaptureMode.MODE_PLAYBACK)) {
                    // The progress dialog stays up while the folder listing runs on the thread
                    // below.
                    ProgressDialog2.show(getActivity(), getString(R.string.fn_title_progressdialog), getString(R.string.fn_message_progressdialog));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(thumbFile.path);
                            // When thumbFile.isSameFile() holds, null is passed as the camera to
                            // both the listing and the preview; otherwise the owning camera is
                            // passed.
                            CameraDevice bestCamera = thumbFile.isSameFile() ? null : thumbCamera;
                            ArrayList<FileInfo> fileList = fileManager.listFiles2(bestCamera, file.getParent(), null, false, false, true);

                            // Dismissed before the null check, so the dialog closes even when the
                            // listing fails and no preview opens.
                            ProgressDialog2.dismiss();

                            if (fileList != null) {
                                PreviewFragment.show(thumbFile, fileList, bestCamera, null, false);
                            }
                        }
                    }).start();
                }
            } else if (id == R.id.img_live_stream_on_line) {
                // Works only with a single camera. Without Wi-Fi streaming, the camera needs an
                // rtmp_enable setting and the session needs a broadcast id and link. Then the
                // second field of rtmp_status decides: any state other than disconnect opens the
                // launch screen, while disconnect opens the stream id setting for the session's
                // platform.
                if (cameraList.size() == 1) {
                    CameraDevice c = cameraList.get(0);

                    if (c != null && c.connection.settings.get("rtmp_enable") != null && !AppConfig.liveStreamWifi) {
                        if (liveStreamSession != null) {
                            String rtmpUrl = liveStreamSession.getLiveInfo().getBroadcastId();
                            String rtmpStreamKey = liveStreamSession.getLiveInfo().getRtmpLink();

                            // Both values must be non-null for the live setup to count as
                            // complete. Otherwise a toast says the setting is unfinished.
                            if (rtmpUrl != null && rtmpStreamKey != null) {
                                if (c.connection.settings.get("rtmp_status") != null) {
                                    // The status must contain a '|', and its second field is the
                                    // connection state. For example, "a|connected" gives connect =
                                    // "connected". The first field is read but not used here.
                                    String sArray[] = c.connection.settings.get("rtmp_status").status.split("\\|");
                                    String status = sArray[0];
                                    String connect = sArray[1];

                                    if (!connect.equals("disconnect")) {
                                        LiveStreamLaunchFragment.show(c, false);
                                    } else if (liveStreamSession.getPlatform() == LiveStream2.Platform.YOUTUBE_LIVE) {
                                        SettingDialog setting = new SettingDialog((Activity) getContext(), c.connection.settings.get("rtmp_stream_id"), c);
                                        setting.show();
                                    } else if (liveStreamSession.getPlatform() == LiveStream2.Platform.FACEBOOK_LIVE) {
                                        SettingDialog setting = new SettingDialog((Activity) getContext(), c.connection.settings.get("rtmp_stream_id_facebook"), c);
                                        setting.show();
                                    }
                                }
                            } else {
                                MyApplication.showToast(getString(R.string.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                            }
                        }
                        else {
                            MyApplication.showToast(getString(R.string.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                        }
                    }
                    else if (c != null && c.connection.settings.get("wifi_mode") != null && AppConfig.liveStreamWifi) {
                        //Press WiFi Rtmp set up
                        setupWifiLiveStream(c);
                    }
                }
            } else if (id == R.id.img_snapshot) {
                // snapshotDone is reset before the idle checks, and a single busy camera cancels
                // the whole snapshot.
                snapshotDone = false;
                for (CameraDevice camera : cameraList) {
                    if (!camera.checkIdle(true)) {
                        return;
                    }
                }

                // Each camera gets setMuted(true) on its own thread. The first success plays the
                // sound and sets snapshotDone so the other threads stay silent.
                for (final CameraDevice c : cameraList) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (c.setMuted(true).success) {
                                if (!snapshotDone) {
                                    soundPool.play(soundIds.get(currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE ? "rec_start" : "shutter"), 1, 1, 0, 0, 1);
                                    snapshotDone = true;
                                }
                            }
                        }
                    }).start();
                }
            } else if (id == R.id.img_backlight) {
                // isBrightnessDimmed is true while the window brightness is -1, which means follow
                // the system setting. In that case the tap dims the window to 0 and shows the dark
                // overlay; otherwise it restores the system brightness.
                if (isBrightnessDimmed()) {
                    dimScreen();
                } else {
                    restoreBrightness();
                }
            } else if (id == R.id.img_phone_rotate) {
                // For every phone camera whose camera_type has more than one option and which is
                // idle, camera_type flips between PhoneCameraDevice.VALUE_OFF and VALUE_ON. Any
                // status other than VALUE_OFF becomes VALUE_OFF.
                for (final CameraDevice camera : cameraList) {
                    if (camera.source == CameraSource.CAMERA_PHONE) {
                        final SettingItem cameraType = camera.connection.settings.get("camera_type");

                        if (cameraType != null && cameraType.options.size() > 1 && camera.checkIdle(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String newValue = cameraType.status.equals(PhoneCameraDevice.VALUE_OFF) ? PhoneCameraDevice.VALUE_ON : PhoneCameraDevice.VALUE_OFF;

                                    camera.setAppSetting(cameraType, newValue, true, true);
                                }
                            }).start();
                        }
                    }
                }
            } else if (id == R.id.img_camera_rotate) {
                // Needs a single remote camera with pip_style. With file lock and exactly two
                // options, it flips on a worker thread: a status equal to option 1 sets option 0,
                // anything else sets option 1, and a failure shows the rear-lens toast. Otherwise
                // the full setting dialog opens.
                if (cameraList.size() == 1) {
                    final CameraDevice c = cameraList.get(0);

                    if (c.source == CameraSource.CAMERA_REMOTE) {
                        final SettingItem pipStyle = c.connection.settings.get("pip_style");

                        if (pipStyle == null) {
                            return;
                        }

                        if (AppConfig.hasFileLock && pipStyle.options.size() == 2) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CommandResult result;

                                    if (pipStyle.options.get(1).equals(pipStyle.status)) {
                                        result = c.setAppSetting(pipStyle, pipStyle.options.get(0), true, false);
                                    } else {
                                        result = c.setAppSetting(pipStyle, pipStyle.options.get(1), true, false);
                                    }

                                    if (!result.success) {
                                        MyApplication.showToast(getString(R.string.fn_msg_rear_lens_not_support), 0);
                                    }
                                }
                            }).start();
                        } else {
                            SettingDialog setting = new SettingDialog(getActivity(), pipStyle, c);
                            setting.show();
                        }
                    }
                }
            } else if (id == R.id.img_mic) {
                if (cameraList.size() == 1) {
                    final CameraDevice camera = cameraList.get(0);

                    if (camera.source == CameraSource.CAMERA_REMOTE) {
                        // For a single idle remote camera with video_audio. A valid item flips
                        // between on and off on a worker thread and, on success, the changed item
                        // is published through FNFragmentManager.dispatchArray. An invalid item
                        // opens its setting dialog instead.
                        final SettingItem audioSetting = camera.connection.settings.get("video_audio");

                        if (audioSetting != null) {
                            if (camera.checkIdle(true)) {
                                if (audioSetting.valid) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (camera.setAppSetting(audioSetting, audioSetting.status.equals("on") ? "off" : "on", true, true).success) {
                                                FNFragmentManager.dispatchArray(audioSetting);
                                            }
                                        }
                                    }).start();
                                } else {
                                    final SettingDialog setting = new SettingDialog(getActivity(), audioSetting, camera);
                                    setting.show();
                                }
                            }
                        }
                    }
                }
            } else if (id == R.id.img_hdr) {
                if (cameraList.size() == 1) {
                    final CameraDevice camera = cameraList.get(0);

                    if (camera.source == CameraSource.CAMERA_REMOTE) {
                        // Same on/off toggle for video_hdr, without the validity check the mic
                        // button has. Any status other than "on" becomes "on".
                        final SettingItem hdrSettings = camera.connection.settings.get("video_hdr");

                        if (hdrSettings != null) {
                            if (camera.checkIdle(true)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (camera.setAppSetting(hdrSettings, hdrSettings.status.equals("on") ? "off" : "on", true, true).success) {
                                            FNFragmentManager.dispatchArray(hdrSettings);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                }
            } else if (id == R.id.img_sos) {
                if (cameraList.size() == 1){
                    final CameraDevice camera = cameraList.get(0);

                    if (camera.source == CameraSource.CAMERA_REMOTE) {
                        // Same on/off toggle and publish for the sos setting of a single idle
                        // remote camera.
                        final SettingItem sosSettings = camera.connection.settings.get("sos");

                        if (sosSettings != null){
                           if (camera.checkIdle(true)) {
                               new Thread(new Runnable() {
                                   @Override
                                   public void run() {
                                       if (camera.setAppSetting(sosSettings, sosSettings.status.equals("on") ? "off" : "on", true, true).success) {
                                           FNFragmentManager.dispatchArray(sosSettings);
                                       }
                                   }
                               }).start();
                           }
                        }
                    }
                }
            } else if (id == R.id.img_video_cycle) {
                if (cameraList.size() == 1){
                    final CameraDevice camera = cameraList.get(0);

                    if (camera.source == CameraSource.CAMERA_REMOTE){
                        // video_cyclic has several values, so it always opens its dialog instead
                        // of toggling.
                        final SettingItem cyclicSettings = camera.connection.settings.get("video_cyclic");

                        if (cyclicSettings != null){
                            if (camera.checkIdle(true)){
                                SettingDialog setting = new SettingDialog((Activity) getContext(), cyclicSettings, camera);
                                setting.show();
                            }
                        }
                    }
                }
            } else if (id == R.id.img_sensor_sensitivity) {
                // In file-lock builds this button locks files. Every idle remote camera with
                // file_protect gets an empty value, and a success shows the locked toast on the
                // main thread. Without file lock, it opens the sensor_sensitivity dialog for a
                // single idle remote camera.
                if (AppConfig.hasFileLock) {
                    for (final CameraDevice camera : cameraList) {
                        if (camera.source == CameraSource.CAMERA_REMOTE
                                && camera.connection.settings.get("file_protect") != null
                                && camera.checkIdle(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Locks the current file; the toast confirms it to the user
                                    if (camera.setAppSetting(camera.connection.settings.get("file_protect"), "", false, true).success) {
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.makeToast(getContext(), getString(R.string.fn_msg_file_locked), 1000).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                } else {
                    if (cameraList.size() == 1){
                        final CameraDevice camera = cameraList.get(0);

                        if (camera.source == CameraSource.CAMERA_REMOTE){
                            final SettingItem sensorSensitivities = camera.connection.settings.get("sensor_sensitivity");

                            if (sensorSensitivities != null){
                                if (camera.checkIdle(true)){
                                    SettingDialog setting = new SettingDialog((Activity) getContext(), sensorSensitivities, camera);
                                    setting.show();
                                }
                            }
                        }
                    }
                }
            } else if (id == R.id.txt_resolution) {
                // Outside video modes, in builds that are not photoMode, a single remote camera in
                // a photo mode gets the photo_resolution dialog. In a video mode, or in any mode
                // on photoMode builds, it gets video_resolution. updateUi shows the resolution
                // text by the same split.
                if (currentMode != CaptureMode.MODE_VIDEO && currentMode != CaptureMode.MODE_VIDEO_TIMELAPSE && !AppConfig.photoMode) {
                    if ((currentMode == CaptureMode.MODE_PHOTO || currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE
                            || currentMode == CaptureMode.MODE_PHOTO_SELFTIMER) && cameraList.size() == 1) {
                        CameraDevice c = cameraList.get(0);

                        if (c.source == CameraSource.CAMERA_REMOTE) {
                            SettingItem photoSize = c.connection.settings.get("photo_resolution");
                            if (photoSize != null) {
                                new SettingDialog(getActivity(), photoSize, c).show();
                            }
                        }
                    }
                } else if (cameraList.size() == 1) {
                    CameraDevice c = cameraList.get(0);

                    if (c.source == CameraSource.CAMERA_REMOTE) {
                        SettingItem videoSize = c.connection.settings.get("video_resolution");
                        if (videoSize != null) {
                            new SettingDialog(getActivity(), videoSize, c).show();
                        }
                    }
                }
            } else if (id == R.id.img_vr_mode) {
                if (cameraList.size() == 1)
                {
                    final CameraDevice c = cameraList.get(0);

                    if (c.source == CameraSource.CAMERA_REMOTE) {

                        // These VR dialogs edit app-level items from AppSettings, not the camera's
                        // own settings. The camera is still passed to the dialog.
                        final SettingItem settingVrfisheyesMode = AppSettings.getInstance().settings.get("vr_fisheyes");
                        if (settingVrfisheyesMode != null){
                            new SettingDialog(getActivity(), settingVrfisheyesMode, c).show();
                        }
                    }
                }
            } else if (id == R.id.img_glass) {
                if (cameraList.size() == 1) {
                    CameraDevice c = cameraList.get(0);

                    if (c.source == CameraSource.CAMERA_REMOTE) {
                        int bandMode;
                        // This local currentMode hides the field of the same name. It holds the
                        // stored vr_settings ordinal and starts at 0 when nothing is saved.
                        int currentMode = 0;

                        currentMode = Preferences.getInt("vr_settings", currentMode);

                        // Flips between the VR and NORMAL settings modes: VR becomes NORMAL, and
                        // any other stored value becomes VR.
                        if (currentMode == Preferences.SettingsMode.SETTINGS_VR.ordinal()) {
                            bandMode = Preferences.SettingsMode.SETTINGS_NORMAL.ordinal();
                        } else {
                            bandMode = Preferences.SettingsMode.SETTINGS_VR.ordinal();
                        }

                        // The new value is saved, handed to the camera's view as its dewarp mode,
                        // and the icons are redrawn. The status panel is cast to RemoteCameraView,
                        // so a remote camera's panel must be one.
                        Preferences.putInt("vr_settings", bandMode);

                        ((RemoteCameraView) c.getStatusPanel()).setDewarpMode(bandMode);
                        updateVrIcons();
                    }
                }
            } else if (id == R.id.img_cam_direct) {
                if (cameraList.size() == 1)
                {
                    CameraDevice c = cameraList.get(0);
                    if (c.source == CameraSource.CAMERA_REMOTE)
                    {
                        final SettingItem settingVrDirection= AppSettings.getInstance().settings.get("vr_direction");
                        if(settingVrDirection != null) {
                            SettingDialog setting = new SettingDialog(getActivity(), settingVrDirection, c);
                            setting.show();
                        }
                    }
                }
            } else if (id == R.id.img_vr_control) {
                if (cameraList.size() == 1)
                {
                    CameraDevice c = cameraList.get(0);

                    if (c.source == CameraSource.CAMERA_REMOTE)
                    {
                        final SettingItem settingVrControl= AppSettings.getInstance().settings.get("vr_control");
                        if(settingVrControl != null) {
                            SettingDialog setting = new SettingDialog(getActivity(), settingVrControl, c);
                            setting.show();
                        }
                    }
                }
            } else if (id == R.id.img_back_light_bg) {
                // Tapping the dark overlay shown by the backlight button brings the brightness
                // back.
                restoreBrightness();
            }
        }
    };

    /**
     * Moves the control panel by translation while dragEnabled is set. It is attached to the panel
     * and its main buttons, so a drag may start on a button. A tap that never moves returns false
     * on a button so its click still fires, while every event on the panel itself is consumed.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (dragEnabled) {
                float x = event.getRawX();
                float y = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A fresh tracker per gesture. The offset saved here lets the move handler
                        // keep the finger's grab point on the panel.
                        touchTracker = new TouchTracker(v.getContext());
                        touchTracker.trackTouch(event);
                        touchOffsetX = x - controlLayout.getTranslationX();
                        touchOffsetY = y - controlLayout.getTranslationY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchTracker.trackTouch(event);

                        // The panel follows only once the tracker reports the touch as moved, so
                        // an ordinary tap does not shift it.
                        if (touchTracker.isMoved()) {
                            controlLayout.setTranslationX(x - touchOffsetX);
                            controlLayout.setTranslationY(y - touchOffsetY);

                            // A button under the finger loses its pressed look once the drag
                            // starts, so it does not stay highlighted.
                            if (v != controlLayout && v.isPressed()) {
                                v.setPressed(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchTracker.isMoved()) {
                            View root = v.getRootView();
                            int width = root.getWidth();
                            int height = root.getHeight();

                            if (width > height) {
                                width = height;
                            }

                            // A fifteenth of the root's shorter side. On a 1080x1920 root that is
                            // 72 px, so dropping within 72 px of any edge hides the panel.
                            int margin = width / 15;

                            // Dropped near a screen edge: hide the control panel
                            if (x < margin || x > root.getWidth() - margin || y < margin || y > root.getHeight() - margin) {
                                showControlPanel(false, false);
                            }
                        }
                        break;
                }

                return touchTracker.isMoved() || v == controlLayout;
            } else {
                return false;
            }
        }
    };

    /**
     * Creates a new instance every time and hands it to FNFragmentManager, passing slide through.
     */
    public static void showFragment(boolean slide) {
        FNFragmentManager.showFragment(new LiveFragment(), slide);
    }

    /**
     * Plays the shutter animation only when both self-timer and burst are off, and a missing
     * setting counts as off. For example, photo_burst set to anything other than "off" suppresses
     * it, since burst and timer shots are not shown as a single shutter.
     */
    private void playCaptureAnimation(CameraDevice cameraDevice) {
        if (cameraDevice != null) {
            SettingItem selfTimer = cameraDevice.connection.settings.get("photo_selftimer");
            SettingItem burstMode = cameraDevice.connection.settings.get("photo_burst");

            boolean selfTimerOff = false, burstOff = false;

            if (selfTimer != null) {
                selfTimerOff = selfTimer.status.equals("off");
            } else {
                selfTimerOff = true;
            }

            if (burstMode != null) {
                burstOff = burstMode.status.equals("off");
            } else {
                burstOff = true;
            }

            if (selfTimerOff && burstOff) {
                captureAnimation.startShutter();
            }
        }
    }

    /**
     * bottom decides whether the panel is visible. While it is hidden, camera-view taps go to
     * onCameraViewClick; while it is shown, that route is cleared. resetPos moves it back to its
     * home translation. With no cameras, the new panel design shrinks to the mode and folder
     * buttons, and the old one stays visible but locked in place.
     */
    private void showControlPanel(final boolean bottom, boolean resetPos) {
        if (cameraList.size() > 0) {
            dragEnabled = true;
            hideLayout.setEnabled(true);

            if (AppConfig.hasNewControlPanel) {
                controlLayout.setEnabled(true);
                controlBgLayout.setBackgroundResource(R.drawable.ctrl_group);

                hideLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);

                folderButton.setVisibility(View.VISIBLE);
                folderButton.setImageResource(R.drawable.live_btn_folder);
            }

            // The action button is usable only when updateUi found at least one camera in video or
            // photo mode.
            if (currentMode != CaptureMode.MODE_UNKNOWN) {
                actionButton.setEnabled(true);
                actionButton.setAlpha(1.0f);
            } else {
                actionButton.setEnabled(false);
                actionButton.setAlpha(0.5f);
            }

            boolean singleItem = false;
            singleItem = cameraList.size() == 1 && cameraList.get(0).source == CameraSource.CAMERA_PHONE;

            // The mode button shows a settings icon where a tap opens the settings screen, and a
            // mode icon where it toggles the quick overlay. These are the same conditions the
            // click handler uses.
            if (AppConfig.wifiModelA || AppConfig.wifiModelB || (AppConfig.photoMode && !singleItem)) {
                modeButton.setImageResource(R.drawable.live_btn_setting);
            } else {
                modeButton.setImageResource(R.drawable.live_btn_mode);
            }

            if (resetPos) {
                controlLayout.setTranslationX(0);

                if (!AppConfig.hasNewControlPanel) {
                    int rightWidth = controlLayout.getLayoutParams().width;
                    // The old panel sits a fifth of its layout width below home. For example, a
                    // 400 px wide panel is moved 80 px down. A non-pixel width such as
                    // match_parent would give a negative offset.
                    int heightOffset = rightWidth / 5;

                    controlLayout.setTranslationY(heightOffset);
                } else {
                    controlLayout.setTranslationY(0);
                }
            }

            if (bottom) {
                controlLayout.setVisibility(View.VISIBLE);
                groupLayout.setOnCameraViewClickListener(null);
            } else {
                controlLayout.setVisibility(View.GONE);
                groupLayout.setOnCameraViewClickListener(this);
            }
        } else {
            if (AppConfig.hasNewControlPanel) {
                controlLayout.setEnabled(false);
                controlBgLayout.setBackgroundResource(0);

                hideLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                modeButton.setVisibility(View.VISIBLE);

                modeButton.setImageResource(R.drawable.live_btn_setting);
                folderButton.setVisibility(View.VISIBLE);
                folderButton.setImageResource(R.drawable.live_hl360folder);
            } else {
                dragEnabled = false;
                hideLayout.setEnabled(false);
                actionButton.setEnabled(false);
                actionButton.setAlpha(0.5f);
                modeButton.setImageResource(R.drawable.live_btn_setting);

                if (resetPos) {
                    controlLayout.setTranslationX(0);
                    controlLayout.setTranslationY(0);
                }

                controlLayout.setVisibility(View.VISIBLE);
                groupLayout.setOnCameraViewClickListener(null);
            }
        }
    }

    /**
     * Passes a bitmap to the map view on the main thread, only in map builds and once the map view
     * exists.
     */
    private void recordSnapshot(final Bitmap bitmap) {
        if (AppConfig.hasMap && mapView != null) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mapView.recordSnapshot(bitmap);
                }
            });
        }
    }

    /**
     * Can be called from worker threads. The change is posted to the main thread and skipped if
     * the fragment is no longer visible by the time it runs.
     */
    private void enableMode() {
        MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    actionButton.setEnabled(true);
                    actionButton.setAlpha(1.0f);
                }
            }
        });
    }

    private void disableMode() {
        MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    actionButton.setEnabled(false);
                    actionButton.setAlpha(0.5f);
                }
            }
        });
    }

    private void setVrControlVisible(boolean motionTouchSupport) {
        if (motionTouchSupport) {
            vrControlButton.setVisibility(View.VISIBLE);
        } else {
            vrControlButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the VR buttons for the stored vr_fisheyes_mode, which defaults to 360 VR. With fisheye
     * mode selection, vrModeButton always shows; glasses only in 360 VR; direction in 360 VR and
     * ball; control in 360 VR, ball and asteroid when supported. Without selection, only ball and
     * 360 VR show anything. A stored mode outside these leaves the buttons as they were.
     */
    private void updateFisheyeButtons(boolean motionTouchSupport) {
        int fisheyeMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());

        if (AppConfig.hasFisheyeModeSelect) {
            if (fisheyeMode == Preferences.ViewMode.MODE_NORMAL.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.GONE);
                camDirectButton.setVisibility(View.GONE);
                vrControlButton.setVisibility(View.GONE);
            } else if (fisheyeMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.VISIBLE);
                camDirectButton.setVisibility(View.VISIBLE);
                setVrControlVisible(motionTouchSupport);
            } else if (fisheyeMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.GONE);
                camDirectButton.setVisibility(View.VISIBLE);
                setVrControlVisible(motionTouchSupport);
            } else if (fisheyeMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.GONE);
                camDirectButton.setVisibility(View.GONE);
                vrControlButton.setVisibility(View.GONE);
            } else if (fisheyeMode == Preferences.ViewMode.MODE_ASTEROID.ordinal()) {
                vrModeButton.setVisibility(View.VISIBLE);
                glassButton.setVisibility(View.GONE);
                camDirectButton.setVisibility(View.GONE);
                setVrControlVisible(motionTouchSupport);
            }
        } else if (fisheyeMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
            vrModeButton.setVisibility(View.GONE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.VISIBLE);
            setVrControlVisible(motionTouchSupport);
        } else if (fisheyeMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
            vrModeButton.setVisibility(View.GONE);
            glassButton.setVisibility(View.VISIBLE);
            camDirectButton.setVisibility(View.VISIBLE);
            setVrControlVisible(motionTouchSupport);
        } else {
            vrModeButton.setVisibility(View.GONE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new MapView2 on every call; onArray calls it again when a map_setting item arrives.
     * The view is attached to groupLayout in the saved mode, or hidden, and the dashboards are
     * wired. Builds without a map only hide the map widgets.
     */
    private void initMap() {
        if (AppConfig.hasMap) {
            boolean shown = Preferences.getBoolean("live_map_show", true);
            int defaultMapMode;

            if (AppConfig.photoMode) {
                defaultMapMode = LiveGroupLayout.MapViewMode.MAP_HALF.ordinal();
            } else {
                defaultMapMode = LiveGroupLayout.MapViewMode.MAP_MINI.ordinal();
            }

            int viewMode = Preferences.getInt("live_map_mode", defaultMapMode);

            mapView = new MapView2(getContext(), MapView2.Style.STYLE_LIVE);

            // The my-location display is deferred until the map is ready.
            if (mapView.isMapReady()) {
                mapView.setMyLocationType(1);
            } else {
                mapView.setOnMapReadyListener(new MapView2.OnMapReadyListener() {
                    @Override
                    public void onMapReady(MapView2 view) {
                        view.setMyLocationType(1);
                    }
                });
            }

            // live_map_show hides the map but keeps it attached, so the map button can bring it
            // back in its saved mode.
            if (shown) {
                groupLayout.setMapView(mapView, LiveGroupLayout.MapViewMode.values()[viewMode]);
            } else {
                groupLayout.setMapView(mapView, LiveGroupLayout.MapViewMode.MAP_HIDE);
            }

            // Runs on every layout of the speed dashboard. After the board has been dragged, the
            // first layout in a new orientation moves it back to its default margins. The
            // wasPortrait and wasLandscape pair makes that happen once per switch of orientation.
            speedDashboard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                    {//preview is landscape
                        wasLandscape = true;
                        if(wasPortrait && dashboardMoved){
                            resetSpeedDashboardPosition();
                            wasPortrait = false;
                        }
                    }
                    else
                    {//preview is portrait
                        wasPortrait = true;
                        if( wasLandscape && dashboardMoved){
                            resetSpeedDashboardPosition();
                            wasLandscape = false;
                        }
                    }
                }
            });

            // The drag and tap handlers are installed only when both dashboards exist in the
            // layout.
            setupSpeedDashboard(speedDashboard, simpleSpeedDashboard);
            setMapWidgetsVisible(true);

        } else {
            setMapWidgetsVisible(false);
        }
    }

    /**
     * Reattaches to a stream that LiveManager already holds under liveStreamTag, so its state
     * changes reach liveStreamListener. With no such stream, a Wi-Fi rtmp flag left "on" in
     * Preferences is set back to off and its link is emptied.
     */
    private void initLiveStream() {
        liveStreamManager = LiveManager.getInstance(getContext());
        liveStreamSession = liveStreamManager.findStream("liveStreamTag");
        if (liveStreamSession != null) {
            liveStreamSession.setStatusListener(liveStreamListener);
        } else {
            if (AppConfig.liveStreamWifi && Preferences.getLiveRtmpEnable().equals("on")) {
                Preferences.setLiveRtmpEnable("off");
                Preferences.setLiveRtmpLink("");
            }
        }
    }

    /**
     * The margins are raw pixels that do not go through screenScaler. bringToFront keeps the board
     * above its sibling views after the reset.
     */
    private void resetSpeedDashboardPosition() {
        ViewGroup.MarginLayoutParams speedLayout = (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams();

        // default position of the dashboard
        speedLayout.leftMargin = 6;
        speedLayout.topMargin = 168;
        speedDashboard.setLayoutParams(speedLayout);
        speedDashboard.bringToFront();
    }

    /**
     * Reads the saved default mode, which is photo in photoMode builds and video otherwise. On one
     * thread per camera, it sends a mode change to each camera that is not already in that family,
     * then publishes the changed setting. refreshCameras runs updateUi just before, so these
     * threads see the fresh currentMode.
     */
    private void applyDefaultMode() {
        final CaptureMode defaultMode = CaptureMode.values()[Preferences.getInt("default_mode", AppConfig.photoMode ? CaptureMode.MODE_PHOTO.ordinal() : CaptureMode.MODE_VIDEO.ordinal())];

        // Skips a camera when both tests hold: the default is not a video mode or the camera is
        // in video mode, and the default is not a photo mode or the camera is in photo mode. In
        // effect, a camera is switched only when the default is video and it is not in video mode,
        // or the default is photo and it is not in photo mode.
        for (final CameraDevice camera : cameraList) {
            // Only switch cameras that cannot use the default mode as they are
            if ((defaultMode != CaptureMode.MODE_VIDEO && defaultMode != CaptureMode.MODE_VIDEO_TIMELAPSE || camera.isVideoMode())
                    && (defaultMode != CaptureMode.MODE_PHOTO && defaultMode != CaptureMode.MODE_PHOTO_TIMELAPSE
                    && defaultMode != CaptureMode.MODE_PHOTO_SELFTIMER || camera.isPhotoMode())) {
                continue;
            }

            // A camera without a mode setting cannot be switched, so it is skipped.
            final SettingItem settings = camera.connection.settings.get("mode");

            if (settings == null) {
                continue;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // result stays null when no command is sent, for example when the camera
                    // already reports the target value, so nothing is dispatched.
                    CommandResult result = null;

                    // Chooses "photo" unless the current mode is a video mode, or the mode is
                    // UNKNOWN with an available camera that either has no photo mode or has a video
                    // default. Everything else goes to "video".
                    if (currentMode != CaptureMode.MODE_VIDEO && currentMode != CaptureMode.MODE_VIDEO_TIMELAPSE
                            && (currentMode != CaptureMode.MODE_UNKNOWN || !camera.isAvailable() || camera.hasPhotoMode()
                            && defaultMode != CaptureMode.MODE_VIDEO && defaultMode != CaptureMode.MODE_VIDEO_TIMELAPSE)) {
                        // For example, MODE_UNKNOWN with an available camera that has photo mode
                        // and a photo default sends "photo". MODE_PHOTO_CAPTURE passes the outer
                        // test but matches none of the inner ones, so nothing is sent.
                        if ((currentMode == CaptureMode.MODE_PHOTO || currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE
                                || currentMode == CaptureMode.MODE_PHOTO_SELFTIMER
                                || currentMode == CaptureMode.MODE_UNKNOWN && camera.hasPhotoMode()
                                && (!camera.isAvailable() || defaultMode == CaptureMode.MODE_PHOTO
                                || defaultMode == CaptureMode.MODE_PHOTO_TIMELAPSE || defaultMode == CaptureMode.MODE_PHOTO_SELFTIMER))
                                && !settings.status.equals("photo")) {
                            result = camera.setAppSetting(settings, "photo", false, true);
                        }
                    } else {
                        if (!settings.status.equals("video")) {
                            result = camera.setAppSetting(settings, "video", false, true);
                        }
                    }

                    if (result != null && result.success) {
                        FNFragmentManager.dispatchArray(settings);
                    }
                }
            }).start();
        }
    }

    /**
     * Recomputes everything shown from cameraList: the capture mode (saved back as default_mode),
     * the action button icon and its animation, the thumbnail, the buttons tied to a single
     * camera's settings, the status icons, and the online or offline layout with its orientation
     * lock and keep-screen-on flag. It touches views directly, so it must run on the main thread.
     */
    private void updateUi() {
        boolean liveOff = false, singleItem = false;
        String rtmpStatus = null;
        FileInfo cameraThumbnail = null;
        SettingItem phoneCameraType = null;
        SettingItem fileProtectSetting = null;

        if (cameraList.size() > 0) {
            // With cameras connected the screen may rotate freely; with none it is locked to
            // portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // currentMode starts from the saved default, which then acts as the tie-breaker for
            // cameras that support both video and photo.
            int defaultMode = Preferences.getInt("default_mode", AppConfig.photoMode ? CaptureMode.MODE_PHOTO.ordinal() : CaptureMode.MODE_VIDEO.ordinal());
            int availableCount = 0;

            currentMode = CaptureMode.values()[defaultMode];
            singleItem = cameraList.size() == 1;

            CameraDevice fileRecorder = null;

            // Picks the capture mode from the cameras. Cameras in neither video nor photo mode are
            // skipped and not counted as available. The loop stops at the first camera that is
            // busy, so a recording or capturing camera decides the mode. Otherwise the last
            // available camera decides it.
            for (CameraDevice c : cameraList) {
                boolean videoMode = c.isVideoMode(), photoMode = c.isPhotoMode();
                boolean recording = c.isRecording(), capturing = c.isCapturing();
                boolean busy;

                // A camera in neither video nor photo mode, for example one in playback, takes no
                // part in the mode choice.
                if (!videoMode && !photoMode) {
                    continue;
                } else {
                    ++availableCount;
                }

                // A camera leads to a photo mode when it is not recording and it is capturing, has
                // no video mode, or has photo mode while the mode so far is not video. For
                // example, an idle camera with both modes stays video when video was saved and
                // becomes photo when photo was saved.
                if (!recording && (capturing || !videoMode || photoMode && currentMode != CaptureMode.MODE_VIDEO && currentMode != CaptureMode.MODE_VIDEO_TIMELAPSE)) {
                    // The photo sub-modes are taken only with a single camera and are checked in
                    // order: timelapse, then capture, then self-timer. If the mode so far is
                    // neither video nor a photo kind (say a stored MODE_UNKNOWN) and the camera
                    // has both modes, this test fails and currentMode is left unchanged.
                    if (capturing || !recording && photoMode && (!videoMode || currentMode == CaptureMode.MODE_PHOTO || currentMode == CaptureMode.MODE_PHOTO_CAPTURE ||
                                                           currentMode == CaptureMode.MODE_PHOTO_SELFTIMER || currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE)) {
                        if (singleItem && c.isPhotoTimelapseOn()) {
                            currentMode = CaptureMode.MODE_PHOTO_TIMELAPSE;
                        } else if (singleItem && c.isCaptureModeOn()) {
                            currentMode = CaptureMode.MODE_PHOTO_CAPTURE;
                        } else if (singleItem && c.isSelfTimerOn()) {
                            currentMode = CaptureMode.MODE_PHOTO_SELFTIMER;
                        } else {
                            currentMode = CaptureMode.MODE_PHOTO;
                        }
                    }

                    // busy marks the camera doing work. It ends the scan, so that camera's mode
                    // wins over any camera after it.
                    busy = capturing;
                } else {
                    if (singleItem && c.isVideoTimelapseOn()) {
                        currentMode = CaptureMode.MODE_VIDEO_TIMELAPSE;
                    } else {
                        currentMode = CaptureMode.MODE_VIDEO;
                    }

                    busy = recording;
                }

                // The last camera examined. The icon code below asks it whether it is recording or
                // in timelapse. It is null only when no camera is available, and that case also
                // gives MODE_UNKNOWN, so the icon branches that use it are not reached.
                fileRecorder = c;

                if (busy) {
                    break;
                }
            }

            // With no camera in video or photo mode, showControlPanel later disables the action
            // button. Otherwise the derived mode becomes the new saved default.
            if (availableCount == 0) {
                currentMode = CaptureMode.MODE_UNKNOWN;
            } else {
                Preferences.putInt("default_mode", currentMode.ordinal());
            }

            boolean firstStatus = true;

            // Second pass over the cameras. The first camera with a current file supplies the
            // thumbnail; the first phone camera supplies camera_type; in file-lock builds the
            // first non-phone camera supplies file_protect; and every camera adds its rtmp state.
            for (CameraDevice camera : cameraList) {
                if (cameraThumbnail == null) {
                    cameraThumbnail = camera.getCurrentFile();
                    if (cameraThumbnail != null) {
                        thumbCamera = camera;
                    }
                }

                if (phoneCameraType == null && camera.source == CameraSource.CAMERA_PHONE) {
                    phoneCameraType = camera.connection.settings.get("camera_type");
                }

                if (AppConfig.hasFileLock == true && fileProtectSetting == null && camera.source != CameraSource.CAMERA_PHONE) {
                    fileProtectSetting = camera.connection.settings.get("file_protect");
                }

                if (camera.connection.settings.get("rtmp_status") != null) {
                    // As in the click handler, rtmp_status must contain a '|', and the field after
                    // it is the connection state.
                    String sArray[] = camera.connection.settings.get("rtmp_status").status.split("\\|");
                    String status = sArray[0];
                    String connect = sArray[1];

                    // The combined state prefers connected, then connecting, then reconnecting,
                    // whatever order the cameras come in. For example, reconnecting then connected
                    // gives connected, and connecting then reconnecting stays connecting. Any
                    // other state counts only if it comes first.
                    if (connect != null && !connect.equals("disconnect")) {
                        if (firstStatus) {
                            firstStatus = false;
                            rtmpStatus = connect;
                        }

                        if (connect.equals("connected")) {
                            rtmpStatus = connect;
                        } else if (rtmpStatus != null && !rtmpStatus.equals("connected") && connect.equals("connecting")) {
                            rtmpStatus = connect;
                        } else if (rtmpStatus != null && !rtmpStatus.equals("connected") && !rtmpStatus.equals("connecting")
                                && connect.equals("reconnecting")) {
                            rtmpStatus = connect;
                        }
                    }
                }
            }

            phoneRotateButton.setVisibility(phoneCameraType != null && phoneCameraType.options.size() > 1 ? View.VISIBLE : View.GONE);

            // A live stream state takes over the action icon. Connected starts the streaming
            // animation, and the cast expects that drawable resource to be an animation list.
            if (rtmpStatus != null) {
                if (rtmpStatus.equals("connected")) {
                    actionButton.setImageResource(R.drawable.live_btn_live_streaming);

                    AnimationDrawable d = ((AnimationDrawable) (actionButton.getDrawable()));

                    if (!d.isRunning()) {
                        d.start();
                    }
                } else if (rtmpStatus.equals("connecting") || rtmpStatus.equals("reconnecting")) {
                    actionButton.setImageResource(R.drawable.live_btn_live_stream);
                }
            } else if (currentMode == CaptureMode.MODE_VIDEO) {
                boolean phoneOnly = singleItem && cameraList.get(0).source == CameraSource.CAMERA_PHONE;

                // photoMode builds that are not phone-only use the action button as a capture
                // button even while in video mode.
                if (AppConfig.photoMode && !phoneOnly) {
                    actionButton.setImageResource(R.drawable.live_btn_photo_capture);
                } else if (fileRecorder.isRecording()) {
                    // While recording in a file-lock build that is not phone-only, the mic hides
                    // and the lock button shows, as recordStart also does.
                    if (AppConfig.hasFileLock == true && phoneOnly == false) {
                        micButton.setVisibility(View.GONE);
                        if (fileProtectSetting != null) {
                            sensorSensitivityButton.setVisibility(View.VISIBLE);
                        }
                    }

                    actionButton.setImageResource(R.drawable.live_btn_video_recording);
                    AnimationDrawable d = ((AnimationDrawable) (actionButton.getDrawable()));

                    if (!d.isRunning()) {
                        d.start();
                    }
                } else {
                    actionButton.setImageResource(R.drawable.live_btn_video_record);
                }
            } else if (currentMode == CaptureMode.MODE_VIDEO_TIMELAPSE) {
                if (fileRecorder.isTimelapse()) {
                    actionButton.setImageResource(R.drawable.live_btn_video_timelapsing);
                    AnimationDrawable d = ((AnimationDrawable) (actionButton.getDrawable()));

                    if (!d.isRunning()) {
                        d.start();
                    }
                } else {
                    actionButton.setImageResource(R.drawable.live_btn_video_timelapse);
                }
            } else if (currentMode == CaptureMode.MODE_PHOTO) {
                actionButton.setImageResource(R.drawable.live_btn_photo_capture);
            } else if (currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE) {
                if (fileRecorder.isPhotoTimelapse()) {
                    actionButton.setImageResource(R.drawable.live_btn_photo_timelapsing);
                    AnimationDrawable d = ((AnimationDrawable) (actionButton.getDrawable()));

                    if (!d.isRunning()) {
                        d.start();
                    }
                } else {
                    actionButton.setImageResource(R.drawable.live_btn_photo_timelapse);
                }
            } else if (currentMode == CaptureMode.MODE_PHOTO_SELFTIMER ) {
                actionButton.setImageResource(R.drawable.live_btn_photo_timer);
            }

            // The thumbnail is decoded from disk on the main thread each time updateUi runs. It
            // hides when the file is missing.
            if (cameraThumbnail != null && cameraThumbnail.getThumbFile().exists()) {
                thumbView.setImageBitmap(BitmapLoader.decodeFile(cameraThumbnail.getThumbFile().getAbsolutePath()));
                thumbView.setVisibility(View.VISIBLE);
            } else {
                thumbView.setVisibility(View.GONE);
            }

            if (!AppConfig.hasBacklight) {
                backlightButton.setVisibility(View.GONE);
            }

            // Buttons tied to camera settings appear only with one camera. Each shows when the
            // camera reports that setting and the build and mode allow it, and hides otherwise.
            if (singleItem) {
                CameraDevice singleCamera = cameraList.get(0);

                snapshotButton.setVisibility(AppConfig.hasSnapshot ? View.VISIBLE : View.GONE);

                // The on-line stream button shows for builds with live streaming when the camera
                // has rtmp_enable, and always in Wi-Fi streaming builds. A session with both an id
                // and a link selects the icon that marks an existing stream.
                if ((AppConfig.hasLiveStream && singleCamera.connection.settings.get("rtmp_enable") != null) || AppConfig.liveStreamWifi) {
                    if (liveStreamSession != null) {
                        String rtmpUrl = liveStreamSession.getLiveInfo().getBroadcastId();
                        String rtmpStreamKey = liveStreamSession.getLiveInfo().getRtmpLink();

                        boolean isLiveStreamSet = false;

                        if (rtmpUrl != null && rtmpStreamKey != null) {
                            isLiveStreamSet = true;
                        }

                        liveStreamOnButton.setImageResource(isLiveStreamSet ? R.drawable.live_btn_live_stream_on_line_exist : R.drawable.live_btn_live_stream_on_line);
                        liveStreamOnButton.setVisibility(View.VISIBLE);
                    } else {
                        liveStreamOnButton.setImageResource(R.drawable.live_btn_live_stream_on_line);
                        liveStreamOnButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    liveStreamOnButton.setVisibility(View.GONE);
                }

                SettingItem audioSettings = singleCamera.connection.settings.get("video_audio");

                boolean phoneOnly = singleItem && cameraList.get(0).source == CameraSource.CAMERA_PHONE;

                // In file-lock builds that are not phone-only, a recording camera's mic button is
                // replaced by the lock button, so it stays hidden here.
                if (AppConfig.hasFileLock == true && fileRecorder != null && fileRecorder.isRecording() && phoneOnly == false) {
                    micButton.setVisibility(View.GONE);
                } else if (audioSettings != null && singleCamera.isVideoMode()) {
                    micButton.setImageResource(audioSettings.status.equals("off") ? R.drawable.live_btn_mic_off : R.drawable.live_btn_mic_on);
                    micButton.setVisibility(View.VISIBLE);
                } else {
                    micButton.setVisibility(View.GONE);
                }

                SettingItem hdrSettings = singleCamera.connection.settings.get("video_hdr");

                if (AppConfig.hasVideoOptions && hdrSettings != null && singleCamera.isVideoMode()) {
                    hdrButton.setImageResource(hdrSettings.status.equals("on") ? R.drawable.live_hdr_pressed : R.drawable.live_hdr);
                    hdrButton.setVisibility(View.VISIBLE);
                } else {
                    hdrButton.setVisibility(View.GONE);
                }
                //SOS Settings
                SettingItem sosSettings = singleCamera.connection.settings.get("sos");
                if (AppConfig.hasVideoOptions && sosSettings != null && singleCamera.isVideoMode()){
                    sosButton.setImageResource(sosSettings.status.equals("on") ? R.drawable.live_sos_pressed : R.drawable.live_sos);
                    sosButton.setVisibility(View.VISIBLE);
                } else {
                    sosButton.setVisibility(View.GONE);
                }
                //Video Cyclic Settings
                SettingItem videoCycleSettings = singleCamera.connection.settings.get("video_cyclic");
                if (AppConfig.hasVideoOptions && videoCycleSettings != null && singleCamera.isVideoMode()){
                    // Only these five video_cyclic values have icons. Any other status keeps the
                    // previous image while the button is still shown.
                    switch (videoCycleSettings.status){
                        case "off":
                            videoCycleButton.setImageResource(R.drawable.live_video_cycle_off);
                            break;
                        case "1 min":
                            videoCycleButton.setImageResource(R.drawable.live_video_cycle_one_minute);
                            break;
                        case "3 min":
                            videoCycleButton.setImageResource(R.drawable.live_video_cycle_three_minute);
                            break;
                        case "5 min":
                            videoCycleButton.setImageResource(R.drawable.live_video_cycle_five_minute);
                            break;
                        case "10 min":
                            videoCycleButton.setImageResource(R.drawable.live_video_cycle_ten_minute);
                            break;
                    }
                    videoCycleButton.setVisibility(View.VISIBLE);
                } else {
                    videoCycleButton.setVisibility(View.GONE);
                }
                //Sensor Sensitivity Settings
                SettingItem sensorSensitivitySetting = singleCamera.connection.settings.get("sensor_sensitivity");

                // In file-lock builds this button is the lock control, handled by recordStart and
                // recordStop, so its visibility is not touched here.
                if (AppConfig.hasFileLock == false) {
                    if (AppConfig.hasVideoOptions && sensorSensitivitySetting != null && singleCamera.isVideoMode()) {
                        sensorSensitivityButton.setImageResource(sensorSensitivitySetting.status.equals("off") ? R.drawable.live_sensor_sensitivity : R.drawable.live_sensor_sensitivity_pressed);
                        sensorSensitivityButton.setVisibility(View.VISIBLE);
                    } else {
                        sensorSensitivityButton.setVisibility(View.GONE);
                    }
                }

                SettingItem fileProtectionSettings = singleCamera.connection.settings.get("file_protect");

                // In file-lock builds the lock status icon is hidden, because the lock is shown
                // through the button instead.
                if (AppConfig.hasFileLock == false && fileProtectionSettings != null) {
                    lockIcon.setImageResource(fileProtectionSettings.status.equals("on") ? R.drawable.status_lock_on : R.drawable.status_lock_off);
                    lockIcon.setVisibility(View.VISIBLE);
                } else {
                    lockIcon.setVisibility(View.GONE);
                }

                SettingItem pipStyleSettings = singleCamera.connection.settings.get("pip_style");
                cameraRotateButton.setVisibility(pipStyleSettings != null ? View.VISIBLE : View.GONE);

                // The resolution text follows the same video or photo split as its click handler.
                // photoMode builds always show the video resolution.
                if (AppConfig.hasResolutionText && (currentMode == CaptureMode.MODE_VIDEO || currentMode == CaptureMode.MODE_VIDEO_TIMELAPSE || AppConfig.photoMode)) {
                    SettingItem videoSize = singleCamera.connection.settings.get("video_resolution");
                    if (videoSize != null) {
                        resolutionText.setText(videoSize.status);
                        resolutionText.setVisibility(View.VISIBLE);
                    } else {
                        resolutionText.setVisibility(View.GONE);
                    }
                } else if (AppConfig.hasResolutionText && (currentMode == CaptureMode.MODE_PHOTO || currentMode == CaptureMode.MODE_PHOTO_SELFTIMER  || currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE || currentMode == CaptureMode.MODE_PHOTO_CAPTURE)) {
                    SettingItem photoSize = singleCamera.connection.settings.get("photo_resolution");
                    if (photoSize != null) {
                        resolutionText.setText(photoSize.status);
                        resolutionText.setVisibility(View.VISIBLE);
                    } else {
                        resolutionText.setVisibility(View.GONE);
                    }
                } else {
                    resolutionText.setVisibility(View.GONE);
                }

                // These helpers read cameraList.get(0) and are called only from this single-camera
                // branch.
                updateSdCard();
                updateRemaining();
                refreshBattery();
                updateBurst();

                updateVrButtons(singleCamera);
            } else {
                liveStreamOnButton.setVisibility(View.GONE);
                micButton.setVisibility(View.GONE);
                hdrButton.setVisibility(View.GONE);
                sosButton.setVisibility(View.GONE);
                videoCycleButton.setVisibility(View.GONE);
                // In file-lock builds the lock button keeps the visibility set by recordStart and
                // recordStop.
                if(AppConfig.hasFileLock == false)
                    sensorSensitivityButton.setVisibility(View.GONE);
                lockIcon.setVisibility(View.GONE);
                resolutionText.setVisibility(View.GONE);

                sdcardIcon.setVisibility(View.GONE);
                remainingCountText.setVisibility(View.GONE);
                remainingModeIcon.setVisibility(View.GONE);

                burstText.setVisibility(View.GONE);
                burstIcon.setVisibility(View.GONE);
                cameraRotateButton.setVisibility(View.GONE);
            }

            offlineLayout.setVisibility(View.GONE);
            onlineLayout.setVisibility(View.VISIBLE);
            // The screen is kept on only while at least one camera is connected, and the flag is
            // cleared in the offline branch.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Without cameras, the mode falls back to the build's family so the action icon shows
            // something until a camera arrives.
            currentMode = AppConfig.photoMode ? CaptureMode.MODE_PHOTO : CaptureMode.MODE_VIDEO;
            actionButton.setImageResource(AppConfig.photoMode ? R.drawable.live_btn_photo_capture : R.drawable.live_btn_video_record);
            groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.MAP_HIDE);

            onlineLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);

            if (AppConfig.hasLiveStream || AppConfig.liveStreamWifi) {
                if (liveStreamSession != null) {
                    String rtmpUrl = liveStreamSession.getLiveInfo().getBroadcastId();
                    String rtmpStreamKey = liveStreamSession.getLiveInfo().getRtmpLink();

                    boolean isLiveStreamSet = false;

                    if (rtmpUrl != null && rtmpStreamKey != null) {
                        isLiveStreamSet = true;
                    }

                    if (isLiveStreamSet) {
                        // The "!" badge on the offline stream button marks a saved stream. When no
                        // stream is set it is only hidden, and its text is left as it was.
                        liveStreamOffText.setText("!");
                    }

                    liveStreamOffButton.setImageResource(R.drawable.live_btn_live_stream_off_line);
                    liveStreamOffButton.setVisibility(View.VISIBLE);
                    liveStreamOffText.setVisibility(isLiveStreamSet ? View.VISIBLE : View.GONE);
                } else {
                    liveStreamOffButton.setVisibility(View.VISIBLE);
                    liveStreamOffText.setVisibility(View.GONE);
                }
            } else {
                liveStreamOffButton.setVisibility(View.GONE);
                liveStreamOffText.setVisibility(View.GONE);
            }

            if (AppConfig.hasWebsite) {
                websiteButton.setImageResource(R.drawable.live_btn_website);
                websiteButton.setVisibility(View.VISIBLE);
            } else {
                websiteButton.setVisibility(View.GONE);
            }

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        int visibility = controlLayout.getVisibility();

        // liveOff is false at this point, so showBottom equals the panel's current visibility. The
        // panel's position is reset on every call.
        boolean showBottom = visibility == View.VISIBLE ? true : liveOff;

        showControlPanel(showBottom, true);

        updateShortcuts();
    }

    /**
     * The add button hides in full map mode, in landscape with half map mode, and on Wi-Fi models
     * A and B. The shortcut row hides only in full map mode. For example, portrait with half map
     * keeps both visible.
     */
    private void updateShortcuts() {
        boolean show, showShortcut;

        show = groupLayout.getMapViewMode() != LiveGroupLayout.MapViewMode.MAP_FULL && (
                (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
                 groupLayout.getMapViewMode() != LiveGroupLayout.MapViewMode.MAP_HALF) );

        showShortcut = groupLayout.getMapViewMode() != LiveGroupLayout.MapViewMode.MAP_FULL;

        addButton.setVisibility(show && !AppConfig.wifiModelA && !AppConfig.wifiModelB ? View.VISIBLE : View.GONE);
        shortcutLayout.setVisibility(showShortcut ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets each VR button's image from the stored vr_direction, vr_settings, vr_fisheyes_mode and
     * vr_control values. A value with no matching constant leaves that button's previous image.
     */
    private void updateVrIcons() {
        int camDirect = 0, bandMode = 0, fisheyeMode = 0, controlType = 0;


        camDirect = Preferences.getInt("vr_direction", camDirect);
        bandMode = Preferences.getInt("vr_settings", bandMode);
        fisheyeMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
        controlType = Preferences.getInt("vr_control",controlType);

        if(camDirect ==  Preferences.SettingsPosition.SETTINGS_BOTTOM.ordinal())
        {
            camDirectButton.setImageResource(R.drawable.live_btn_cam_bottom);
        }
        else if(camDirect ==  Preferences.SettingsPosition.SETTINGS_UPPER.ordinal())
        {
            camDirectButton.setImageResource(R.drawable.live_btn_cam_upper);
        }
        else if(camDirect ==  Preferences.SettingsPosition.SETTINGS_FRONT.ordinal())
        {
            camDirectButton.setImageResource(R.drawable.live_btn_cam_front);
        }


        if(bandMode ==  Preferences.SettingsMode.SETTINGS_VR.ordinal())
        {
            glassButton.setImageResource(R.drawable.live_btn_glass_on);
        }
        else if(bandMode ==  Preferences.SettingsMode.SETTINGS_NORMAL.ordinal())
        {
            glassButton.setImageResource(R.drawable.live_btn_glass_off);
        }

        if(fisheyeMode == Preferences.ViewMode.MODE_NORMAL.ordinal())
        {
            vrModeButton.setImageResource(R.drawable.live_btn_normal);
        }
        else if(fisheyeMode == Preferences.ViewMode.MODE_360_VR.ordinal())
        {
            vrModeButton.setImageResource(R.drawable.live_btn_vr);
        }
        else if(fisheyeMode == Preferences.ViewMode.MODE_BALL.ordinal())
        {
            vrModeButton.setImageResource(R.drawable.live_btn_ball);
        }
        else if(fisheyeMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal())
        {
            vrModeButton.setImageResource(R.drawable.live_btn_segmentation);
        }
        else if (fisheyeMode == Preferences.ViewMode.MODE_ASTEROID.ordinal())
        {
            vrModeButton.setImageResource(R.drawable.live_btn_asteroid);
        }

        if (controlType == Preferences.ControlType.CONTROL_MOTION_WITH_TOUCH.ordinal())
        {
            vrControlButton.setImageResource(R.drawable.live_btn_vr_motion_with_touch);
        }
        else if (controlType == Preferences.ControlType.CONTROL_MOTION.ordinal())
        {
            vrControlButton.setImageResource(R.drawable.live_btn_vr_motion);
        }
        else if (controlType == Preferences.ControlType.CONTROL_TOUCH.ordinal())
        {
            vrControlButton.setImageResource(R.drawable.live_btn_vr_touch);
        }

    }

    /**
     * Called only with exactly one camera, so get(0) exists. The SD icon hides in photoMode and
     * file-lock builds, when card_status is missing, and when the card is reported "removed"; any
     * other status shows it.
     */
    private void updateSdCard() {
        CameraDevice c = cameraList.get(0);
        if (c != null) {

            SettingItem mSdCardStatusSetting = c.connection.settings.get("card_status");
            if (AppConfig.photoMode || AppConfig.hasFileLock || mSdCardStatusSetting == null) {
                sdcardIcon.setVisibility(View.GONE);
            } else {
                if(mSdCardStatusSetting.status.equals("removed")){
                    sdcardIcon.setVisibility(View.GONE);
                }else {
                    sdcardIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Prefers the value for the current mode (video_free or photo_free) and falls back to
     * camera_free shown as a byte size. photoMode builds, and modes outside video and photo, hide
     * both views through the final test.
     */
    private void updateRemaining() {
        CameraDevice c = cameraList.get(0);
        boolean visible = false;

        if (c != null) {
            if (!AppConfig.photoMode) {
                if (currentMode.equals(CaptureMode.MODE_VIDEO) || currentMode.equals(CaptureMode.MODE_VIDEO_TIMELAPSE)) {
                    SettingItem videoFreeSetting = c.connection.settings.get("video_free");
                    if (videoFreeSetting != null) {
                        showRemaining(c, videoFreeSetting.status);
                        visible = true;
                    }
                    else {
                        SettingItem cameraFreeSetting = c.connection.settings.get("camera_free");
                        if (cameraFreeSetting != null) {
                            showRemainingSize(cameraFreeSetting.status);
                            visible = true;
                        }
                    }
                } else if (currentMode.equals(CaptureMode.MODE_PHOTO) ||
                           currentMode.equals(CaptureMode.MODE_PHOTO_SELFTIMER) ||
                           currentMode.equals(CaptureMode.MODE_PHOTO_TIMELAPSE) ||
                           currentMode.equals(CaptureMode.MODE_PHOTO_CAPTURE)) {
                    SettingItem photoFreeSetting = c.connection.settings.get("photo_free");
                    if (photoFreeSetting != null) {
                        showRemaining(c, photoFreeSetting.status);
                        visible = true;
                    }
                    else {
                        SettingItem cameraFreeSetting = c.connection.settings.get("camera_free");
                        if (cameraFreeSetting != null) {
                            showRemainingSize(cameraFreeSetting.status);
                            visible = true;
                        }
                    }
                }
            }

            if (!visible) {
                remainingCountText.setVisibility(View.GONE);
                remainingModeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the burst setting's text for a single camera in a photo mode, unless it is missing or
     * "off". Every other path falls through to hiding both views.
     */
    private void updateBurst() {
        if (cameraList.size() == 1) {
            if (!AppConfig.photoMode) {
                if (currentMode == CaptureMode.MODE_PHOTO ||
                    currentMode == CaptureMode.MODE_PHOTO_SELFTIMER ||
                    currentMode == CaptureMode.MODE_PHOTO_CAPTURE ||
                    currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE) {
                    SettingItem burstSetting = cameraList.get(0).connection.settings.get("photo_burst");
                    if (burstSetting != null && burstSetting.status != null && !burstSetting.status.equals("off")) {
                        burstText.setText(burstSetting.status);
                        burstText.setVisibility(View.VISIBLE);
                        burstIcon.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }

        burstText.setVisibility(View.GONE);
        burstIcon.setVisibility(View.GONE);
    }

    /**
     * In video modes the value is parsed as a long and formatted by TimeUtil.formatDuration; a
     * non-numeric value hides both views. Builds with showRecordingText show "Recording" instead
     * while the camera records. In photo modes the raw text is shown as is, with the photo icon.
     */
    private void showRemaining(CameraDevice camera, String freeAmount) {
        if (!AppConfig.photoMode && (currentMode == CaptureMode.MODE_VIDEO || currentMode == CaptureMode.MODE_VIDEO_TIMELAPSE)) {
            if (freeAmount != null) {
                try {
                    if (AppConfig.showRecordingText && camera.isRecording()) {
                        remainingCountText.setText("Recording");
                    }
                    else {
                        Long free = Long.valueOf(freeAmount);
                        String freeTime = TimeUtil.formatDuration(free);

                        remainingCountText.setText(freeTime);
                    }
                    remainingCountText.setVisibility(View.VISIBLE);
                    remainingModeIcon.setImageResource(R.drawable.status_video);
                    remainingModeIcon.setVisibility(View.VISIBLE);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    remainingCountText.setVisibility(View.GONE);
                    remainingModeIcon.setVisibility(View.GONE);
                }
            } else {
                remainingCountText.setVisibility(View.GONE);
                remainingModeIcon.setVisibility(View.GONE);
            }
        } else if (!AppConfig.photoMode && (currentMode == CaptureMode.MODE_PHOTO ||
                                            currentMode == CaptureMode.MODE_PHOTO_SELFTIMER ||
                                            currentMode == CaptureMode.MODE_PHOTO_TIMELAPSE ||
                                            currentMode == CaptureMode.MODE_PHOTO_CAPTURE)) {
            if (freeAmount != null) {
                remainingCountText.setText(freeAmount);
                remainingCountText.setVisibility(View.VISIBLE);
                remainingModeIcon.setImageResource(R.drawable.status_photo);
                remainingModeIcon.setVisibility(View.VISIBLE);
            } else {
                remainingCountText.setVisibility(View.GONE);
                remainingModeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Treats the value as bytes and divides by 1024 until it is under 1024. For example,
     * "5368709120" is 5242880 KB, then 5120 MB, shown as "5.0 GB", and "512" shows "0.5 KB".
     * String.format uses the default locale, so the decimal mark can be a comma.
     */
    private void showRemainingSize(String freeAmount) {
        if (!AppConfig.photoMode) {
            if (freeAmount != null) {
                try {
                    Double travelKbyte = Double.valueOf(freeAmount) / 1024.0;
                    String size = "";

                    if (travelKbyte < 1024.0) {
                        size = String.format("%.1f KB", travelKbyte);
                    } else {
                        Double travelMbyte = travelKbyte / 1024.0;

                        if (travelMbyte < 1024.0) {
                            size = String.format("%.1f MB", travelMbyte);
                        } else {
                            Double travelGbyte = travelMbyte / 1024.0;

                            size = String.format("%.1f GB", travelGbyte);
                        }
                    }

                    remainingCountText.setText(size);
                    remainingCountText.setVisibility(View.VISIBLE);
                    remainingModeIcon.setImageResource(R.drawable.status_video);
                    remainingModeIcon.setVisibility(View.VISIBLE);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    remainingCountText.setVisibility(View.GONE);
                    remainingModeIcon.setVisibility(View.GONE);
                }
            } else {
                remainingCountText.setVisibility(View.GONE);
                remainingModeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the single camera's battery icon from battery_level. It is hidden in photoMode builds
     * and when the setting is missing.
     */
    private void refreshBattery() {
        CameraDevice c = cameraList.get(0);
        if (c != null) {
            SettingItem mBatteryLevelSettings = c.connection.settings.get("battery_level");
            if (AppConfig.photoMode || mBatteryLevelSettings == null) {
                batteryIcon.setVisibility(View.GONE);
            } else {
                if (mBatteryLevelSettings != null) {
                    setBatteryLevel(mBatteryLevelSettings.status);
                    batteryIcon.setVisibility(View.VISIBLE);
                } else {
                    batteryIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * -1 shows charging, 0 to 25 empty, 26 to 50 level 1, 51 to 75 level 2, and 76 to 100 full;
     * for example "60" shows level 2. A non-numeric status keeps the default of 100 and shows
     * full. Values such as -5 or 150 take the hide branch.
     */
    private void setBatteryLevel(String status) {
        if (status != null) {
            int battLevel = 100;

            try {
                battLevel = Integer.parseInt(status);
            } catch (NumberFormatException nfe) {

            }

            if (battLevel == -1) {
                batteryIcon.setImageResource(R.drawable.status_battery_charge);
            } else if (battLevel >= 0 && battLevel <= 25) {
                batteryIcon.setImageResource(R.drawable.status_battery_empty);
            } else if (battLevel > 25 && battLevel <= 50) {
                batteryIcon.setImageResource(R.drawable.status_battery_level1);
            } else if (battLevel > 50 && battLevel <= 75) {
                batteryIcon.setImageResource(R.drawable.status_battery_level2);
            } else if (battLevel > 75 && battLevel <= 100) {
                batteryIcon.setImageResource(R.drawable.status_battery_full);
            } else {
                batteryIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the map track. In file-lock builds, it also hides the mic and shows the lock button
     * when any non-phone camera has file_protect. The action threads call it, so both parts are
     * posted to the main thread.
     */
    private void recordStart() {
        if (AppConfig.hasMap && mapView != null) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mapView.startTrack();
                }
            });
        }

        if (AppConfig.hasFileLock) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    micButton.setVisibility(View.GONE);

                    for (CameraDevice camera : cameraList) {
                        if (camera.source != CameraSource.CAMERA_PHONE && camera.connection.settings.get("file_protect") != null) {
                            sensorSensitivityButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Ends the map track and, in file-lock builds, shows the mic again and hides the lock button,
     * the reverse of recordStart. Both parts are posted to the main thread.
     */
    private void recordStop() {
        if (AppConfig.hasMap && mapView != null) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mapView.endTrack();
                }
            });
        }

        if (AppConfig.hasFileLock) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    micButton.setVisibility(View.VISIBLE);

                    for (CameraDevice camera : cameraList) {
                        if (camera.source != CameraSource.CAMERA_PHONE && camera.connection.settings.get("file_protect") != null) {
                            sensorSensitivityButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the shared map client and registers this fragment for position updates. onDestroyView
     * removes the registration.
     */
    private void initLocation() {
        if (AppConfig.hasMap) {
            mapClient = MapClientProxy.getInstance(getActivity().getApplication());
            mapClient.start();

            // The broadcast PendingIntent is created but not kept. The notification builder goes
            // to the map client, which posts it once the GPS service is bound.
            Intent stopIntent = new Intent("com.zenlavik.gps.stop");
            PendingIntent.getBroadcast(getActivity(), 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The content intent reopens the activity with the intent it was started with.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 1, getActivity().getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(getActivity().getApplicationContext())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapLoader.loadResourceBitmap(getContext(), R.drawable.ic_launcher))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.default_notification_content));
            mapClient.setNotificationBuilder(builder);
            mapClient.setListener(this);
        }
    }

    private boolean isBrightnessDimmed() {
        return getActivity().getWindow().getAttributes().screenBrightness == -1;
    }

    private void dimScreen() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // 0 sets the lowest window brightness, and the overlay view covers the preview until it is
        // tapped.
        lp.screenBrightness = 0.0f;
        backlightBgView.setVisibility(View.VISIBLE);
        getActivity().getWindow().setAttributes(lp);
    }

    private void restoreBrightness() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // -1 hands brightness back to the system setting, which isBrightnessDimmed then reports as
        // true.
        lp.screenBrightness = -1.0f;

        backlightBgView.setVisibility(View.GONE);
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Asks before stopping. On OK, if no stop is already running and a session exists, it turns
     * the Wi-Fi rtmp flag off, clears the link and stops the broadcast, with the outcome reported
     * to liveStreamOpListener. Without a session, OK does nothing. The dialog is posted to the
     * main thread, so callers on any thread can use it.
     */
    private void confirmStopBroadcast() {
        final String streamStopMessage = getString(R.string.fn_live_stream_preview_stop_broadcast);
        MyApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showMessageWithTwoButtons(getActivity(), getString(R.string.fn_live_stream_preview_stop_broadcast), streamStopMessage,
                        Gravity.CENTER, getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                            @Override
                            public void onButtonClicked(DialogBuilder dialog, int button) {
                                if (liveStreamStopping == false) {
                                    if (liveStreamSession != null) {
                                        liveStreamStopping = true;
                                        MyApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Preferences.setLiveRtmpEnable("off");
                                                Preferences.setLiveRtmpLink("");
                                                liveStreamSession.stopLiveBroadcast(liveStreamOpListener);
                                            }
                                        });
                                    }
                                }
                            }
                        }, getString(R.string.fn_btn_cancel), null);
            }
        });
    }

    /**
     * -1 means nothing has been stored yet. The current time is saved and the check reports false,
     * so the first reminder comes 30 days after the first check.
     */
    private boolean isFormatRemindDue(long lastTime) {
        if (lastTime == -1){
            lastTime = System.currentTimeMillis();
            Preferences.putLong("format_sd_date", lastTime);
        }

        // 30 days
        return (System.currentTimeMillis() - lastTime >= 2592000000L);
    }

    /**
     * The time is stored only when the checkbox is ticked at OK. An unticked OK therefore leaves
     * the old date, and the reminder shows again at the next check.
     */
    private void remindFormatSd() {
        if (isFormatRemindDue(Preferences.getLong("format_sd_date",-1))) {
            CheckBoxDialog.create(getActivity(), getString(R.string.fn_title_camera_remind_format_sd),
                    getString(R.string.fn_msg_camera_remind_format_sd), getString(R.string.fn_msg_remind_me_after_thirty_days),
                    getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialog, int button) {
                            if (formatRemindChecked) {
                                Preferences.putLong("format_sd_date",System.currentTimeMillis());
                            }
                        }
                    }, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton view, boolean checked) {
                            formatRemindChecked = checked;
                        }
                    });
        }
    }

    /**
     * Shown while firmware_update_remind is true. Ticking the box stores false right away, before
     * OK. OK then goes on to the SD format reminder, so both dialogs can appear one after the
     * other.
     */
    private void remindFirmwareUpdate() {
        if (Preferences.getBoolean("firmware_update_remind",true)) {
            CheckBoxDialog.create(getActivity(), getString(R.string.fn_title_camera_firmware_update),
                    getString(R.string.fn_msg_camera_firmware_update), getString(R.string.fn_msg_do_not_show_dialog),
                    getString(R.string.fn_btn_ok),
                    new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialog, int button) {
                            remindFormatSd();
                        }
                    }, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton view, boolean checked) {
                            Preferences.putBoolean("firmware_update_remind", !checked);
                        }
                    });
        }
    }

    @Override
    public void onPositionChanged(double lat, double lng, TrackPoint tp) {
        // Position updates are dropped while the fragment is not visible, so hidden views are not
        // updated.
        if (AppConfig.hasMap && isVisible()) {
            updateLocation(tp);
        }
    }

    /**
     * Each widget is updated only if present. The map recenters, with the flag set to true, only
     * once it is ready, and earlier points do not move it.
     */
    private void updateLocation(TrackPoint tp) {
        if (tp != null) {
            if (speedDashboard!=null){
                speedDashboard.setSpeed(tp.getSpeed());
            }

            if (simpleSpeedDashboard != null) {
                simpleSpeedDashboard.setSpeed(tp.getSpeed(), speedUnit);
            }

            if (mapView != null) {
                if (mapView.isMapReady()) {
                    mapView.moveCamera(tp.getLatitude(), tp.getLongitude(), true);
                }
            }

            if (locationInfoView != null) {
                locationInfoView.setLocation(tp.getLatitude(), tp.getLongitude());
            }
        }
    }


    @Override
    public void onEvent(int event, final Object param) {
        // Both handled events switch to the main thread before touching the capture animation. Any
        // other event value is ignored.
        switch (event) {
            case 21:
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        captureAnimation.startShutter();
                        updateRemaining();
                    }
                });
                break;
            case 56:
                // countdown value in param
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-integer param keeps 0, which still starts a zero countdown;
                        // negative values are ignored.
                        if (param != null) {
                            int countdown = 0;

                            try {
                                countdown = Integer.parseInt(param.toString());
                            } catch (NumberFormatException nfe) {

                            }

                            if (countdown < 0) {
                                return;
                            }

                            captureAnimation.startCountdown(countdown);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onCameraViewClick(View cameraView, int index) {
        Logger.info("LiveFragment", "onCameraViewClick: " + cameraView + ", position: " + index);

        // This listener is registered only while the panel is hidden. The tap brings the panel
        // back at its home position.
        if (controlLayout.getVisibility() != View.VISIBLE) {
            showControlPanel(true, true);
        }
    }

    @Override
    public void onMessage(final CaptureMode newMode, final String newValue) {
        // Every camera must accept the new mode before anything changes; if one refuses, none
        // switch. Then the mode is saved as default_mode and each camera switches on its own
        // thread.
        for (CameraDevice camera : cameraList) {
            if (!camera.canEnterMode(true, newMode)) {
                return;
            }
        }

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        }

        Preferences.putInt("default_mode", newMode.ordinal());

        for (final CameraDevice camera : cameraList) {
            final SettingItem modeSetting = camera.connection.settings.get("mode");

            if (modeSetting != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera.setMode(newMode, newValue, true).success) {
                            FNFragmentManager.dispatchArray(modeSetting);
                        }
                    }
                }).start();
            } else {
                // A camera without a mode setting dispatches an empty array instead, so one
                // dispatch still happens per camera.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FNFragmentManager.dispatchArray(new SettingItem[0]);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onItem(FileInfo file) {
        // Finds the camera whose current file is this one and shows its thumbnail. Map builds also
        // stamp a reduced photo thumbnail on the map track. The loop stops at the first match.
        for (CameraDevice camera : cameraList) {
            FileInfo cameraThumb = camera.getCurrentFile();

            if (cameraThumb != null && cameraThumb.equals(file)) {
                thumbCamera = camera;
                thumbView.setImageBitmap(BitmapLoader.decodeFile(cameraThumb.getThumbFile().getAbsolutePath()));
                Bitmap recordBitmap = BitmapLoader.decodeFile(cameraThumb.getThumbFile().getAbsolutePath());
                if (AppConfig.hasMap && recordBitmap != null) {

                    int targetWidth=0,targetHeight=0;
                    int width = recordBitmap.getWidth();
                    int height = recordBitmap.getHeight();

                    // Both sides are halved when both are under 200 px, otherwise reduced to a
                    // fifth. For example, 160x120 gives 80x60, and 1920x1080 gives 384x216.
                    if(width <200 && height<200){
                        targetWidth = (int) (width * 0.5);
                        targetHeight = (int) (height * 0.5);
                    }
                    else{
                        targetWidth = (int) (width * 0.2);
                        targetHeight = (int) (height * 0.2);
                    }


                    if (cameraThumb.fileType == FileInfo.FileType.TYPE_PHOTO) {
                        BitmapLoader.ImageSize imageSize = BitmapLoader.createImageThumbnail(cameraThumb.getThumbFile().getAbsolutePath(), targetWidth, targetHeight);

                        if(imageSize != null) {
                            recordSnapshot(imageSize.bitmap);
                        }
                    }
                }
                thumbView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Cycles the map size on tap: half goes to full, full goes back to half in photoMode builds or
     * to mini otherwise, and mini goes to half. Any other value is saved as it is. The result is
     * stored in live_map_mode, which the map button and initMap read.
     */
    @Override
    public void onItem(LiveGroupLayout.MapViewMode mapMode) {
        if (mapMode == LiveGroupLayout.MapViewMode.MAP_HALF) {
            mapMode = LiveGroupLayout.MapViewMode.MAP_FULL;
        } else if (mapMode == LiveGroupLayout.MapViewMode.MAP_FULL) {
            if (AppConfig.photoMode) {
                mapMode = LiveGroupLayout.MapViewMode.MAP_HALF;
            } else {
                mapMode = LiveGroupLayout.MapViewMode.MAP_MINI;
            }
        } else if (mapMode == LiveGroupLayout.MapViewMode.MAP_MINI) {
            mapMode = LiveGroupLayout.MapViewMode.MAP_HALF;
        }

        Preferences.putInt("live_map_mode", mapMode.ordinal());
        groupLayout.setMapViewMode(mapMode);
        updateShortcuts();
    }

    @Override
    public void onList(ArrayList<CameraDevice> arrayList) {
        // Any change in the camera list restores brightness and rebuilds everything;
        // refreshCameras reads CameraDevice.getConnectedDevices itself.
        restoreBrightness();
        refreshCameras();
    }

    @Override
    public void onArray(SettingItem... items) {
        // A map_setting item rebuilds the map once per call, even if several arrive together. Any
        // setting change then hides the overlay and redraws everything.
        for (SettingItem set : items) {
            if (set != null && set.type.equals("map_setting")) {
                initMap();
                break;
            }
        }

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        }

        updateUi();
    }

    @Override
    public void onBack() {
        // Back first asks to stop a running Wi-Fi broadcast, then closes the quick overlay, and
        // only then leaves the screen.
        if (AppConfig.liveStreamWifi && Preferences.getLiveRtmpEnable().equals("on")) {
            confirmStopBroadcast();
        } else if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        } else {
            super.onBack();
        }
    }

    @Override
    public void setDashboardVisible(boolean show) {
        if (locationInfoView != null) {
            locationInfoView.setLocationVisibility(show);
        }

        // The speed dashboards are shown or hidden only when both were found in the layout.
        if(speedDashboard != null && simpleSpeedDashboard != null) {
            setSpeedDashboardVisible(show);
        }

    }

    @Override
    public void onClearMapClick() {
        mapView.clearTrack();
    }

    /**
     * Rebuilds cameraList and groupLayout from CameraDevice.getConnectedDevices, taking only
     * devices flagged needsRefresh, at most four. Each one gets a new status view, scaled and
     * added in order. The shared recording and live-stream status views are handed over only when
     * exactly one device is flagged.
     */
    public void refreshCameras() {
        cameraList.clear();

        for (StatusContainerView view : groupLayout.getCameraViewList()) {
            groupLayout.removeCameraView(view);
        }

        ArrayList<CameraDevice> connectedList = CameraDevice.getConnectedDevices();
        int deviceCount = 0;

        for (CameraDevice camera : connectedList) {
            if (camera.needsRefresh) {
                ++deviceCount;
            }
        }

        for (CameraDevice camera : connectedList) {
            // Checked before adding, so at most four cameras are kept. With six flagged devices,
            // the fifth and sixth are left out.
            if (cameraList.size() > 3) {
                break;
            }

            if (camera.needsRefresh) {
                if(AppConfig.liveStreamWifi) {
                    // In Wi-Fi streaming builds this may set the rtmp flag in Preferences, and the
                    // active-state test below reads that flag.
                    applyStationLiveStream(camera);
                }

                StatusContainerView cameraView = camera.createStatusView(getContext(), deviceCount == 1 ? recordingStatusView : null, deviceCount == 1 ? liveStreamStatusView : null);

                if (cameraView != null) {
                    // A status view may still hang under an earlier parent. It is detached first,
                    // because a view can have only one parent.
                    View v = (View)cameraView.getParent();

                    if (v != null && v instanceof ViewGroup) {
                        ((ViewGroup)v).removeView(cameraView);
                    }

                    screenScaler.scaleView(cameraView);

                    groupLayout.addCameraView(cameraView);
                    cameraList.add(camera);

                    if (liveStreamSession != null) {
                        if (AppConfig.liveStreamWifi) {

                            // Update the button icon for wifi cases.
                            if (Preferences.getLiveRtmpEnable().equals("on")) {
                                cameraView.setActive(true);
                            }
                            else {
                                cameraView.setActive(false);
                            }
                        }
                        else {
                            // Outside Wi-Fi streaming, a camera view is marked active only while
                            // the session is STREAMING.
                            switch (liveStreamSession.getState()) {
                                case STREAMING:
                                    cameraView.setActive(true);
                                    break;

                                default:
                                    cameraView.setActive(false);
                                    break;
                            }
                        }
                    }

                    boolean hasFileLock = AppConfig.hasFileLock;

                    if (camera.isVideoMode() || camera.isPhotoMode()) {
                        cameraView.showDefault();

                        //only camera has old mcu need to display
                        String firmwareVersion = camera.connection.firmwareVersion;
                        // In file-lock builds, a camera with old firmware gets the update reminder
                        // and skips the format reminder. It is already in the list and view, so
                        // continue only skips the reminders.
                        if(hasFileLock&& firmwareVersion !=null)
                            if(isOldFirmware(firmwareVersion)){
                                remindFirmwareUpdate();
                                continue;
                            }

                        if (AppConfig.hasFormatRemind && !formatRemindShown) {
                            formatRemindShown = true;
                            remindFormatSd();
                        }
                    }
                }
            }
        }

        // updateUi must run first, because the threads started by applyDefaultMode read the
        // currentMode it sets.
        updateUi();

        applyDefaultMode();

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.hide();
        }
    }

    /**
     * Compares the part after the GX1_V or GX1_PX_V prefix with 1.9.3. For example, "GX1_V1.9.2"
     * gives "1.9.2", which is older, so the result is true. The substring starts at 5 or 8,
     * matching the prefix only when the string begins with it. Parse failures are caught and count
     * as not old.
     */
    private boolean isOldFirmware(String firmwareVersion) {
        Version patch = new Version("1.9.3");
        if(firmwareVersion.contains("GX1_V") || firmwareVersion.contains("GX1_PX_V")){
            try {
                int index = firmwareVersion.contains("GX1_V")?5:8;
                String subVersion = firmwareVersion.substring(index);
                Version versionNum = new Version(subVersion);
                if (versionNum.compareTo(patch) < 0) {
                    return true;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Picks the VR buttons from the camera type. Video mode uses the video fisheye mode and photo
     * mode the photo fisheye mode. A generic fisheye_mode, or the stored display mode, falls back to
     * updateFisheyeButtons.
     */
    private void updateVrButtons(CameraDevice c) {
        // VR builds show these buttons only for remote cameras. All other cases hide all four and
        // skip updateVrIcons.
        if (AppConfig.hasVr == false || c.source != CameraSource.CAMERA_REMOTE) {
            vrModeButton.setVisibility(View.GONE);
            glassButton.setVisibility(View.GONE);
            camDirectButton.setVisibility(View.GONE);
            vrControlButton.setVisibility(View.GONE);
        }
        else {
            HashMap<String, SettingItem> settings = c.connection.settings;

            // displayMode is used only when the camera has none of the three fisheye settings.
            int displayMode = Preferences.getInt("vr_display_mode", 0);
            int fisheyeMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());

            if (settings != null && c != null) {
                boolean isVideoMode = c.isVideoMode();
                boolean isPhotoMode = c.isPhotoMode();


                boolean motionTouchSupport = false;

                // Motion and touch support comes from the remote view. Without a panel it counts
                // as not supported, and the control button hides.
                if(c.getStatusPanel() != null) {
                    motionTouchSupport = ((RemoteCameraView)c.getStatusPanel()).getMotionSupport();
                }

                if(isVideoMode && settings.get("video_fisheye_mode") != null) {

                    if(c.getVideoFisheyeMode().equals("half_dewarp")){

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.VISIBLE);
                        camDirectButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(motionTouchSupport);
                    }
                    else if(c.getVideoFisheyeMode().equals("full_dewarp")){

                        // In full dewarp the stored view decides: glasses only for 360 VR;
                        // direction hidden for normal, 4-in-1 and asteroid; control hidden for
                        // normal and 4-in-1.
                        vrModeButton.setVisibility(View.VISIBLE);

                        if (fisheyeMode == Preferences.ViewMode.MODE_360_VR.ordinal())
                        {
                            glassButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            glassButton.setVisibility(View.GONE);
                        }

                        if (fisheyeMode == Preferences.ViewMode.MODE_NORMAL.ordinal() ||fisheyeMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal() || fisheyeMode == Preferences.ViewMode.MODE_ASTEROID.ordinal() )
                        {
                            camDirectButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            camDirectButton.setVisibility(View.VISIBLE);
                        }

                        if (fisheyeMode == Preferences.ViewMode.MODE_NORMAL.ordinal() ||fisheyeMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal())
                        {
                            vrControlButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            setVrControlVisible(motionTouchSupport);
                        }

                    }else if(c.getVideoFisheyeMode().equals("single_fisheye")){

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);

                    }
                    else if(c.getVideoFisheyeMode().equals("fisheye_ball")){

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(motionTouchSupport);
                    }
                    else
                    {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    }
                }

                else if(isPhotoMode && settings.get("photo_fisheye_mode") != null) {

                    // The photo setting is read the same way as the video one. The branches match
                    // the video ones value for value.
                    String photoFisheyeMode = c.getPhotoFisheyeMode();

                    if(photoFisheyeMode.equals("half_dewarp")){

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.VISIBLE);
                        camDirectButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(motionTouchSupport);
                    }
                    else if(photoFisheyeMode.equals("full_dewarp")){

                        vrModeButton.setVisibility(View.VISIBLE);

                        if (fisheyeMode == Preferences.ViewMode.MODE_360_VR.ordinal())
                        {
                            glassButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            glassButton.setVisibility(View.GONE);
                        }

                        if (fisheyeMode == Preferences.ViewMode.MODE_NORMAL.ordinal() ||fisheyeMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal() || fisheyeMode == Preferences.ViewMode.MODE_ASTEROID.ordinal())
                        {
                            camDirectButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            camDirectButton.setVisibility(View.VISIBLE);
                        }

                        if (fisheyeMode == Preferences.ViewMode.MODE_NORMAL.ordinal() ||fisheyeMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal())
                        {
                            vrControlButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            setVrControlVisible(motionTouchSupport);
                        }

                    }else if(photoFisheyeMode.equals("single_fisheye")){

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);

                    }
                    else if(photoFisheyeMode.equals("fisheye_ball")){

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.VISIBLE);
                        setVrControlVisible(motionTouchSupport);
                    }
                    else
                    {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    }
                }
                else if (settings.get("fisheye_mode") != null) {

                    // A generic fisheye_mode of "normal" hides all four buttons. Any other value
                    // falls back to the stored view mode.
                    if (c.getFisheyeMode().equals("normal")) {
                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    }
                    else {
                        updateFisheyeButtons(motionTouchSupport);
                    }
                }
                else {

                    if (displayMode == Preferences.DisplayMode.MODE_NORMAL.ordinal()) {

                        vrModeButton.setVisibility(View.GONE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        vrControlButton.setVisibility(View.GONE);
                    }
                    else {
                        updateFisheyeButtons(motionTouchSupport);
                    }
                }
            }
            updateVrIcons();
        }
    }

    /**
     * The map view is set invisible rather than gone, so it keeps its place in the layout while
     * hidden.
     */
    private void setMapWidgetsVisible(boolean show) {
        setSpeedDashboardVisible(show);
        locationInfoView.setVisibility(show ? View.VISIBLE : View.GONE);
        mapButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (mapView != null) {
            mapView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The full board is set invisible rather than gone, keeping its size and position for
     * dragging. A stored mode other than the two constants leaves both boards as they were when
     * show is true.
     */
    private void setSpeedDashboardVisible(boolean show) {
        int viewMode = Preferences.getInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());

        if(show) {
            if (viewMode == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal()) {
                speedDashboard.setVisibility(View.VISIBLE);
                simpleSpeedDashboard.setVisibility(View.GONE);
            } else if (viewMode == SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal()) {
                speedDashboard.setVisibility(View.INVISIBLE);
                simpleSpeedDashboard.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            speedDashboard.setVisibility(View.INVISIBLE);
            simpleSpeedDashboard.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the full dashboard draggable by its margins and dims it while held. Dropped on a
     * screen edge, it becomes the small board. Tapping the small board brings the full one back,
     * and each choice is saved under preview_live_board_mode.
     */
    private void setupSpeedDashboard(final SpeedDashboard speedBoard, final SimpleSpeedDashboard simpleSpeedBoard) {
        if(speedBoard != null && simpleSpeedBoard != null) {

            speedBoard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    final int x = (int) event.getRawX();
                    final int y = (int) event.getRawY();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            final ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) speedBoard.getLayoutParams();
                            dragStartX = x - lParams.leftMargin;
                            dragStartY = y - lParams.topMargin;
                            int[] speedBoardLoc = getLocationOnScreen(speedBoard);
                            // The board's screen top minus its top margin is the parent's top on
                            // screen, and it sets how far up the board may go.
                            dragMaxY= speedBoardLoc[1] - lParams.topMargin;

                            speedBoard.setAlpha(0.4f);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            final int[] screenParms = getScreenSize(getActivity().getWindowManager());
                            final int screenWidth = screenParms[0];
                            final int screenHeight = screenParms[1];

                            final ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) speedBoard.getLayoutParams();

                            int testX = x - dragStartX;
                            int testY = y - dragStartY;

                            // x is clamped to 0 through screenWidth minus width. For example, on a
                            // 1080 px wide screen with a 300 px board, testX 900 becomes 780.
                            // lParams.width must be a real pixel size for this to hold.
                            int newX = (testX < 0) ? 0 : (testX > (screenWidth - lParams.width)) ? (screenWidth - lParams.width) : testX;
                            // The top margin is clamped so the board's screen top stays at or
                            // below 0 and its bottom at or above the screen height.
                            int newY = (testY <= -dragMaxY) ? -dragMaxY :(testY > (screenHeight - lParams.height - dragMaxY))? (screenHeight - lParams.height - dragMaxY) : testY;

                            lParams.leftMargin = newX;
                            lParams.topMargin = newY;

                            speedBoard.setLayoutParams(lParams);
                            speedBoard.bringToFront();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {

                            speedBoard.setAlpha(1.0f);

                            dashboardMoved = true;

                            final int[] screenParms = getScreenSize(getActivity().getWindowManager());

                            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) speedBoard.getLayoutParams();
                            // Moves are clamped to the same limits this test checks, so dragging
                            // hard against any side switches to the small board.
                            if (isAtScreenEdge(screenParms, lParams)) {
                                // Dropped at the screen edge: switch to the small dashboard
                                simpleSpeedBoard.setVisibility(View.VISIBLE);
                                speedBoard.setVisibility(View.INVISIBLE);
                                Preferences.putInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
                            }
                            break;
                        }
                        default:
                            speedBoard.setAlpha(1.0f);
                            return false;
                    }
                    return true;
                }
            });

            simpleSpeedBoard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speedBoard != null) {
                        speedBoard.setVisibility(View.VISIBLE);
                    }
                    simpleSpeedBoard.setVisibility(View.INVISIBLE);
                    Preferences.putInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
                }
            });
        }
    }

    /**
     * Within 1 px of the left or right limit, or at or within 1 px of the top or bottom limit,
     * counts as an edge. For example, leftMargin 0 is an edge and leftMargin 1 is not.
     */
    private boolean isAtScreenEdge(int[] screenParms, ViewGroup.MarginLayoutParams lParams) {
        if (lParams.leftMargin < 1 || lParams.leftMargin > screenParms[0] - lParams.width - 1 ||
                lParams.topMargin > screenParms[1] - lParams.height - dragMaxY - 1 || lParams.topMargin <= -dragMaxY+1) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Width and height in pixels of the default display in the current orientation, read again on
     * every move.
     */
    private int[] getScreenSize(WindowManager wm) {
        int[] size = new int[2];

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;

        return size;
    }

    /**
     * Returns [0, 0] when the view is null.
     */
    private int[] getLocationOnScreen(View view) {
        int[] loc = new int[2];

        if (view != null) {
            view.getLocationOnScreen(loc);
        }

        return loc;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On rotation the panel keeps its visibility but returns to its home position. The add
        // button is checked again, because in half map mode it depends on orientation.
        super.onConfigurationChanged(newConfig);

        showControlPanel(controlLayout.getVisibility() == View.VISIBLE ? true : false, true);
        updateShortcuts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileManager = FileManager.getInstance();
        // The scaler works from a 1080x1920 layout size and is applied to the root view and to
        // each camera status view.
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        soundIds = new HashMap<>();
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);

        // Samples load in the background. The ids exist at once, but a play before loading
        // finishes is silent.
        soundIds.put("rec_start", soundPool.load(getActivity(), R.raw.rec_start, 1));
        soundIds.put("rec_stop", soundPool.load(getActivity(), R.raw.rec_stop, 1));
        soundIds.put("shutter", soundPool.load(getActivity(), R.raw.shutter, 1));
    }

    /**
     * Hides the action bar, inflates and scales the layout, finds the views and wires the
     * listeners. It then starts location, the map, the live stream and the optional app update
     * check. updateUi is not called here; onResume reaches it through refreshCameras.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setTitleAndMsg(null, null);
        getActionBar().setLeftIcon(-1, null);
        getActionBar().hideAll();
        // nothing is left on the bar: the live view takes the whole screen, as after the splash
        getActionBar().hide();

        // With a null parent, the layout params of the inflated root are not applied from XML.
        View view = inflater.inflate(R.layout.fragment_live, null);

        screenScaler.scaleView(view);

        groupLayout = (LiveGroupLayout) view.findViewById(R.id.group_layout);
        quickSettingLayout = (QuickSettingLayout) view.findViewById(R.id.quick_setting);
        onlineLayout = (RelativeLayout) view.findViewById(R.id.rl_online);
        offlineLayout = (RelativeLayout) view.findViewById(R.id.rl_offline);
        controlLayout = (RelativeLayout) view.findViewById(R.id.rl_ctrl);
        controlBgLayout = (RelativeLayout) view.findViewById(R.id.rl_ctrl_bg);
        reconnectLayout = (LinearLayout) view.findViewById(R.id.ll_reconnect);
        shortcutLayout = (LinearLayout) view.findViewById(R.id.ll_shortcut);
        hideLayout = (LinearLayout) view.findViewById(R.id.ll_hide);
        statusLayout = (LinearLayout) view.findViewById(R.id.ll_status);

        if (AppConfig.wifiModelA || AppConfig.wifiModelB) {
            wifiButton = (ImageView) view.findViewById(R.id.img_wifi);
        }

        teachButton = (ImageView) view.findViewById(R.id.img_teach);
        websiteButton = (ImageView) view.findViewById(R.id.img_website);
        liveStreamOffButton = (ImageView) view.findViewById(R.id.img_live_stream_off_line);
        liveStreamOffText = (TextView) view.findViewById(R.id.txt_live_stream_off_line);
        actionButton = (ImageView) view.findViewById(R.id.img_action);
        folderButton = (ImageView) view.findViewById(R.id.img_folder);
        modeButton = (ImageView) view.findViewById(R.id.img_mode);
        addButton = (ImageView) view.findViewById(R.id.img_add);
        mapButton = (ImageView) view.findViewById(R.id.img_map);
        liveStreamOnButton = (ImageView) view.findViewById(R.id.img_live_stream_on_line);
        snapshotButton = (ImageView) view.findViewById(R.id.img_snapshot);
        backlightButton = (ImageView) view.findViewById(R.id.img_backlight);
        phoneRotateButton = (ImageView) view.findViewById(R.id.img_phone_rotate);
        cameraRotateButton = (ImageView) view.findViewById(R.id.img_camera_rotate);
        micButton = (ImageView) view.findViewById(R.id.img_mic);
        hdrButton = (ImageView) view.findViewById(R.id.img_hdr);
        sosButton = (ImageView) view.findViewById(R.id.img_sos);
        videoCycleButton = (ImageView) view.findViewById(R.id.img_video_cycle);
        sensorSensitivityButton = (ImageView) view.findViewById(R.id.img_sensor_sensitivity);
        lockIcon = (ImageView) view.findViewById(R.id.img_lock);
        thumbView = (ImageView) view.findViewById(R.id.img_thumb);
        vrModeButton = (ImageView) view.findViewById(R.id.img_vr_mode);
        camDirectButton = (ImageView) view.findViewById((R.id.img_cam_direct));
        glassButton = (ImageView) view.findViewById((R.id.img_glass));
        vrControlButton = (ImageView) view.findViewById(R.id.img_vr_control);

        resolutionText = (TextView) view.findViewById(R.id.txt_resolution);
        recordingStatusView = (RecordingStatusView) view.findViewById(R.id.ui_record_status);
        liveStreamStatusView = (LiveStreamStatusView) view.findViewById(R.id.ui_live_stream_status);
        sdcardIcon = (ImageView) view.findViewById(R.id.img_sdcard);
        gpsIcon = (ImageView) view.findViewById(R.id.img_gps);
        batteryIcon = (ImageView) view.findViewById(R.id.img_battery);
        remainingModeIcon = (ImageView) view.findViewById(R.id.img_remaingMode);
        remainingCountText = (TextView) view.findViewById(R.id.txt_remainingcount);
        burstIcon = (ImageView) view.findViewById(R.id.img_burst);
        burstText = (TextView) view.findViewById(R.id.txt_burst);
        locationInfoView = (LocationInfoView) view.findViewById(R.id.loc_info);
        backlightBgView = (ImageView) view.findViewById(R.id.img_back_light_bg);

        speedDashboard = (SpeedDashboard) view.findViewById(R.id.speed_dashboard);
        simpleSpeedDashboard = (SimpleSpeedDashboard) view.findViewById(R.id.small_speed_dashboard);

        captureAnimation = (FNCaptureAni) view.findViewById(R.id.ani_take_photo);

        if (AppConfig.hasMap) {
            groupLayout.setOnMapModeClickListener(this);
        }

        // The drag listener also sits on the buttons inside the panel, so a drag can begin
        // anywhere on it.
        controlLayout.setOnTouchListener(dragListener);
        hideLayout.setOnTouchListener(dragListener);
        actionButton.setOnTouchListener(dragListener);
        folderButton.setOnTouchListener(dragListener);
        modeButton.setOnTouchListener(dragListener);

        reconnectLayout.setOnClickListener(clickListener);
        hideLayout.setOnClickListener(clickListener);

        if (AppConfig.wifiModelA || AppConfig.wifiModelB) {
            wifiButton.setOnClickListener(clickListener);
        }

        teachButton.setOnClickListener(clickListener);
        websiteButton.setOnClickListener(clickListener);
        liveStreamOffButton.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);
        folderButton.setOnClickListener(clickListener);
        modeButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        mapButton.setOnClickListener(clickListener);
        thumbView.setOnClickListener(clickListener);
        liveStreamOnButton.setOnClickListener(clickListener);
        snapshotButton.setOnClickListener(clickListener);
        backlightButton.setOnClickListener(clickListener);
        micButton.setOnClickListener(clickListener);
        hdrButton.setOnClickListener(clickListener);
        sosButton.setOnClickListener(clickListener);
        videoCycleButton.setOnClickListener(clickListener);
        sensorSensitivityButton.setOnClickListener(clickListener);
        phoneRotateButton.setOnClickListener(clickListener);
        cameraRotateButton.setOnClickListener(clickListener);

        // On Wi-Fi model B the resolution text is not clickable.
        if (!AppConfig.wifiModelB) {
            resolutionText.setOnClickListener(clickListener);
        }

        vrModeButton.setOnClickListener(clickListener);
        camDirectButton.setOnClickListener(clickListener);
        glassButton.setOnClickListener(clickListener);
        vrControlButton.setOnClickListener(clickListener);
        backlightBgView.setOnClickListener(clickListener);

        mapSettings = MapSettings.getInstance(getActivity().getApplication());
        speedUnit = mapSettings.get(MapSettings.SettingKey.SPEED_UNIT, Integer.valueOf(0)).intValue();
        // The small dashboard starts at zero speed until the first position arrives.
        simpleSpeedDashboard.setSpeed(0.0f, speedUnit);

        initLocation();
        initMap();

        if (AppConfig.hasLiveStream || AppConfig.liveStreamWifi) {
            initLiveStream();
        }

        // Token request, then OtaManager.checkSoftware, then otaCallback.onRequestResult, which
        // may offer the download.
        if (AppConfig.hasOtaCheck) {
            final AuthManager checker = new AuthManager(getActivity());

            checker.requestDeviceToken(getActivity(), otaListener);
        }
        if (AppConfig.wifiModelA || AppConfig.wifiModelB) {
            wifiButton.setVisibility(View.VISIBLE);
        }

        if (AppConfig.hasFileLock) {
            sensorSensitivityButton.setImageResource(R.drawable.live_lock_on);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes every view from groupLayout and detaches the location listener, so positions no
        // longer reach the destroyed views.
        groupLayout.removeAllViews();

        if (mapClient != null) {
            mapClient.setListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaves the screen at system brightness. Each camera view is detached and its status
        // hidden on its own thread, and photoMode builds also release the cameras; onResume
        // rebuilds all of this.
        restoreBrightness();

        for (final StatusContainerView view : groupLayout.getCameraViewList()) {
            groupLayout.removeCameraView(view);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    view.hideStatus();
                }
            }).start();
        }

        if (AppConfig.photoMode) {
            for (CameraDevice cameraDevice : cameraList) {
                cameraDevice.release();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked before refreshCameras, so a connection attempt starts before the camera list is
        // rebuilt.
        if (needsReconnect) {
            needsReconnect = false;

            if (!AppConfig.wifiModelA && !AppConfig.wifiModelB) {
                ConnectionDialog.autoConnect(getActivity());
            } else {
                if (MacProvider.getInstance(getActivity()).isWifiConnected()) {
                    ConnectionDialog.autoConnect(getActivity());
                } else if (MacProvider.getInstance(getActivity()).isWifiEnabled()) {
                    ConnectionDialog.connectToSsid(getActivity(), null);
                } else {
                    ConnectionDialog.showNotSupported(getActivity());
                }
            }
        }

        refreshCameras();
    }

    //OTA
    final Callbacks.TokenCallback otaListener = new Callbacks.TokenCallback() {
        // The software check starts once the token arrives, whatever otaEnabled says, and its
        // results come to otaCallback.
        @Override
        public void onTokenReceived(final boolean otaEnabled, final AuthManager.TokenInfo state) {
            OtaManager manager = new OtaManager(getActivity(), otaCallback);

            manager.checkSoftware();
        }
    };

    final Callbacks.ClientCallback otaCallback = new Callbacks.ClientCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(long l) {

        }

        @Override
        public void onDeviceResult(final boolean dialog, final FirmwareInfo info) {
            Logger.debug("LiveFragment", "onNewFwInfo: name = " + info.name + ", url = " + info.downloadUrl);
        }

        // The only callback here that acts. It offers the download when UpdateChecker reports the
        // version as newer than the installed app.
        @Override
        public void onRequestResult(final boolean dialog, final SoftwareInfo info) {
            if (info != null) {
                boolean needsUpdate = UpdateChecker.isUpdateAvailable(getActivity(), info.version);

                Logger.debug("LiveFragment", "onNewSwInfo: name = " + info.filename + ", url = " + info.downloadUrl);

                if (needsUpdate) {
                    // Replaces the ${APP_NAME}, ${VERSION} and ${DATE} placeholders in the
                    // template with the app name and the release's version and creation date.
                    final String message = getString(R.string.fn_msg_app_ota_update_dowload).replace("${APP_NAME}", getString(R.string.app_name)).replace("${VERSION}", info.version).replace("${DATE}", info.createdAt);

                    MyApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showMessageWithTwoButtons(getActivity(), getString(R.string.fn_titile_app_ota_update_dowload), message, Gravity.CENTER,
                                    getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                        @Override
                                        public void onButtonClicked(DialogBuilder dialog, int button) {
                                            if (info.downloadUrl != null) {
                                                UrlLauncher.open(getContext(), info.downloadUrl);
                                            }
                                        }
                                    }, getString(R.string.fn_btn_cancel), null);
                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onFinished() {
        }
    };

    private LiveStream2.EventCallback liveStreamListener = new LiveStream2.EventCallback() {
        // With exactly one camera, its recording flag follows the stream: the Wi-Fi rtmp flag in
        // Preferences for Wi-Fi streaming, or the STREAMING state otherwise. With several cameras
        // nothing changes.
        @Override
        public void onStateChanged(LiveStream2 session) {
            boolean singleItem = false;

            singleItem = cameraList.size() == 1;

            if (singleItem) {
                CameraDevice camera = cameraList.get(0);

                if (camera != null) {
                    if (AppConfig.liveStreamWifi) {
                        // Update the button icon for wifi cases.
                        if (Preferences.getLiveRtmpEnable().equals("on")) {
                            camera.setRecording(true);
                        }
                        else {
                            camera.setRecording(false);
                        }
                    }
                    else {
                        switch (session.getState()) {
                            case STREAMING:
                                camera.setRecording(true);
                                break;

                            default:
                                camera.setRecording(false);
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceUnavailable(LiveStream2 session, String message) {

        }

        @Override
        public void onDeleted(LiveStream2 session, String warning) {

        }

        @Override
        public void onError(LiveStream2 session, String reason) {

        }
    };

    /**
     * Receives the outcome of stopLiveBroadcast. Success and deletion both switch rtmp_enable off
     * on every camera, clear the saved stream values, drop the stream from LiveManager, clear
     * liveStreamStopping and tell the user.
     */
    private LiveStream2.CreateCallback liveStreamOpListener = new LiveStream2.CreateCallback() {
        @Override
        public void onStart(LiveStream2 stream) {
            ProgressDialog2.show(getActivity(), getString(R.string.fn_live_stream_dialog_title), getString(R.string.fn_live_stream_dialog_message_process));
        }

        @Override
        public void onError(LiveStream2 stream, String reason) {
            // Cleared before the dialog so the user can try to stop again after an error.
            liveStreamStopping = false;

            ProgressDialog2.dismiss();

            DialogBuilder builder = new DialogBuilder(getActivity());

            builder.setTitleText(getString(R.string.fn_live_stream_dialog_title));
            builder.setMessageLeft(reason);
            builder.setCancelableState(false);
            builder.setPositiveAction(getString(R.string.fn_live_stream_dialog_ok), null, true);
            builder.show();
        }

        @Override
        public void onCancelled(LiveStream2 stream) {

        }

        @Override
        public void onServiceUnavailable(LiveStream2 stream, String reason) {

        }

        @Override
        public void onSuccess(final LiveStream2 stream) {
            // The camera commands run on a worker thread. The preference, LiveManager and dialog
            // work returns to the main thread after all of them finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (CameraDevice c : cameraList) {
                        if (c != null && c.connection.settings.get("rtmp_enable") != null) {
                            if (c.connection.settings.get("rtmp_enable").status.equals("on")){
                                c.setAppSetting(c.connection.settings.get("rtmp_enable"), "off", false, true);
                            }
                        }
                    }

                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Preferences.putString("broadcast_id", null);
                            Preferences.putString("rtmp_link", null);
                            Preferences.putBoolean("live_stream_type_youtube", false);
                            Preferences.putBoolean("live_stream_type_facebook", false);
                            Preferences.putBoolean("live_stream_degrees", false);
                            liveStreamManager.removeStream(stream);
                            liveStreamStopping = false;

                            ProgressDialog2.dismiss();

                            DialogBuilder builder = new DialogBuilder(getActivity());

                            builder.setTitleText(getString(R.string.fn_live_stream_dialog_title));
                            builder.setMessageLeft(getString(R.string.fn_live_stream_dialog_message_stop_broadcast_success));
                            builder.setCancelableState(false);
                            builder.setPositiveAction(getString(R.string.fn_live_stream_dialog_ok), null, true);
                            builder.show();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onDeleted(final LiveStream2 stream, String reason) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (CameraDevice c : cameraList) {
                        if (c != null && c.connection.settings.get("rtmp_enable") != null) {
                            if (c.connection.settings.get("rtmp_enable").status.equals("on")) {
                                c.setAppSetting(c.connection.settings.get("rtmp_enable"), "off", false, true);
                            }
                        }
                    }

                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Preferences.putString("broadcast_id", null);
                            Preferences.putString("rtmp_link", null);
                            Preferences.putBoolean("live_stream_type_youtube", false);
                            Preferences.putBoolean("live_stream_type_facebook", false);
                            Preferences.putBoolean("live_stream_degrees", false);

                            liveStreamManager.removeStream(stream);
                            liveStreamStopping = false;

                            ProgressDialog2.dismiss();

                            DialogBuilder builder = new DialogBuilder(getActivity());

                            builder.setTitleText(getString(R.string.fn_live_stream_dialog_title));
                            builder.setMessageLeft(getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast));
                            builder.setCancelableState(false);
                            builder.setPositiveAction(getString(R.string.fn_live_stream_dialog_ok), null, true);
                            builder.show();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onDifferentUser(LiveStream2 stream, String reason) {

        }

    };

    /**
     * The caller checks that wifi_mode exists. With a saved stream: broadcasting asks to stop,
     * station mode opens the launch screen, and anything else opens the app_live_rtmp setting.
     * Without a stream, station mode still launches and other modes show the unfinished-setup
     * toast.
     */
    private void setupWifiLiveStream(CameraDevice cameraDevice) {
        SettingItem wifi = cameraDevice.connection.settings.get("wifi_mode");
        LiveStream2 stream = LiveManager.getInstance(getContext()).findStream("liveStreamTag");

        if (liveStreamSession != null && stream != null) {
            if (Preferences.getLiveRtmpEnable().equals("on")) {
                confirmStopBroadcast();
            } else if (wifi.status != null && wifi.status.equals("station")) {
                LiveStreamLaunchFragment.show(cameraDevice, false);
            } else {
                new SettingDialog((Activity) getContext(), AppSettings.getInstance().settings.get("app_live_rtmp"), cameraDevice).show();
            }
        } else if (wifi.status != null && wifi.status.equals("station")) {
            LiveStreamLaunchFragment.show(cameraDevice, false);
        } else {
            MyApplication.showToast(getString(R.string.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
        }
    }

    /**
     * When a session exists and the camera's wifi_mode is "station", it copies the session's link
     * into Preferences and sets the Wi-Fi rtmp flag on. refreshCameras calls it before building
     * each view, so the active state sees the flag.
     */
    private void applyStationLiveStream(CameraDevice cameraDevice) {
        if (liveStreamSession != null && cameraDevice != null) {

            SettingItem wifi = cameraDevice.connection.settings.get("wifi_mode");

            if (wifi != null) {
                if (wifi.status != null) {
                    if (wifi.status.equals("station")) {
                        Preferences.setLiveRtmpLink(liveStreamSession.getLiveInfo().getRtmpLink());
                        Preferences.setLiveRtmpEnable("on");
                    }
                }
            }
        }
    }
}
