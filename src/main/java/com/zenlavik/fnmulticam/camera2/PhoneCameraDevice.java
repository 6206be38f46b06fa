/*
 * Adapts the phone's own camera to the CameraDevice interface, so the app can drive it through the
 * same calls as other devices. Recording and capture go through the CameraView built by
 * createStatusView, and until that runs the recorder-based commands fail. Several inherited
 * command slots are reused: stop starts recording, pause stops it, resume takes a picture and
 * setMuted takes a snapshot. Each file those produce gets a thumbnail and is dispatched to the
 * fragments on a background thread. The only changeable setting is camera_type, kept in
 * Preferences as "1" or "0". disconnect requests the camera and microphone permissions that
 * isConnected checks.
 */
package com.zenlavik.fnmulticam.camera2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraInfo;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.ArrayList;

public class PhoneCameraDevice extends CameraDevice {

    /**
     * Allowed values of the camera_type setting; setAppSetting accepts only these two numbers.
     */
    public static final String VALUE_ON = String.valueOf(1);
    public static final String VALUE_OFF = String.valueOf(0);

    /**
     * True while a blocking file or recorder call runs; each command resets it as soon as that
     * call returns.
     */
    private boolean busy = false;
    private FileManager fileManager;
    /**
     * The view that records and captures; null until createStatusView runs, which every recorder
     * command checks first.
     */
    private CameraView recorder;
    /**
     * Latest file that got a thumbnail; written from the background dispatch threads and cleared
     * by release.
     */
    private FileInfo lastFile;

    /**
     * Read-only item with options idle and record, republished after each recording start or stop.
     */
    private SettingItem statusSetting;

    /**
     * The given name is stored as name and drives equals and toString; the ip field is fixed.
     */
    public PhoneCameraDevice(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name = null");
        }
        source = CameraSource.CAMERA_PHONE;
        connection = new CameraInfo();
        this.name = name;
        this.ip = "127.0.0.1";
        fileManager = FileManager.getInstance();

