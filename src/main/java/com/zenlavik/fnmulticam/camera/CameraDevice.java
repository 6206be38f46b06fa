package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.Toast;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.ArrayList;

/**
 * Camera represents a real camera or a Phone (as a camera).
 * Camera defines an abstract class for concrete camera classes.
 * <p>
 * Camera defines available camera commands and capture modes.
 * @see RemoteCameraHandler
 */
abstract public class CameraDevice{
	/** List of connected Cameras (including local camera). */
	private static ArrayList<CameraDevice> connectedDevices = new ArrayList<>();
	
	/**
	 * Ordinal order matters wherever these values are stored or compared by position, so add new
	 * modes before MODE_UNKNOWN.
	 */
	public enum CaptureMode {
		MODE_VIDEO,
		MODE_VIDEO_TIMELAPSE,
		MODE_PHOTO,
		MODE_PHOTO_TIMELAPSE,
		MODE_PHOTO_CAPTURE,
		MODE_PHOTO_SELFTIMER,
		MODE_PLAYBACK,
		MODE_UNKNOWN
	}

	public enum CameraSource {
		CAMERA_PHONE,
		CAMERA_REMOTE,
		CAMERA_OTG
	}

	public CameraSource source;
	public String ip;
	public String name;
	public String url;

	/**
	 * -1 means no selection.
	 */
	public int selectedIndex = -1;
	public CameraInfo connection;

	/** Indicates whether the camera needs to reconnect. */
	public boolean needsRefresh = false;
	public boolean available = false;