        // status setting
        statusSetting = new SettingItem(SettingItem.TargetType.TYPE_CAMERA, "status", "idle", "idle;record;", SettingItem.Permission.PERMISSION_READONLY, false, false);
    }

    @Override
    public boolean hasPhotoMode() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Connected means both CAMERA and RECORD_AUDIO are granted; disconnect requests whichever
        // is missing.
        return PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public boolean isVideoTimelapseOn() {
        return false;
    }

    @Override
    public boolean isRecording() {
        // Recording, mode lock and running timelapse all reduce to whether the recorder exists and
        // reports recording.
        return isTimelapseRunning();
    }

    @Override
    public boolean isTimelapse() {
        return false;
    }

    @Override
    public boolean isPhotoTimelapse() {
        return false;
    }

    @Override
    public boolean isModeLocked() {
        return isTimelapseRunning();
    }

    @Override
    public boolean isTimelapseRunning() {
        return recorder != null && recorder.isRecording();
    }

    @Override
    public boolean isVideoMode() {
        return true;
    }

    @Override
    public boolean hasPhotoTimelapse() {
        return false;
    }

    @Override
    public boolean isPhotoMode() {
        return true;
    }

    @Override
    public boolean isPhotoTimelapseOn() {
        return false;
    }

    @Override
    public boolean hasSelfTimer() {
        return false;
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isPlaybackSupported() {
        return false;
    }

    @Override
    public boolean isPlaybackReady() {
        return false;
    }

    @Override
    public boolean hasCaptureMode() {
        return false;
    }

    @Override
    public boolean isCaptureModeOn() {
        return false;
    }

    @Override
    public boolean isSelfTimerOn() {
        return false;
    }

    @Override
    public boolean isP2pEnabled() {
        return true;
    }

    @Override
    public boolean hasVideoTimelapse() {
        return false;
    }

    @Override
    public boolean canDelete(FileInfo file) {
        return false;
    }

    @Override
    public StatusContainerView createStatusView(Context context, RecordingStatusView statusView, LiveStreamStatusView streamStatusView) {
        // Each call replaces the recorder, so commands act on the view created last.
        recorder = new CameraView(context, this, statusView, streamStatusView);
        return recorder;
    }

    @Override
    public StatusContainerView getStatusPanel() {
        return recorder;
    }

    @Override
    public FileInfo getCurrentFile() {
        return lastFile;
    }

    @Override
    public CommandResult getSettings() {
        // The settings query returns the recorder's record time, and fails when there is no
        // recorder.
        return recorder == null ? new CommandResult(false) : recorder.getRecordTime();
    }

    @Override
    public void addDevice(FileInfo file, boolean download) {

    }

    @Override
    public void release() {
        // Only forgets the last file; the recorder view is kept.
        lastFile = null;
    }

    @Override
    public void setRecording(boolean enabled) {

    }

    @Override
    public String getVideoFisheyeMode() {
        return null;
    }

    @Override
    public String getPhotoFisheyeMode() {
        return null;
    }

    @Override
    public String getFisheyeMode() {
        return null;
    }

    @Override
    public CommandResult setMode(CaptureMode mode, String value, boolean io) {
        return new CommandResult(true);
    }

    @Override
    public CommandResult deleteFile(FileInfo file) {
        busy = true;
        // busy stays true for the whole synchronous delete; the result succeeds only when the
        // returned list is empty.
        ArrayList<FileInfo> list = FileManager.getInstance().deleteWithProgress(null, null, file);
        busy = false;
        return new CommandResult(list.size() == 0);
    }

    @Override
    public void clearFile(FileInfo file) {

    }

    @Override
    public void transferFile(FileInfo file, final boolean download, int size) {

    }

    @Override
    public void copyFile(FileInfo file, boolean download, int size, boolean thumb) {

    }

    @Override
    public CommandResult setAppSetting(SettingItem setting, String value, boolean notice, boolean io) {
        // Only camera_type can be changed; any other setting type falls through to the -1 failure.
        if (setting.type.equals("camera_type")) {
            // Changing the type while recording is refused with code -30.
            if (isTimelapseRunning()) {
                if (io) {
                    ErrorMessages.showErrorToast(-30, 0);
                }
                return new CommandResult(false, -30);
            }
            // A null value skips the change and ends in the -1 failure.
            if (value != null) {
                busy = true;
                // The status view is hidden during the change and restored with showDefault on
                // both the success and failure paths.
                if (recorder != null && recorder.isShown()) {
                    recorder.hideStatus();
                }
                try {
                    int type = Integer.parseInt(value);
                    // Example: "1" or "0" is stored and mirrored into the setting; "2", or "abc"
                    // whose parse error is caught, falls out to showDefault and the -1 failure.
                    if (type == Integer.parseInt(VALUE_ON) || type == Integer.parseInt(VALUE_OFF)) {
                        Preferences.putString("camera_type", value);
                        setting.setStatus(value);
                        if (recorder != null && recorder.isShown()) {
                            recorder.showDefault();
                        }
                        busy = false;
                        if (notice) {
                            ErrorMessages.showErrorToast(1, 0);
                        }
                        return new CommandResult(true);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (recorder != null && recorder.isShown()) {
                    recorder.showDefault();
                }
                busy = false;
            }
        }
        if (io) {
            ErrorMessages.showErrorToast(-1, 0);
        }
        return new CommandResult(false);
    }


    @Override
    public CommandResult applyAppSetting(SettingItem setting) {
        CommandResult result;
        if (setting.type.equals("camera_type")) {
            // Reads the stored value, defaulting to "0" when none was saved.
            String type = Preferences.getString("camera_type", VALUE_OFF);
            setting.setStatus(type);
            result = new CommandResult(true).setParam(type);
        } else if (setting.type.equals("status")) {
            // Reports live state from the recorder rather than statusSetting's last value.
            String status = isTimelapseRunning() ? "record" : "idle";
            setting.setStatus(status);
            result = new CommandResult(true).setParam(status);
        } else {
            result = new CommandResult(false);
        }
        return result;
    }

    // returns the stored camera type, or -1 when it is missing or not a number
    public int getCameraType() {
        try {
            // connection.settings holds camera_type only after listFiles has filled it; otherwise
            // this returns -1.
            if (connection.settings.containsKey("camera_type")) {
                return Integer.parseInt(connection.settings.get("camera_type").status);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public CommandResult authenticate(String user, String pwd) {
        // Always succeeds; the user argument is passed back as the streaming path.
        return new CommandResult(true).setStreamingPath(user);
    }

    @Override
    public CommandResult connect(String ssid, UsbFile executor, boolean io) {
        return new CommandResult(false);
    }

    @Override
    public CommandResult listFiles() {
        // Rebuilds the map so it holds exactly one settable camera_type item, read from
        // Preferences, with options "1;0;".
        connection.settings.clear();
        connection.settings.put("camera_type", new SettingItem(SettingItem.TargetType.TYPE_CAMERA, "camera_type", Preferences.getString("camera_type", VALUE_OFF), VALUE_ON + ";" + VALUE_OFF + ";", SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        return new CommandResult(true);
    }

    @Override
    public CommandResult setFlag(String type, boolean io) {
        busy = true;
        // Lists local files filtered by type; the result reports success and carries the list even
        // when it is empty.
        ArrayList<FileInfo> list = FileManager.getInstance().listFiles2(null, type, null, false, false, false);
        CommandResult results = new CommandResult(true).setFileList(list);
        busy = false;
        if (io) {
            ErrorMessages.showErrorToast(results, 0);
        }
        return results;
    }

    @Override
    public CommandResult startCapture(boolean io) {
        // Runs the inherited refresh and then removeDevice on itself, and reports success whatever
        // they do.
        refreshConnection();
        removeDevice(this, io);
        return new CommandResult(true);
    }

    @Override
    public CommandResult stop(boolean io) {
        CommandResult results;
        if (recorder == null) {
            if (io) {
                ErrorMessages.showErrorToast(-1, 0);
            }
            results = new CommandResult(false);
        } else {
            busy = true;
            // This command starts recording; the status item is then republished from the
            // recorder's actual state.
            results = recorder.startRecording();
            busy = false;
            if (io) {
                ErrorMessages.showErrorToast(results, 0);
            }
            statusSetting.setStatus(isTimelapseRunning() ? "record" : "idle");
            FNFragmentManager.dispatchArray(statusSetting);
        }
        return results;
    }

    @Override
    public CommandResult pause(boolean io) {
        CommandResult results;
        if (recorder == null) {
            if (io) {
                ErrorMessages.showErrorToast(-1, 0);
            }
            results = new CommandResult(false);
        } else {
            busy = true;
            // This command stops recording; the result's param holds the saved file path.
            results = recorder.stopRecording();
            busy = false;
            if (io) {
                ErrorMessages.showErrorToast(results, 0);
            }
            statusSetting.setStatus(isTimelapseRunning() ? "record" : "idle");
            FNFragmentManager.dispatchArray(statusSetting);
            if (results.param != null) {
                final FileInfo file = new FileInfo(new File(results.param));
                // The thumbnail is built off the calling thread. Only a file that got one becomes
                // lastFile and is dispatched as a new item. A remove dispatch follows when
                // removeDispatchEnabled is on and the file is deletable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileManager.generateThumb(file)) {
                            lastFile = file;
                            FNFragmentManager.dispatchItem(file);
                        }
                        if (AppConfig.removeDispatchEnabled && fileManager.isDeletable(file)) {
                            FNFragmentManager.dispatchRemoveItem(file);
                        }
                    }
                }).start();
            }
        }
        return results;
    }

    @Override
    public CommandResult resume(boolean io) {
        CommandResult results;
        if (recorder == null) {
            if (io) {
                ErrorMessages.showErrorToast(-1, 0);
            }
            results = new CommandResult(false);
        } else {
            busy = true;
            // Takes a picture and dispatches its file as pause does; unlike pause, the status item
            // is not republished.
            results = recorder.takePicture();
            busy = false;
            if (io) {
                ErrorMessages.showErrorToast(results, 0);
            }
            // dispatch file
            if (results.param != null) {
                final FileInfo file = new FileInfo(new File(results.param));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileManager.generateThumb(file)) {
                            lastFile = file;
                            FNFragmentManager.dispatchItem(file);
                        }
                        if (AppConfig.removeDispatchEnabled && fileManager.isDeletable(file)) {
                            FNFragmentManager.dispatchRemoveItem(file);
                        }
                    }
                }).start();
            }
        }
        return results;
    }

    @Override
    public CommandResult takePhoto(boolean io) {
        if (io) {
            // Always fails with -1; pictures are taken through resume.
            ErrorMessages.showErrorToast(-1, 0);
        }
        return new CommandResult(false);
    }

    @Override
    public CommandResult setMuted(boolean io) {
        CommandResult results;
        if (recorder == null) {
            if (io) {
                ErrorMessages.showErrorToast(-101, 0);
            }
            results = new CommandResult(false);
        } else {
            busy = true;
            // Takes a snapshot; the toast shows code 6 on success and -101 on failure, the same
            // code used when no recorder exists.
            results = recorder.takeSnapshot();
            busy = false;
            if (io) {
                ErrorMessages.showErrorToast(results.success ? 6 : -101, 0);
            }
            // dispatch file
            if (results.param != null) {
                final FileInfo file = new FileInfo(new File(results.param));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileManager.generateThumb(file)) {
                            lastFile = file;
                            FNFragmentManager.dispatchItem(file);
                        }
                        if (AppConfig.removeDispatchEnabled && fileManager.isDeletable(file)) {
                            FNFragmentManager.dispatchRemoveItem(file);
                        }
                    }
                }).start();
            }
        }
        return results;
    }

    @Override
    public CommandResult disconnect() {
        ArrayList<String> permissions = new ArrayList<>();
        // Collects only the permissions not yet granted, so the request asks just for those.
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CAMERA);
        }
        if (PermissionChecker.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }
        CommandResult result;
        if (permissions.size() != 0) {
            // The request runs asynchronously with request code 0, so this returns failure now; a
            // later isConnected call shows the user's answer.
            ActivityCompat.requestPermissions(MainActivity.instance, permissions.toArray(new String[permissions.size()]), 0);
            result = new CommandResult(false);
        } else {
            result = new CommandResult(true);
        }
        return result;
    }

    @Override
    public void reset() {

    }

    @Override
    public String toString() {
        return "type: " + source + ", name: " + name;
    }

    @Override
    public boolean equals(Object object) {
        // Devices match by the name given to the constructor. hashCode is not
        // overridden.
        return object != null && object instanceof PhoneCameraDevice && ((PhoneCameraDevice) object).name.equals(name);
    }
}