	/**
	 * Called to indicate that the local camera status is very likely to be changed. 
	 * It's a good place to (dis)connect camera status for local camera.
	 */
	public static void refreshConnection() {
		// This assumes the scanner always returns a local camera; a null here would throw on the
		// next line.
		final CameraDevice local = CameraScanner.getInstance().getLocalCamera();
		local.needsRefresh = false;
		if (AppConfig.localRefreshEnabled && !AppConfig.localRefreshDisabled && local.isConnected()) {
			// The disconnect-then-list sequence runs on a worker thread, and the local camera is
			// added to the list only if both commands succeed. Two quick calls can both pass the
			// first check, so the add checks the list again while holding the lock.
			if (!CameraDevice.getConnectedDevices().contains(local)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (local.disconnect().success) {
							if(local.listFiles().success) {
								synchronized (CameraDevice.class) {
									if (!CameraDevice.connectedDevices.contains(local)) {
										CameraDevice.connectedDevices.add(local);
									}
								}
							}
						}
					}
				}).start();
			}
		}
	}

	/** add one device **/
	public static void addDevice(CameraDevice device, boolean lastCamera) {
		// Remote cameras are cached before they join the list.
		if (device instanceof RemoteCameraHandler) {
			((RemoteCameraHandler) device).saveCameraToCache();
		}
		synchronized (CameraDevice.class) {
			connectedDevices.add(device);
		}
		// Listeners are notified once, when the last camera of a batch is added, instead of once
		// per device.
		if (lastCamera) {
			FNFragmentManager.dispatchList(getConnectedDevices());
		}
	}

	/** set connectedDevices **/
	public static synchronized void setConnectedDevices(ArrayList<CameraDevice> devices) {
		// The given list is used as-is, not copied, so later changes by the caller show up in the
		// connected devices.
		connectedDevices = devices;
	}

	/** remove one device **/
	public static void removeDevice(CameraDevice device, boolean notify) {
		// Listeners are only notified when something was actually removed.
		boolean result;
		synchronized (CameraDevice.class) {
			result = connectedDevices.remove(device);
		}
		if (result && notify) {
			FNFragmentManager.dispatchList(getConnectedDevices());
		}
	}

	/** Disconnect cameras that are not connected or not in the connected list. */
	public static void refreshAll() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (CameraDevice device : CameraScanner.getInstance().getCameras()) {
					// A camera is disconnected if it reports it is not connected or if it is
					// missing from the connected list, even when it is still connected.
					if (!device.isConnected() || !connectedDevices.contains(device)) {
						device.disconnect();
					}
				}
			}
		}).start();
	}

	/** Get connected cameras including local camera. */
	public static synchronized ArrayList<CameraDevice> getConnectedDevices() {
		// Returns a snapshot copy, so callers can iterate or modify it without touching the shared
		// list.
		return new ArrayList<>(connectedDevices);
	}

	/** Check if the camera is in recording mode. */
	public abstract boolean isRecording();

	/** Check if the camera is in capture mode. */
	public abstract boolean isCapturing();

	/** Check if the camera is in timelapse mode. */
	public abstract boolean isTimelapse();

	/** Check if the camera is capturing a photo timelapse. */
	public abstract boolean isPhotoTimelapse();

	/** Check if the camera supports video mode. */
	public abstract boolean isAvailable();

	/** Check if playback is supported. */
	public abstract boolean isPlaybackSupported();

	/** Check if playback is ready. */
	public abstract boolean isPlaybackReady();

	/** Check if the camera is busy. */
	public abstract boolean isBusy();

	/** Check if the camera has a photo mode. */
	public abstract boolean hasPhotoMode();

	/** Check if the camera has a capture mode setting. */
	public abstract boolean hasCaptureMode();

	/** Check if the camera has a photo self-timer setting. */
	public abstract boolean hasSelfTimer();

	/** Check if the camera is in video mode (or its mode is unknown). */
	public abstract boolean isVideoMode();

	/** Check if the camera's video timelapse is on. */
	public abstract boolean isVideoTimelapseOn();

	/** Check if the camera has a video timelapse setting. */
	public abstract boolean hasVideoTimelapse();

	/** Check if the camera is connected. */
	public abstract boolean isConnected();

	/** Check if the camera is in photo mode (or its mode is unknown). */
	public abstract boolean isPhotoMode();

	/** Return the camera's video fisheye mode. */
	public abstract String getVideoFisheyeMode();

	/** Return the camera's photo fisheye mode. */
	public abstract String getPhotoFisheyeMode();

	/** Return the camera's fisheye mode. */
	public abstract String getFisheyeMode();

	/** Check if the camera's capture mode is on (not normal). */
	public abstract boolean isCaptureModeOn();

	/** Check if the camera's photo self-timer is on. */
	public abstract boolean isSelfTimerOn();

	/** Check if the camera's p2p playback and download are enabled. */
	public abstract boolean isP2pEnabled();

	/** Check if the camera is in timelapse recording mode. */
	public abstract boolean isTimelapseRunning();

	/** Check if the camera's photo timelapse is on. */
	public abstract boolean isPhotoTimelapseOn();

	/** Check if the camera blocks entering another mode. */
	public abstract boolean isModeLocked();

	/** Clear the given file. */
	public abstract void clearFile(FileInfo fi);

	/** Return current file on the camera. */
	public abstract FileInfo getCurrentFile();

	/** Set camera mode. */
	public abstract CommandResult setMode(CaptureMode mode, String param, boolean silent);

	/** Connect to camera. */
	public abstract CommandResult connect(String user, com.github.mjdev.libaums.fs.UsbFile listener, boolean isRstp);

	/** Authenticate with the user key. */
	public abstract CommandResult authenticate(String user, String password);

	/** Disconnect from camera. */
	public abstract CommandResult disconnect();

	/** List the files stored on the camera. */
	public abstract CommandResult listFiles();

	/** Delete the file. */
	public abstract CommandResult deleteFile(FileInfo fileInfo);

	/** Return true if the file can be deleted. */
	public abstract boolean canDelete(FileInfo fileinfo);

	/** Check if the camera has a photo timelapse setting. */
	public abstract boolean hasPhotoTimelapse();

	/** Get current setting items. */
	public abstract CommandResult getSettings();

	/** Apply a legal setting value. */
	public abstract CommandResult applyAppSetting(SettingItem setting);

	/** Set a setting value. */
	public abstract CommandResult setAppSetting(SettingItem setting, String value, boolean tostring, boolean apply);

	/** Start capture. */
	public abstract CommandResult startCapture(boolean silent);

	/** Return true if the given path matches this camera's ssid. **/
	public boolean matchesStreamPath(String streamPath) {
		boolean matched = false;
		// Only remote cameras can match; a null path or null ssid never matches, and the
		// comparison is exact and case sensitive.
		if (streamPath != null && this instanceof RemoteCameraHandler) {
			if (((RemoteCameraHandler) this).ssid != null && ((RemoteCameraHandler) this).ssid.equals(streamPath)) {
				matched = true;
			}
		}
		return matched;
	}

	/** Stop capture. */
	public abstract CommandResult stop(boolean silent);

	/** Pause capture. */
	public abstract CommandResult pause(boolean silent);

	/** Resume capture from pause. */
	public abstract CommandResult resume(boolean silent);

	/** Start mute. */
	public abstract CommandResult setMuted(boolean muted);

	/** Start shutter. */
	public abstract CommandResult takePhoto(boolean silent);

	/** Reconnect to camera. */
	public CommandResult reconnect(boolean isLive, boolean doConnect) {
		CommandResult result;
		// When doConnect is set and the setting dialog flag is clear, the connection-interrupted
		// toast is shown and auto connect is started after capture. Otherwise the flag is reset to
		// false and only capture restarts.
		if (!SettingDialog.enabled && doConnect) {
			MyApplication.showToast(R.string.fn_msg_error_connection_interrupt, Toast.LENGTH_LONG);
			result = startCapture(isLive);
			ConnectionDialog.autoConnect(MainActivity.instance);
		} else {
			SettingDialog.enabled = false;
			result = startCapture(isLive);
		}
		return result;
	}

	/** Set the flag of a file. */
    public abstract CommandResult setFlag(String flag, boolean show);

	/** Cancel the download of a file. */
	public abstract void addDevice(FileInfo fi, boolean canPlay);
	
	/** Copy to local. */
	public abstract void copyFile(FileInfo file, boolean overrideAll, int protocol, boolean remote);

	/** Transfer files. */
	public abstract void transferFile(FileInfo fi, boolean canPlay, int protocol);

	/** Set the camera as the recording device. */
	public abstract void setRecording(boolean isRecording);
	
	/** Reset the camera. */
	public abstract void reset();

	/** Release the device. */
	public abstract void release();

	/** Return true if the camera is not busy; when it is busy, optionally show the busy toast. */
	public boolean checkIdle(boolean showToast) {
		boolean result = false;
		if (isBusy()) {
			if (showToast) {
				ErrorMessages.showErrorToast(-13, 0);
			}
		} else {
			result = true;
		}
		return result;
	}

	/** Return true if current camera can enter mode. */
	public boolean canEnterMode(boolean showToast, CaptureMode mode) {
		boolean result = false;

		if (checkIdle(showToast)) {
			// Playback is refused when it is supported but not ready yet. When playback is
			// unsupported, this check is skipped.
			if (mode == CaptureMode.MODE_PLAYBACK && isPlaybackSupported() && !this.isPlaybackReady()) {
				if (showToast) {
					ErrorMessages.showErrorToast(-106, 0);
				}
			} else if (this.isModeLocked() && (this.source == CameraSource.CAMERA_PHONE || mode != CaptureMode.MODE_PLAYBACK || !this.isP2pEnabled())) {
				if (showToast) {
					ErrorMessages.showErrorToast(-30, 0);
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/** Get current status container view. */
	public abstract StatusContainerView getStatusPanel();

	/** Create the status view of current Camera. */
	public abstract StatusContainerView createStatusView(Context mContext, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView);
}
