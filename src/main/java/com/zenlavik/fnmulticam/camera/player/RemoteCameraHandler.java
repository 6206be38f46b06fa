/*
 * Drives one networked camera through a DeviceManager client, mapping the CameraDevice operations
 * onto client commands and keeping local SettingItem copies of the camera's settings in step with
 * the device. disconnect() opens the session and keeps the reply's setting descriptors.
 * listFiles() turns those descriptors into items and cached references, and startCapture() clears
 * them again and closes the session. Camera notifications arrive in onStatusChanged(), which
 * updates items locally or starts background refreshes. transferFile() and transferFileFlagged()
 * receive file and thumbnail download progress and move finished downloads into place. A
 * main-looper heartbeat timer tears the session down and reopens the connection dialog when the
 * camera stops reporting, and a Preferences entry remembers known cameras by MAC.
 */
package com.zenlavik.fnmulticam.camera.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.zenlavik.common.Logger;
import com.zenlavik.device.DeviceManager;
import com.zenlavik.device.TransferListener;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraInfo;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.DownloadDialog;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.media.decoder.util.ImageDecoder;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's listener in disconnect() and unregistered at the start of
 * startCapture(), so camera notifications and file transfer callbacks reach this object only
 * between those two calls.
 */
public class RemoteCameraHandler extends CameraDevice implements TransferListener
{
	/** Handler message values */
	private static final int MSG_RECONNECT = 0;
	/**
	 * Main-looper handler that carries only MSG_RECONNECT. disconnect() posts it 14 seconds ahead
	 * and notification 50 pushes it back, so it fires only when the camera stays silent that long
	 * while the heartbeat is enabled.
	 */
	private Handler handler;

	/** Dialogs and Controllers */
	private RemoteCameraView recordingController;
	/**
	 * Kept so that notifications 19 and 46 can dismiss the auto-record prompt. It is set back to
	 * null when either button is pressed or the prompt is dismissed that way.
	 */
	private DialogBuilder autoRecordDialog;
	/**
	 * Created when an event file download starts in transferFileFlagged(). transferFile() binds
	 * each progress report to it and drops the reference once the status is no longer DOWNLOADING,
	 * so it follows that one download.
	 */
	private DownloadDialog transferProgressDialog;

	/** Camera Settings */
	private SettingItem modeSetting;
	/**
	 * Camera capture state: "record" drives isRecording() and "capture" drives isCapturing().
	 * Notifications 19 and 20 set it locally without asking the camera.
	 */
	private SettingItem statusSetting;
	/**
	 * A status of "removed" makes the no-space notification show the card-removed toast instead.
	 */
	private SettingItem cardStatusSetting;
	/**
	 * Its presence makes listFiles() start the 30-second battery poll, and notifications 26 and 55
	 * refresh it on demand.
	 */
	private SettingItem batteryLevelSetting;
	/**
	 * Read only while listFiles() builds new items, to derive liveStreaming from its status.
	 */
	private SettingItem rtmpStatusSetting;
	private SettingItem videoTimelapseSetting;
	private SettingItem photoTimelapseSetting;
	private SettingItem captureModeSetting;
	private SettingItem photoBurstSetting;
	private SettingItem photoSelftimerSetting;
	private SettingItem cameraClockSetting;
	/**
	 * Decides in listFiles() whether the clock is synced automatically or manually.
	 */
	private SettingItem timeSyncWaySetting;
	/**
	 * Written with fixed layout values when notifications 57 and 58 arrive.
	 */
	private SettingItem pipStyleSetting;
	/**
	 * Its status is returned by getRtspTransport(), which falls back to "udp" when the camera did
	 * not report it.
	 */
	private SettingItem rtspTransportSetting;

	/**
	 * Fisheye items for video, photo and the general mode, exposed through the three getters. Each
	 * getter gives null when the camera did not report that item.
	 */
	private SettingItem videoFisheyeModeSetting, photoFisheyeModeSetting, fisheyeModeSetting;
	/**
	 * Raw setting descriptors from the last connect reply. listFiles() builds SettingItems from
	 * them whenever connection.settings is empty, so they must be present before that call.
	 */
	private ArrayList<HashMap<String, Object>> settingInfos;

	/** Client for camera commands, file transfer and notifications */
	private DeviceManager client;

	/**
	 * Shared manager used to build thumbnails for snapshots, notify the media scanner and decide
	 * which files may be removed from the lists.
	 */
	private FileManager fileManager;
	/**
	 * Builds thumbnails locally when the camera answers DOWNLOAD_NOT_SUPPORT. It reports back
	 * through the callback set in the constructor.
	 */
	private MediaInfoQueue thumbLoader;
	/**
	 * Most recent snapshot or event file, returned by getCurrentFile() and cleared by release().
	 */
	private FileInfo lastFile;

	// files carrying the camera's secondary postfix, matched to their primary files when listing
	private ArrayList<FileInfo> fileList = new ArrayList<>();

	/**
	 * True only while a blocking client call runs. isBusy() reports it together with the status
	 * view's own busy state.
	 */
	private boolean busy = false;
	/**
	 * Set when listFiles() fails to write the camera clock. pause() retries the write once after a
	 * successful stop and clears the flag.
	 */
	private boolean clockSyncPending = false;
	/**
	 * Derived from rtmp_status in listFiles(). While true, most commands return failure at once
	 * with error toast -104, and setAppSetting() lets only rtmp_enable through.
	 */
	private boolean liveStreaming = false;
	/**
	 * Written only by setStreamPaused() and read by isSelected().
	 */
	private boolean selected = false;
	/**
	 * Starts true and is set to false by listFiles() when either P2P playback or P2P download is
	 * reported as "off".
	 */
	private boolean p2pEnabled = true;

	/**
	 * SSID of the camera, may be null. When SSID and MAC are both null, the ip identifies the device
	 */
	public String ssid;
	/**
	 * Stored in upper case. The cache lookups depend on this.
	 */
	public String mac;

	/**
	 * At most one battery poll thread at a time. The thread sets this back to null when it exits,
	 * so startPolling() can create a new one.
	 */
	private Thread pollThread = null;
	/**
	 * Loop condition of the poll thread. stopPolling() clears it so the thread ends after its
	 * current sleep.
	 */
	private boolean polling = false;

	/**
	 * Creates a handler for a remote camera
	 * 
	 * @param ssid SSID of the camera
	 * @param mac MAC address of the camera
	 * @param ip IP address of the camera
	 */
	public RemoteCameraHandler(String ssid, String mac, String ip)
	{
		// At least one identifier is required. The display name below prefers the SSID, then the
		// IP, then the MAC.
		if (ssid == null && mac == null && ip == null)
		{
			throw new IllegalArgumentException("ssid == null && mac == null && ip == null");
		}

		source = CameraSource.CAMERA_REMOTE;
		connection = new CameraInfo();
		name = (ssid != null ? ssid : (ip != null ? ip : mac));
		this.ssid = ssid;
		// The MAC is uppercased because saveCameraToCache() looks for it as ",MAC," inside
		// uppercased cache entries.
		this.mac = mac != null ? mac.toUpperCase() : mac;
		this.ip = ip;
		fileManager = FileManager.getInstance();
		client = new DeviceManager();
		thumbLoader = new MediaInfoQueue(client);
		// Locally built thumbnails return through the same path as camera thumbnails, with IDR
		// decoding off. A failed build is reported as DOWNLOAD_SOURCE_NOT_FOUND, which
		// transferFileFlagged() uses only to fill in media info.
		thumbLoader.setCallback(new MediaInfoQueue.Callback()
		{
			@Override
			public void onResult(boolean isSuccess, Object server, File output, String source, long size, long offset, HashMap fileInfo)
			{
				transferFileFlagged(server, output, source, size, offset, fileInfo, false, isSuccess ? TransferStatus.DOWNLOADED : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
			}
		});
		// The reconnect runs startCapture() on a worker thread because it performs blocking client
		// calls. It then shows the connection dialog back on the main thread.
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_RECONNECT:
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							startCapture(true);
							MyApplication.runOnMainThread(new Runnable()
							{
								@Override
								public void run()
								{
									ConnectionDialog.connectToDevice(MainActivity.instance, RemoteCameraHandler.this);
								}
							});
						}
					}).start();
					break;
				}
			}
		};
	}

	/**
	 * Rebuilds handlers from the "ssid,mac,name;" entries written by saveCameraToCache(). Entries
	 * that do not split into exactly three fields are skipped, including the single empty string
	 * produced by an empty cache. No IP is restored.
	 */
	public static ArrayList<RemoteCameraHandler> listCachedCameras()
	{
		ArrayList<RemoteCameraHandler> cameras = new ArrayList<>();

		String[] cache = Preferences.getString("cameraInfoCache", "").split(";");
		for (String item : cache)
		{
			String[] split = item.split(",");
			if (split.length == 3)
			{
				RemoteCameraHandler camera;
				// An entry saved without an SSID starts with the literal text null. The handler is
				// then created from the MAC alone and given the stored name. Otherwise the SSID
				// becomes the name and the third field goes unused.
				if (split[0].equals("null"))
				{
					camera = new RemoteCameraHandler(null, split[1], null);
					camera.name = split[2];
				}
				else
				{
					camera = new RemoteCameraHandler(split[0], split[1], null);
				}
				cameras.add(camera);
			}
		}

		return cameras;
	}

	@Override
	public boolean isTimelapse()
	{
		return isVideoTimelapseOn() && isRecording();
	}

	@Override
	public boolean isCapturing()
	{
		return statusSetting != null && statusSetting.status.equals("capture");
	}

	@Override
	public boolean isPhotoTimelapse()
	{
		return isPhotoTimelapseOn() && isCapturing();
	}

	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public boolean isP2pEnabled()
	{
		return p2pEnabled;
	}

	@Override
	public boolean isBusy()
	{
		// Busy while a client command is running here, or while the status view reports itself
		// busy.
		return busy || recordingController != null && recordingController.isBusy();
	}

	@Override
	public String getVideoFisheyeMode()
	{
		return videoFisheyeModeSetting != null ? videoFisheyeModeSetting.status : null;
	}

	@Override
	public String getPhotoFisheyeMode()
	{
		return photoFisheyeModeSetting != null ? photoFisheyeModeSetting.status : null;
	}

	@Override
	public String getFisheyeMode()
	{
		return fisheyeModeSetting != null ? fisheyeModeSetting.status : null;
	}

	/**
	 * Sends a session ping first when the heartbeat is enabled, then returns the client's
	 * connection info reply.
	 */
	public HashMap pollStatus()
	{
		if (AppConfig.heartbeatEnabled)
		{
			client.getSessionInfo();
		}

		return client.getConnectionInfo();
	}

	/**
	 * Rewrites the camera cache so it holds one entry for this MAC. Returns false and writes
	 * nothing when the MAC is unknown. Example: the cache holds "Cam1,AA:BB,Cam1;". A handler with
	 * SSID Cam2 and MAC AA:BB drops that entry and appends "Cam2,AA:BB,Cam2;". A handler with no
	 * SSID keeps the old entry and appends nothing.
	 */
	public boolean saveCameraToCache()
	{
		boolean saved = false;
		if (mac != null)
		{
			String[] cache = Preferences.getString("cameraInfoCache", "").split(";");
			String newValue = "";
			boolean shouldAdd = true;
			// A null SSID becomes the text null through string concatenation, which is the marker
			// listCachedCameras() checks for.
			String toSave = ssid + "," + mac + "," + name;
			for (String item : cache)
			{
				if (item.equals("")) continue;
				// The commas on both sides of the MAC stop it from matching inside the SSID or
				// name fields. The uppercased item is compared against the uppercased MAC.
				if (item.toUpperCase().contains("," + mac + ","))
				{
					// an entry saved with an SSID is kept when this camera has none
					if (ssid == null && !item.startsWith("null,"))
					{
						shouldAdd = false;
						newValue += item + ";";
					}
				}
				else
				{
					newValue += item + ";";
				}
			}
			if (shouldAdd)
			{
				newValue += toSave + ";";
			}
			Preferences.putString("cameraInfoCache", newValue);
			saved = true;
		}
		return saved;
	}

	/**
	 * Removes every cache entry whose text contains the MAC anywhere, plus the P2P ids stored
	 * under that MAC prefix. Returns false without touching preferences when the MAC is unknown.
	 */
	public boolean removeCachedCamera()
	{
		boolean removed = false;
		if (mac != null)
		{
			String[] cache = Preferences.getString("cameraInfoCache", "").split(";");
			String newValue = "";
			for (String item : cache)
			{
				if (item.equals("") || item.contains(mac))
				{
					continue;
				}
				newValue += item + ";";
			}
			Preferences.putString("cameraInfoCache", newValue);
			Preferences.removeP2pUidsWithPrefix(mac);
			removed = true;
		}
		return removed;
	}

	public void stopPolling()
	{
		if (pollThread != null)
		{
			// The flag is cleared before the interrupt. The interrupted thread wakes from its
			// sleep, finds polling false and leaves its loop.
			polling = false;
			pollThread.interrupt();
		}
	}

	public String getRtspTransport()
	{
		return rtspTransportSetting != null ? rtspTransportSetting.status : "udp";
	}

	/**
	 * Switches the camera between video, photo and their timelapse or self-timer variants, turning
	 * off the features that conflict with the chosen one. When no mode item exists, nothing is
	 * sent and success is returned.
	 */
	@Override
	public CommandResult setMode(CaptureMode mode, String value, boolean showError)
	{
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		if (modeSetting != null)
		{
			CommandResult result;
			if (mode == CaptureMode.MODE_VIDEO)
			{
				// null means the camera is already in video mode, and the check at the end treats
				// that as success.
				result = !modeSetting.status.equals("video") ? setAppSetting(modeSetting, "video", false, showError) : null;
				// The timelapse switch-off shows its own messages and its result is not checked.
				turnOffVideoTimelapse(showError);
			}
			else if (mode == CaptureMode.MODE_VIDEO_TIMELAPSE && value != null)
			{
				// Reached only with a non-null value. A null value falls to the final branch,
				// where nothing is sent.
				SettingItem timelapseItem = connection.settings.get("video_timelapse");
				if (!modeSetting.status.equals("video"))
				{
					// The result of this mode switch is dropped, so only the timelapse write
					// decides success.
					setAppSetting(modeSetting, "video", false, showError);
				}
				result = setAppSetting(timelapseItem, value, false, showError);
			}
			else if (mode == CaptureMode.MODE_PHOTO)
			{
				result = !modeSetting.status.equals("photo") ? setAppSetting(modeSetting, "photo", false, showError) : null;
				turnOffSelftimer(showError);
				turnOffPhotoTimelapse(showError);
			}
			else if (mode == CaptureMode.MODE_PHOTO_SELFTIMER)
			{
				SettingItem selftimerItem = connection.settings.get("photo_selftimer");
				if (!modeSetting.status.equals("photo"))
				{
					setAppSetting(modeSetting, "photo", false, showError);
				}
				result = setAppSetting(selftimerItem, value, false, showError);
				turnOffPhotoTimelapse(showError);
			}
			else if (mode == CaptureMode.MODE_PHOTO_TIMELAPSE)
			{
				SettingItem timelapseItem = connection.settings.get("photo_timelapse");
				if (!modeSetting.status.equals("photo"))
				{
					setAppSetting(modeSetting, "photo", false, showError);
				}
				result = setAppSetting(timelapseItem, value, false, showError);
				turnOffSelftimer(showError);
			}
			else
			{
				result = null;
			}
			// Only the main result is checked. Failures of the turn-off helpers were already
			// reported by those helpers when showError is set.
			if (result != null && !result.success)
			{
				if (showError)
				{
					ErrorMessages.showErrorToast(result, 0);
				}
				return new CommandResult(false, result.errorCode);
			}
		}
		return new CommandResult(true);
	}

	@Override
	public CommandResult deleteFile(FileInfo file)
	{
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		busy = true;
		HashMap info = client.deleteFile(file.path);
		busy = false;
		// For a lost connection the raw reply is returned, carrying its error code. Otherwise
		// success means errorCode 0.
		return handleDisconnect(info) ? new CommandResult(info) : new CommandResult(info.get("errorCode").equals(Integer.valueOf(0)));
	}

	/**
	 * Reads the setting's current value from the camera into item.status. A reply with errorCode 0
	 * but no param is still returned as the raw reply.
	 */
	@Override
	public CommandResult applyAppSetting(SettingItem item)
	{
		busy = true;
		HashMap info = client.getSetting(item.type);
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}

		if (info.get("errorCode").equals(0))
		{
			String param = (String) info.get("param");
			if (param != null)
			{
				item.setStatus(param);
				return new CommandResult(true).setParam(param);
			}
		}

		return new CommandResult(info);
	}

	/**
	 * Writes one setting to the camera, updates the local item and re-reads the settings that
	 * depend on it. Every reply passes through handleDisconnect() first, so a lost connection
	 * returns before any local state changes.
	 */
	@Override
	public CommandResult setAppSetting(SettingItem item, String value, boolean showSuccess, boolean showError)
	{
		// rtmp_enable stays writable during a live stream, so the stream itself can still be
		// switched.
		if (liveStreaming && !item.type.equals("rtmp_enable"))
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		if (AppConfig.fisheyeCamera && value != null)
		{
			// the ball view is a local display mode, the camera itself stays in single fisheye
			if (value.equals("fisheye_ball"))
			{
				Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_BALL.ordinal());
				value = "single_fisheye";
			}
			else if (value.equals("single_fisheye"))
			{
				Preferences.putInt("vr_display_mode", Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal());
				value = "single_fisheye";
			}
			// When the camera already shows one of the single fisheye values, only the local item
			// changes and no command is sent.
			if (value.equals("single_fisheye") && (item.status.equals("fisheye_ball") || item.status.equals("single_fisheye")))
			{
				item.setStatus(value);
				ErrorMessages.showErrorToast(1, 0);
				return new CommandResult(true);
			}
		}

		busy = true;
		HashMap info = client.setSetting(item.type, value);
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		// A status view that is shown but not connected is put back to its default state after
		// each command.
		if (recordingController != null && recordingController.isShown() && !recordingController.isConnected())
		{
			recordingController.showDefault();
		}
		if (!info.get("errorCode").equals(0))
		{
			if (showError)
			{
				ErrorMessages.showErrorToast(info, 0);
			}
			return new CommandResult(info);
		}

		String param = (String) info.get("param");
		// The success toast is chosen from the camera's reply param: restart of the camera,
		// restart of its Wi-Fi, reconnect needed, or a plain success.
		if (showSuccess)
		{
			if (param != null && param.equals("reset_after_camera_restart"))
			{
				ErrorMessages.showErrorToast(2, 0);
			}
			else if (param != null && param.equals("reset_after_camera_wifi_restart"))
			{
				ErrorMessages.showErrorToast(3, 0);
			}
			else if (param != null && param.equals("reset_after_disconnect"))
			{
				ErrorMessages.showErrorToast(4, 0);
			}
			else
			{
				ErrorMessages.showErrorToast(1, 0);
			}
		}
		// With the reply param "reset_immediate" the item keeps its old status. Any other reply
		// stores the written value.
		if (param == null || !param.equals("reset_immediate"))
		{
			item.setStatus(value);
		}

		// refresh the settings that depend on the one just changed
		if (item.type.equals("mode"))
		{
			// Leaving for any mode except playback re-reads the capture status and the free-space
			// items.
			if (value != null && !value.equals("playback"))
			{
				if (statusSetting != null)
				{
					applyAppSetting(statusSetting);
					if (recordingController != null && recordingController.isShown())
					{
						recordingController.refresh();
					}
				}
				refreshFreeSpace();
			}
		}
		else if (item.type.equals("video_fisheye_mode"))
		{
			// A fisheye mode change affects the available resolutions, so both the value and the
			// options list are read again.
			SettingItem resolutionItem = connection.settings.get("video_resolution");
			if (resolutionItem != null)
			{
				applyAppSetting(resolutionItem);
				readAppSetting(resolutionItem);
			}
		}
		else if (item.type.equals("photo_fisheye_mode"))
		{
			SettingItem resolutionItem = connection.settings.get("photo_resolution");
			if (resolutionItem != null)
			{
				applyAppSetting(resolutionItem);
				readAppSetting(resolutionItem);
			}
		}
		else if (item.type.equals("photo_resolution"))
		{
			SettingItem photoFreeItem = connection.settings.get("photo_free");
			if (photoFreeItem != null)
			{
				applyAppSetting(photoFreeItem);
			}
		}
		else if (item.type.equals("video_resolution"))
		{
			SettingItem videoFreeItem = connection.settings.get("video_free");
			if (videoFreeItem != null)
			{
				applyAppSetting(videoFreeItem);
			}
		}
		else if (item.type.equals("photo_burst"))
		{
			// Burst and self-timer re-read each other, since changing one can change the other.
			SettingItem selftimerItem = connection.settings.get("photo_selftimer");
			if (selftimerItem != null)
			{
				applyAppSetting(selftimerItem);
			}
		}
		else if (item.type.equals("photo_selftimer"))
		{
			SettingItem burstItem = connection.settings.get("photo_burst");
			if (burstItem != null)
			{
				applyAppSetting(burstItem);
			}
		}
		else if (item.type.equals("sensor_sensitivity"))
		{
			// The three sensor axes are re-read only when sensitivity is turned on. The parking
			// item is re-read in every case.
			if (value != null && value.equals("on"))
			{
				SettingItem gsensorX = connection.settings.get("gsensor_x");
				if (gsensorX != null)
				{
					applyAppSetting(gsensorX);
				}
				SettingItem gsensorY = connection.settings.get("gsensor_y");
				if (gsensorY != null)
				{
					applyAppSetting(gsensorY);
				}
				SettingItem gsensorZ = connection.settings.get("gsensor_z");
				if (gsensorZ != null)
				{
					applyAppSetting(gsensorZ);
				}
			}
			SettingItem parkingItem = connection.settings.get("parking_monitor_emr");
			if (parkingItem != null)
			{
				applyAppSetting(parkingItem);
			}
		}
		else if (item.type.equals("parking_monitor_emr"))
		{
			SettingItem sensitivityItem = connection.settings.get("sensor_sensitivity");
			if (sensitivityItem != null)
			{
				applyAppSetting(sensitivityItem);
			}
		}
		return new CommandResult(true).setParam(param);
	}

	@Override
	public CommandResult connect(String url, UsbFile listener, boolean showError)
	{
		// This camera source has no URL or USB connection path, so this always reports failure.
		return new CommandResult(false);
	}

	@Override
	public CommandResult authenticate(String command, String param)
	{
		// Sends the command and param as a connection info request. On errorCode 0 with a param,
		// that param is returned as the streaming path.
		HashMap info = client.getConnectionInfo(command, param);
		if (info.get("errorCode").equals(0))
		{
			Object value = info.get("param");
			if (value != null)
			{
				return new CommandResult(true).setStreamingPath(value.toString());
			}
		}
		return new CommandResult(info);
	}

	/**
	 * Lists the camera's files and turns the reply into FileInfo objects, pairing each primary
	 * file with its secondary copy.
	 */
	@Override
	public CommandResult setFlag(String path, boolean showError)
	{
		CommandResult result;
		// Cameras that offer a playback mode must be in it before listing. A failed switch is
		// returned as is.
		if (!isPlaybackReady())
		{
			result = setAppSetting(modeSetting, "playback", false, showError);
			if (!result.success)
			{
				return result;
			}
		}

		busy = true;
		HashMap info = client.listFiles(path);
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		// The reply goes to ErrorMessages whenever showError is set, before its error code is
		// checked.
		if (showError)
		{
			ErrorMessages.showErrorToast(info, 0);
		}
		if (info.get("errorCode").equals(0))
		{
			ArrayList list = (ArrayList) info.get("param");
			if (list != null)
			{
				fileList.clear();
				ArrayList<FileInfo> files = new ArrayList<>();
				for (HashMap item : (ArrayList<HashMap>) list)
				{
					Object permission = item.get("permission");
					Object filePath = item.get("path");
					Object date = item.get("date");
					Object sizeValue = item.get("size");
					// -1 marks a missing or unparsable size. Such entries are logged and left out.
					long size = -1L;
					if (sizeValue != null)
					{
						try
						{
							size = Long.parseLong(sizeValue.toString());
						}
						catch (NumberFormatException e)
						{
						}
					}
					if (filePath != null && date != null && size > -1L)
					{
						FileInfo file = new FileInfo(filePath.toString(), date.toString(), size, permission != null && permission.equals("readonly"));
						boolean hasMediaInfo = false;
						Object resolution = item.get("resolution");
						if (resolution != null)
						{
							file.resolution = resolution.toString();
							hasMediaInfo = true;
						}
						Object framerate = item.get("framerate");
						if (framerate != null)
						{
							// The frame rate is parsed as a float and truncated into height, so
							// "29.97" becomes 29.
							file.height = (int) Float.parseFloat(framerate.toString());
							hasMediaInfo = true;
						}
						Object duration = item.get("duration");
						if (duration != null)
						{
							file.duration = Integer.parseInt(duration.toString());
							hasMediaInfo = true;
						}
						// An info file is written only for files that report media fields and have
						// no cached info yet.
						if (hasMediaInfo && !file.cacheExists)
						{
							file.createInfoFile();
						}
						// The name and secPostfix are both lowercased, so the match ignores case.
						if (file.name.toLowerCase().contains((connection.secPostfix + ".").toLowerCase()))
						{
							fileList.add(file);
						}
						else
						{
							files.add(file);
						}
						// Runs after each file is added, over the whole list so far. Example:
						// "/SD/A001R.MP4" is uppercased and "R." is replaced, giving
						// "/SD/A001.MP4". If a file with that path is listed, the two are linked
						// as previous and next. String.replace changes every "R." in the path.
						if (AppConfig.dualChannel)
						{
							// link each "R." file with the file of the same name without the R
							for (FileInfo rearFile : files)
							{
								String rearPath = rearFile.path.toUpperCase();
								if (rearPath.contains("R."))
								{
									String frontPath = rearPath.replace("R.", ".");
									for (FileInfo frontFile : files)
									{
										if (frontFile.path.toUpperCase().equals(frontPath))
										{
											rearFile.previous = frontFile;
											frontFile.next = rearFile;
											break;
										}
									}
								}
							}
						}
						continue;
					}
					Logger.log("RemoteCameraHandler", "fileObject error: " + item);
				}
				// Each primary file takes the first secondary whose name equals its own name with
				// the postfix put before every dot. With postfix _S, "A001.MP4" looks for
				// "A001_S.MP4". A matched secondary is removed, so it pairs only once. Secondaries
				// left unmatched stay in fileList and are not returned.
				for (FileInfo file : files)
				{
					for (int i = 0; i < fileList.size(); i++)
					{
						FileInfo secondary = fileList.get(i);
						if (file.name.replace(".", connection.secPostfix + ".").equalsIgnoreCase(secondary.name))
						{
							file.parent = secondary;
							fileList.remove(i);
							break;
						}
					}
				}
				return new CommandResult(true).setFileList(files);
			}
		}
		return new CommandResult(info);
	}

	/**
	 * Tears down the session: it stops notifications, clears the cached setting references and
	 * connection info, closes the client session and stops battery polling. Its result is
	 * errorCode 0 from the client's disconnect.
	 */
	@Override
	public CommandResult startCapture(boolean showMessage)
	{
		if (AppConfig.heartbeatEnabled)
		{
			// The pending reconnect is cancelled, since this call is already the teardown it would
			// run.
			handler.removeMessages(MSG_RECONNECT);
		}
		// The listener is cleared first, so no notification handler reads the fields while they
		// are being set to null.
		client.setListener(null);
		modeSetting = null;
		statusSetting = null;
		videoTimelapseSetting = null;
		photoTimelapseSetting = null;
		captureModeSetting = null;
		photoBurstSetting = null;
		photoSelftimerSetting = null;
		cameraClockSetting = null;
		clockSyncPending = false;
		connection.reset();
		removeDevice(this, showMessage);
		HashMap info = client.disconnect();
		stopPolling();
		return new CommandResult(info.get("errorCode").equals(Integer.valueOf(0)));
	}

	/**
	 * The created view is kept, and later commands and notifications refresh it. setRecording()
	 * needs this to have been called first.
	 */
	@Override
	public StatusContainerView createStatusView(Context context, RecordingStatusView recordingView, LiveStreamStatusView streamView)
	{
		recordingController = new RemoteCameraView(context, this, recordingView, streamView);
		return recordingController;
	}

	/**
	 * Stores a share URL in the base class url field. The query is the Base64 of "KEY=value" pairs
	 * joined with "&". NO_WRAP keeps the encoding on one line inside the URL.
	 */
	public void buildShareLink(String shareMac, String shareP2pUid, String shareP2pPassword, String shareName, String shareDomain)
	{
		url = "examplecam://p2pshare?" + Base64.encodeToString(("SELECT_KEY_P2P_DOMAIN=" + shareDomain + "&" +
				"SELECT_KEY_P2P_UID=" + shareP2pUid + "&" + "SELECT_KEY_P2P_PASSWORD=" + shareP2pPassword + "&" +
				"SELECT_KEY_NAME=" + shareName + "&" + "SELECT_KEY_MAC_ADDR=" + shareMac).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Reads the allowed values of a setting into item.setOptions(), using the same reply rules as
	 * applyAppSetting().
	 */
	public CommandResult readAppSetting(SettingItem item)
	{
		busy = true;
		HashMap info = client.getSettingOptions(item.type);
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}

		if (info.get("errorCode").equals(0))
		{
			String param = (String) info.get("param");
			if (param != null)
			{
				item.setOptions(param);
				return new CommandResult(true).setParam(param);
			}
		}

		return new CommandResult(info);
	}

	/**
	 * Sends a session info request, then re-reads and dispatches the capture status and refreshes
	 * a shown status view. The raw reply is returned even on success.
	 */
	@Override
	public CommandResult stop(boolean showError)
	{
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		busy = true;
		HashMap<String, Object> info = client.getSessionInfo();
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		if (showError)
		{
			ErrorMessages.showErrorToast(info, 0);
		}
		if (recordingController != null && recordingController.isShown() && !recordingController.isConnected())
		{
			recordingController.showDefault();
		}
		if (statusSetting != null)
		{
			applyAppSetting(statusSetting);
			FNFragmentManager.dispatchArray(statusSetting);
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.refresh();
			}
		}
		return new CommandResult(info);
	}

	/**
	 * Stops recording, refreshes the capture status and, on success, retries a pending clock sync.
	 * If the reply names a new file, its thumbnail is fetched, and the video and camera free space
	 * are read again.
	 */
	@Override
	public CommandResult pause(boolean showError)
	{
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		busy = true;
		HashMap info = client.stopRecord();
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		if (showError)
		{
			ErrorMessages.showErrorToast(info, 0);
		}
		if (recordingController != null && recordingController.isShown() && !recordingController.isConnected())
		{
			recordingController.showDefault();
		}
		if (statusSetting != null)
		{
			applyAppSetting(statusSetting);
			FNFragmentManager.dispatchArray(statusSetting);
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.refresh();
			}
		}
		if (!info.get("errorCode").equals(0))
		{
			return new CommandResult(info);
		}

		// retry a clock sync that failed earlier
		if (clockSyncPending && cameraClockSetting != null)
		{
			clockSyncPending = false;
			setAppSetting(cameraClockSetting, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false, false);
		}
		CommandResult result = new CommandResult(true);
		// A returned path starts a thumbnail download tagged "snapshot", which
		// transferFileFlagged() later makes the current file. The path is also handed back in the
		// result param.
		String snapshot = (String) info.get("param");
		if (snapshot != null)
		{
			FileInfo videoInfo = new FileInfo(snapshot, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
			client.downloadThumbnail("snapshot", videoInfo.getThumbCacheFile(), videoInfo.path, false, 0);
			result.setParam(snapshot);
		}
		SettingItem videoFreeItem = connection.settings.get("video_free");
		if (videoFreeItem != null)
		{
			applyAppSetting(videoFreeItem);
			FNFragmentManager.dispatchArray(videoFreeItem);
		}
		SettingItem mainFreeItem = connection.settings.get("camera_free");
		if (mainFreeItem != null)
		{
			applyAppSetting(mainFreeItem);
			FNFragmentManager.dispatchArray(mainFreeItem);
		}
		return result;
	}

	/**
	 * Starts a capture on the camera. The capture status is refreshed only with photo timelapse
	 * on. On success a returned snapshot path gets its thumbnail fetched and photo free space is
	 * re-read.
	 */
	@Override
	public CommandResult resume(boolean showError)
	{
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		busy = true;
		HashMap info = client.startCapture();
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		if (showError)
		{
			ErrorMessages.showErrorToast(info, 0);
		}
		if (recordingController != null && recordingController.isShown() && !recordingController.isConnected())
		{
			recordingController.showDefault();
		}
		if (isPhotoTimelapseOn() && statusSetting != null)
		{
			applyAppSetting(statusSetting);
			FNFragmentManager.dispatchArray(statusSetting);
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.refresh();
			}
		}
		if (!info.get("errorCode").equals(0))
		{
			return new CommandResult(info);
		}

		CommandResult result = new CommandResult(true);
		String snapshot = (String) info.get("param");
		if (snapshot != null)
		{
			FileInfo photoInfo = new FileInfo(snapshot, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
			client.downloadThumbnail("snapshot", photoInfo.getThumbCacheFile(), photoInfo.path, false, 0);
			result.setParam(snapshot);
		}
		SettingItem photoFreeItem = connection.settings.get("photo_free");
		if (photoFreeItem != null)
		{
			applyAppSetting(photoFreeItem);
			FNFragmentManager.dispatchArray(photoFreeItem);
		}
		return result;
	}

	/**
	 * Sends a stop-capture command and then follows the same refresh, snapshot and free-space
	 * steps as resume().
	 */
	@Override
	public CommandResult takePhoto(boolean showError)
	{
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			return new CommandResult(false);
		}

		busy = true;
		HashMap info = client.stopCapture();
		busy = false;
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		if (showError)
		{
			ErrorMessages.showErrorToast(info, 0);
		}
		if (recordingController != null && recordingController.isShown() && !recordingController.isConnected())
		{
			recordingController.showDefault();
		}
		if (isPhotoTimelapseOn() && statusSetting != null)
		{
			applyAppSetting(statusSetting);
			FNFragmentManager.dispatchArray(statusSetting);
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.refresh();
			}
		}
		if (!info.get("errorCode").equals(0))
		{
			return new CommandResult(info);
		}

		CommandResult result = new CommandResult(true);
		String snapshot = (String) info.get("param");
		if (snapshot != null)
		{
			FileInfo photoInfo = new FileInfo(snapshot, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
			client.downloadThumbnail("snapshot", photoInfo.getThumbCacheFile(), photoInfo.path, false, 0);
			result.setParam(snapshot);
		}
		SettingItem photoFreeItem = connection.settings.get("photo_free");
		if (photoFreeItem != null)
		{
			applyAppSetting(photoFreeItem);
			FNFragmentManager.dispatchArray(photoFreeItem);
		}
		return result;
	}

	@Override
	public FileInfo getCurrentFile()
	{
		return lastFile;
	}

	/**
	 * Identity rules: with no SSID or MAC on either side, only equal non-null IPs match. With MACs
	 * on both sides, they must match ignoring case, and two non-null SSIDs must also be equal. So
	 * MAC AA with SSIDs X and null is equal, and with X and Y it is not. With a MAC on only one
	 * side, equal non-null SSIDs decide.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof RemoteCameraHandler))
		{
			return false;
		}
		RemoteCameraHandler other = (RemoteCameraHandler) o;
		if (other.mac == null && mac == null && other.ssid == null && ssid == null)
		{
			// neither side has SSID or MAC, compare the ip
			return other.ip != null && ip != null && other.ip.equals(ip);
		}
		if (other.mac != null && mac != null)
		{
			return other.mac.equalsIgnoreCase(mac) && !(other.ssid != null && ssid != null && !other.ssid.equals(ssid));
		}
		return other.ssid != null && ssid != null && other.ssid.equals(ssid);
	}

	/**
	 * Takes a snapshot through the status view. It fails with error toast -101 when no view
	 * exists, and shows toast 6 on success when asked. A returned local path gets a thumbnail and
	 * becomes the current file, and files the manager reports deletable are removed from the lists
	 * when that option is on.
	 */
	@Override
	public CommandResult setMuted(boolean showMessage)
	{
		CommandResult result;
		if (liveStreaming)
		{
			ErrorMessages.showErrorToast(-104, 0);
			result = new CommandResult(false);
		}
		else if (recordingController == null)
		{
			if (showMessage)
			{
				ErrorMessages.showErrorToast(-101, 0);
			}
			result = new CommandResult(false);
		}
		else
		{
			busy = true;
			result = recordingController.takeSnapshot();
			busy = false;
			if (showMessage)
			{
				ErrorMessages.showErrorToast(result.success ? 6 : -101, 0);
			}
			if (result.param != null)
			{
				FileInfo file = new FileInfo(new File(result.param));
				if (fileManager.generateThumb(file))
				{
					lastFile = file;
					FNFragmentManager.dispatchItem(file);
				}
				if (AppConfig.removeUnsupportedFiles && fileManager.isDeletable(file))
				{
					FNFragmentManager.dispatchRemoveItem(file);
				}
			}
		}
		return result;
	}

	@Override
	public void release()
	{
		lastFile = null;
	}

	@Override
	public StatusContainerView getStatusPanel()
	{
		return recordingController;
	}

	/**
	 * Dereferences the status view directly, so createStatusView() must have run before this.
	 */
	@Override
	public void setRecording(boolean active)
	{
		recordingController.setActive(active);
	}

	/**
	 * Opens the client session to the IP and copies the reply's device details into connection. It
	 * then enables notifications and, with the heartbeat on, arms the reconnect timer. Fisheye
	 * builds reject devices that fail isSupportedCamera().
	 */
	@Override
	public CommandResult disconnect()
	{
		busy = true;
		// The live fragment's started flag is reset before connecting.
		LiveFragment.started = false;
		HashMap info = client.connect(ip, true);
		busy = false;
		if (!info.get("errorCode").equals(0))
		{
			return new CommandResult(info);
		}
		if (AppConfig.fisheyeCamera && !isSupportedCamera(info))
		{
			return new CommandResult(false);
		}

		// Each detail is copied only when present, so a missing key keeps the value the connection
		// already held.
		Object chip = info.get("chip");
		if (chip != null)
		{
			connection.chip = chip.toString();
		}
		Object appType = info.get("app_type");
		if (appType != null)
		{
			connection.appType = appType.toString();
		}
		Object apiVersion = info.get("api_ver");
		if (apiVersion != null)
		{
			connection.apiVersion = apiVersion.toString();
		}
		Object firmwareVersion = info.get("fw_ver");
		if (firmwareVersion != null)
		{
			connection.firmwareVersion = firmwareVersion.toString();
		}
		Object sdkVersion = info.get("sdk_ver");
		if (sdkVersion != null)
		{
			connection.sdkVersion = sdkVersion.toString();
		}
		Object model = info.get("model");
		if (model != null)
		{
			connection.model = model.toString();
		}
		Object brand = info.get("brand");
		if (brand != null)
		{
			connection.brand = brand.toString();
		}
		Object rootPath = info.get("root_path");
		if (rootPath != null)
		{
			connection.rootPath = rootPath.toString();
		}
		Object secPostfix = info.get("sec_postfix");
		if (secPostfix != null)
		{
			connection.secPostfix = secPostfix.toString();
		}
		Object serialNumber = info.get("sn");
		if (serialNumber != null)
		{
			connection.serialNumber = serialNumber.toString();
		}
		Object infos = info.get("settinginfos");
		// The old settings are cleared only when new setting infos arrive, so listFiles()
		// builds them again from settingInfos.
		if (infos != null && infos instanceof ArrayList)
		{
			settingInfos = (ArrayList) infos;
			connection.settings.clear();
		}
		// Notifications are enabled only after a successful connect. startCapture() turns them off
		// first, so none arrive while its fields are being cleared.
		client.setListener(this);
		if (AppConfig.heartbeatEnabled)
		{
			// reconnect unless the camera reports in within 14 seconds
			handler.removeMessages(MSG_RECONNECT);
			handler.sendEmptyMessageDelayed(MSG_RECONNECT, 14000L);
		}
		return new CommandResult(true);
	}

	/**
	 * Loads the camera settings after disconnect(). On the first load it builds the items and
	 * cached references from settingInfos. It then sets up the clock sync and, when a battery item
	 * exists, starts battery polling. Returns success unless a re-read fails.
	 */
	@Override
	public CommandResult listFiles()
	{
		CommandResult result;
		// When settings already exist, as on a reload from notification 66, only the values and
		// options of items with a non-empty status are read again. The first failure aborts the
		// reload. Otherwise items are built from settingInfos, which disconnect() fills.
		if (connection.settings.size() != 0)
		{
			for (SettingItem item : connection.settings.values())
			{
				if (item.status != null && !item.status.equals(""))
				{
					result = applyAppSetting(item);
					if (!result.success)
					{
						return result;
					}
					result = readAppSetting(item);
					if (!result.success)
					{
						return result;
					}
				}
			}
		}
		else
		{
			for (HashMap<String, Object> map : settingInfos)
			{
				String type = (String) map.get("type");
				String param = (String) map.get("param");
				String permission = (String) map.get("permission");
				String limitLength = (String) map.get("limit_length");
				String limitCharacter = (String) map.get("limit_character");
				Boolean allowEmptyPassword = (Boolean) map.get("allow_empty_password");
				String options = (String) map.get("options");
				SettingItem.SettingListener listener = null;
				boolean showStatus = true;
				// Reset, format, Wi-Fi and stream id items never show a status.
				if (!type.equals("camera_reset") && !type.equals("format") && !type.equals("wifi") && !type.equals("rtmp_stream_id"))
				{
					// Free space, and card status when refreshCardStatus is on, get a listener
					// that re-reads the value on a worker thread. On success it dispatches the
					// item and shows toast 5, otherwise it shows the error code.
					if (!type.equals("camera_free") && (!AppConfig.refreshCardStatus || !type.equals("card_status")))
					{
						// A stamp item with multiple_settable permission hides its status.
						if (type.equals("stamp") && permission != null)
						{
							showStatus = !permission.equals("multiple_settable");
						}
					}
					else
					{
						// refresh the value from the camera when the item is used
						listener = new SettingItem.SettingListener()
						{
							@Override
							public void onSettingChanged(final SettingItem item)
							{
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										CommandResult refreshResult = applyAppSetting(item);
										if (refreshResult.success)
										{
											FNFragmentManager.dispatchArray(item);
										}
										ErrorMessages.showErrorToast(refreshResult.success ? 5 : refreshResult.errorCode.intValue(), 0);
									}
								}).start();
							}
						};
					}
				}
				else
				{
					showStatus = false;
				}
				SettingItem item = null;
				// The permission text chooses the item permission. For example "setonly" gives
				// PERMISSION_WRITEONLY and a missing permission gives PERMISSION_UNKNOWN.
				if (permission == null)
				{
					item = new SettingItem(SettingItem.TargetType.TYPE_CAMERA, type, param, options,
							SettingItem.Permission.PERMISSION_UNKNOWN, limitLength, limitCharacter, allowEmptyPassword, true, showStatus, listener);
				}
				else if (permission.equals("settable"))
				{
					item = new SettingItem(SettingItem.TargetType.TYPE_CAMERA, type, param, options,
							SettingItem.Permission.PERMISSION_SETTABLE, limitLength, limitCharacter, allowEmptyPassword, true, showStatus, listener);
				}
				else if (permission.equals("multiple_settable"))
				{
					item = new SettingItem(SettingItem.TargetType.TYPE_CAMERA, type, param, options,
							SettingItem.Permission.PERMISSION_MULTIPLE_SETTABLE, limitLength, limitCharacter, allowEmptyPassword, true, showStatus, listener);
				}
				else if (permission.equals("setonly"))
				{
					item = new SettingItem(SettingItem.TargetType.TYPE_CAMERA, type, param, options,
							SettingItem.Permission.PERMISSION_WRITEONLY, limitLength, limitCharacter, allowEmptyPassword, true, showStatus, listener);
				}
				else if (permission.equals("readonly"))
				{
					// For read-only items the flag passed as true elsewhere is true only when the
					// options text is non-empty.
					item = new SettingItem(SettingItem.TargetType.TYPE_CAMERA, type, param, options,
							SettingItem.Permission.PERMISSION_READONLY, limitLength, limitCharacter, allowEmptyPassword,
							options != null && !options.equals(""), showStatus, listener);
				}
				// Any other permission text produces no item, and the descriptor is skipped.
				if (item == null)
				{
					continue;
				}
				connection.settings.put(type, item);
				if (type.equals("mode"))
				{
					modeSetting = item;
				}
				else if (type.equals("status"))
				{
					statusSetting = item;
				}
				else if (type.equals("video_timelapse"))
				{
					videoTimelapseSetting = item;
				}
				else if (type.equals("photo_timelapse"))
				{
					photoTimelapseSetting = item;
				}
				else if (type.equals("capture_mode"))
				{
					captureModeSetting = item;
				}
				else if (type.equals("photo_selftimer"))
				{
					photoSelftimerSetting = item;
				}
				else if (type.equals("camera_clock"))
				{
					cameraClockSetting = item;
				}
				else if (type.equals("video_fisheye_mode"))
				{
					videoFisheyeModeSetting = item;
				}
				else if (type.equals("photo_fisheye_mode"))
				{
					photoFisheyeModeSetting = item;
				}
				else if (type.equals("fisheye_mode"))
				{
					fisheyeModeSetting = item;
				}
				else if (type.equals("time_sync_way"))
				{
					timeSyncWaySetting = item;
				}
				else if (type.equals("pip_style"))
				{
					pipStyleSetting = item;
				}
				else if (type.equals("photo_burst"))
				{
					photoBurstSetting = item;
				}
				else if (type.equals("battery_level"))
				{
					batteryLevelSetting = item;
				}
				else if (type.equals("rtmp_status"))
				{
					rtmpStatusSetting = item;
					// status has the form "<state>|<connection>"
					String[] parts = rtmpStatusSetting.status.split("\\|");
					if (parts.length == 2)
					{
						String state = parts[0];
						String connectionState = parts[1];
						// Example: "on|connect" sets liveStreaming, while "off|connect" or
						// "on|disconnect" clears it. A status without exactly one "|" also clears
						// it.
						liveStreaming = !state.equals("off") && !connectionState.equals("disconnect");
					}
					else
					{
						liveStreaming = false;
					}
				}
				else if (type.equals("rtsp_transport"))
				{
					rtspTransportSetting = item;
				}
				else if (type.equals("card_status"))
				{
					cardStatusSetting = item;
				}
				else if (type.equals("p2p_online_playback_enable") && item.status.equals("off"))
				{
					p2pEnabled = false;
				}
				else if (type.equals("p2p_download_file_enable") && item.status.equals("off"))
				{
					p2pEnabled = false;
				}
			}
		}
		// Without dual channel, any time_sync_way other than "auto" means manual sync.
		// Dual-channel cameras always sync automatically. The choice goes to preferences and to
		// the clock item's status.
		if (timeSyncWaySetting != null)
		{
			String syncWay;
			if (!AppConfig.dualChannel && !timeSyncWaySetting.status.equals("auto"))
			{
				syncWay = "MANUAL_SYNC";
			}
			else
			{
				syncWay = "AUTOMATIC_SYNC";
			}
			Preferences.putString("camera_clock", syncWay);
			if (cameraClockSetting != null)
			{
				cameraClockSetting.setStatus(syncWay);
			}
		}
		if (cameraClockSetting != null && cameraClockSetting.status.equals("AUTOMATIC_SYNC"))
		{
			// A failed clock write is remembered in clockSyncPending. pause() retries it once
			// after a successful stop, because the write can fail while the camera is busy
			// recording.
			clockSyncPending = !setAppSetting(cameraClockSetting, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false, false).success;
		}
		// Reached on every reload as well. startPolling() ignores repeated calls while its thread
		// is alive.
		if (batteryLevelSetting != null)
		{
			startPolling();
		}
		result = new CommandResult(true);
		return result;
	}

	public void setStreamPaused(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Reads a count from the camera and returns it as the record time. A non-numeric param prints
	 * the stack trace and returns the raw reply instead.
	 */
	@Override
	public CommandResult getSettings()
	{
		HashMap info = client.getCount();
		if (handleDisconnect(info))
		{
			return new CommandResult(info);
		}
		if (info.get("errorCode").equals(0))
		{
			String param = (String) info.get("param");
			if (param != null)
			{
				try
				{
					return new CommandResult(true).setRecordTime(Integer.parseInt(param));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
		return new CommandResult(info);
	}

	/**
	 * With the heartbeat on, this only sends a session ping. Otherwise it does nothing.
	 */
	@Override
	public void reset()
	{
		if (AppConfig.heartbeatEnabled)
		{
			client.getSessionInfo();
		}
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	@Override
	public boolean isPlaybackSupported()
	{
		return true;
	}

	@Override
	public boolean hasVideoTimelapse()
	{
		return videoTimelapseSetting != null;
	}

	@Override
	public boolean hasPhotoMode()
	{
		// Without a mode item, photo mode is assumed to be available.
		return modeSetting == null || modeSetting.options.contains("photo");
	}

	@Override
	public boolean hasPhotoTimelapse()
	{
		return photoTimelapseSetting != null;
	}

	@Override
	public boolean hasCaptureMode()
	{
		return captureModeSetting != null;
	}

	@Override
	public boolean hasSelfTimer()
	{
		return photoSelftimerSetting != null;
	}

	@Override
	public boolean isVideoMode()
	{
		// Without a mode item, both this and isPhotoMode() are true, so refreshFreeSpace() then
		// reads both the video and photo free-space items.
		return modeSetting == null || modeSetting.status.equals("video");
	}

	@Override
	public boolean isVideoTimelapseOn()
	{
		return videoTimelapseSetting != null && !videoTimelapseSetting.status.equals("off");
	}

	@Override
	public String toString()
	{
		return "type: " + source + ", name: " + name + ", ssid: " + ssid + ", mac: " + mac + ", ip: " + ip;
	}

	@Override
	public boolean isPhotoMode()
	{
		return modeSetting == null || modeSetting.status.equals("photo");
	}

	@Override
	public boolean isPhotoTimelapseOn()
	{
		return photoTimelapseSetting != null && !photoTimelapseSetting.status.equals("off");
	}

	@Override
	public boolean isCaptureModeOn()
	{
		// Photo timelapse takes precedence: while it is on, capture mode reports off whatever its
		// own status is.
		return captureModeSetting != null && !isPhotoTimelapseOn() && !captureModeSetting.status.equals("normal");
	}

	@Override
	public boolean isSelfTimerOn()
	{
		return photoSelftimerSetting != null && !isPhotoTimelapseOn() && !photoSelftimerSetting.status.equals("off");
	}

	@Override
	public boolean isPlaybackReady()
	{
		// Ready when there is no mode item, when the camera offers no playback mode, or when it is
		// already in playback.
		return modeSetting == null || !modeSetting.options.contains("playback") || modeSetting.status.equals("playback");
	}

	@Override
	public boolean isRecording()
	{
		return statusSetting != null && statusSetting.status.equals("record");
	}

	@Override
	public boolean isTimelapseRunning()
	{
		return isRecording();
	}

	@Override
	public boolean isModeLocked()
	{
		return isRecording();
	}

	@Override
	public boolean isConnected()
	{
		// the chip is set when the session opens and cleared when it closes
		return connection.chip != null;
	}

	/**
	 * Polls the battery level from a worker thread every 30 seconds until stopPolling() runs. Each
	 * result is dispatched to the fragments.
	 */
	private void startPolling()
	{
		if (pollThread == null)
		{
			pollThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// The first read is delayed by a full period. An interrupt during any
						// sleep is swallowed, and the loop condition decides whether to go on.
						Thread.sleep(30000L);
					}
					catch (InterruptedException e)
					{
					}
					while (polling)
					{
						applyAppSetting(batteryLevelSetting);
						FNFragmentManager.dispatchArray(batteryLevelSetting);
						try
						{
							Thread.sleep(30000L);
						}
						catch (InterruptedException e)
						{
						}
					}

					// Cleared on exit, so a later startPolling() can create a new thread.
					pollThread = null;
				}
			};
			// The flag is set before start(), so the thread cannot find it still false.
			polling = true;
			pollThread.start();
		}
	}

	/**
	 * Shows a non-cancelable prompt when the camera reports a check_auto_record item. The negative
	 * button writes "on" and the positive button writes "off", each on a worker thread, since
	 * setAppSetting() blocks on the client.
	 */
	private void showAutoRecordDialog()
	{
		final SettingItem autoRecord = connection.settings.get("check_auto_record");
		if (autoRecord != null)
		{
			autoRecordDialog = new DialogBuilder(MainActivity.instance).setTitleText(MainActivity.instance.getString(R.string.fn_title_check_auto_record))
				.setMessageLeft(MainActivity.instance.getString(R.string.fn_msg_check_auto_record))
				.setCancelableState(false)
				.setNegativeAction(MainActivity.instance.getString(R.string.fn_btn_check_auto_record_start_now),
					new DialogBuilder.ButtonListener()
					{
						@Override
						public void onButtonClicked(DialogBuilder builder, int which)
						{
							autoRecordDialog = null;
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									setAppSetting(autoRecord, "on", false, false);
								}
							}).start();
						}
					}, true)
				.setPositiveAction(MainActivity.instance.getString(R.string.fn_btn_check_auto_record_cancel),
					new DialogBuilder.ButtonListener()
					{
						@Override
						public void onButtonClicked(DialogBuilder builder, int which)
						{
							autoRecordDialog = null;
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									setAppSetting(autoRecord, "off", false, false);
								}
							}).start();
						}
					}, true);
			autoRecordDialog.show();
		}
	}

	/**
	 * Re-reads the camera's total free space, then the video or photo free space for the current
	 * mode. With no mode item, both are read.
	 */
	private void refreshFreeSpace()
	{
		SettingItem mainFreeItem = connection.settings.get("camera_free");
		if (mainFreeItem != null)
		{
			applyAppSetting(mainFreeItem);
		}
		if (isVideoMode())
		{
			SettingItem videoFreeItem = connection.settings.get("video_free");
			if (videoFreeItem != null)
			{
				applyAppSetting(videoFreeItem);
			}
		}
		if (isPhotoMode())
		{
			SettingItem photoFreeItem = connection.settings.get("photo_free");
			if (photoFreeItem != null)
			{
				applyAppSetting(photoFreeItem);
			}
		}
	}

	/**
	 * Maps notification ids 4, 43, 60 and 63 to toasts. Id 4 shows the card-removed text while
	 * card status is "removed", and the no-space text otherwise. Other ids show nothing.
	 */
	private void showErrorToast(int error, int prefix)
	{
		switch (error)
		{
			case 4:
				if (cardStatusSetting != null && cardStatusSetting.status.equals("removed"))
				{
					MyApplication.showToast(R.string.fn_msg_card_removed, prefix);
				}
				else
				{
					MyApplication.showToast(R.string.fn_msg_no_more_space_stop, prefix);
				}
				break;
			case 43:
				MyApplication.showToast(R.string.fn_msg_file_locked, prefix);
				break;
			case 60:
				MyApplication.showToast(R.string.fn_msg_unknown_error, prefix);
				break;
			case 63:
				MyApplication.showToast(R.string.fn_msg_camera_event_folder_full, prefix);
				break;
		}
	}

	/**
	 * Accepts a device unless it reports a systemID other than "OTUS" or an endID outside 0 to
	 * 9999. Example: endID "12345" or "abc" is rejected, and a reply without either key is
	 * accepted.
	 */
	private boolean isSupportedCamera(HashMap info)
	{
		Object systemID = info.get("systemID");
		if (systemID != null && !systemID.toString().equals("OTUS"))
		{
			return false;
		}

		Object endID = info.get("endID");
		if (endID != null)
		{
			try
			{
				int id = Integer.parseInt(endID.toString());
				if (id < 0 || id > 9999)
				{
					return false;
				}
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}

		return true;
	}

	// error code -3 means the connection was lost: reconnect and report it as handled
	private boolean handleDisconnect(HashMap info)
	{
		// Code -3 is treated as a lost connection only after disconnect() has stored a chip.
		// startCapture() clears the chip through connection.reset(), so failures during setup are
		// returned as normal errors. Callers return at once when this gives true, because the
		// reconnect runs on its own thread.
		if (connection.chip != null && info.get("errorCode").equals(-3))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					reconnect(true, true);
				}
			}).start();

			return true;
		}
		return false;
	}

	/**
	 * Sends "off" only when the item exists and is not already off. block is passed as both
	 * showSuccess and showError.
	 */
	private void turnOffVideoTimelapse(boolean block)
	{
		if (videoTimelapseSetting != null && !videoTimelapseSetting.status.equals("off"))
		{
			setAppSetting(videoTimelapseSetting, "off", block, block);
		}
	}

	private void turnOffPhotoTimelapse(boolean block)
	{
		if (photoTimelapseSetting != null && !photoTimelapseSetting.status.equals("off"))
		{
			setAppSetting(photoTimelapseSetting, "off", block, block);
		}
	}

	private void turnOffSelftimer(boolean block)
	{
		if (photoSelftimerSetting != null && !photoSelftimerSetting.status.equals("off"))
		{
			setAppSetting(photoSelftimerSetting, "off", block, block);
		}
	}

	/**
	 * Handles camera notifications by id. Steps that need the camera run on new threads. Purely
	 * local changes, such as the record status or mode, update the item and dispatch it at once.
	 */
	@Override
	public void onStatusChanged(final int id, HashMap otherInfo)
	{
		String fileName = null;
		Logger.log("RemoteCameraHandler", "onNotification: id: " + id + ", otherInfo: " + otherInfo);
		switch (id)
		{
		case 0:
			// download the thumbnail of the file named in the notification
			if (otherInfo.get("param") != null)
			{
				// Event captures arrive as JSON, and the file path is the inner "param" field. A
				// malformed object leaves fileName null, so no download starts.
				if (otherInfo.get("param").toString().contains("asd_event_capture"))
				{
					try
					{
						JSONObject object = new JSONObject(otherInfo.get("param").toString());
						fileName = object.optString("param");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else if (otherInfo.get("param").toString().contains("shortFn="))
				{
					String[] paramString = otherInfo.get("param").toString().split("\n");
					for (String parameterFileName : paramString)
					{
						if (parameterFileName.startsWith("shortFn="))
						{
							// Example: the line "shortFn=SD:\DCIM\A.MP4\r" becomes
							// "SD:\DCIM\A.MP4\r", then "/SD\DCIM\A.MP4\r", then "/SD/DCIM/A.MP4".
							fileName = parameterFileName.replace("shortFn=", "").replace("SD:", "/SD").replace("\\", "/").replace("\r", "");
							break;
						}
					}
				}
			}
			if (fileName != null)
			{
				// The "event_download" tag makes transferFileFlagged() open a download dialog and
				// fetch the full file once the thumbnail arrives.
				FileInfo videoInfo = new FileInfo(fileName, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
				client.downloadThumbnail("event_download", videoInfo.getThumbCacheFile(), videoInfo.path, false, 0);
			}
			break;
		case 4:
		case 63:
			showErrorToast(id, 0);
			// Re-reads the status and the relevant free-space items, then dispatches them in one
			// array so listeners update together.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<SettingItem> transferList = new ArrayList<>();
					if (statusSetting != null)
					{
						applyAppSetting(statusSetting);
						transferList.add(statusSetting);
					}
					SettingItem mainFreeItem = connection.settings.get("camera_free");
					if (mainFreeItem != null)
					{
						applyAppSetting(mainFreeItem);
						transferList.add(mainFreeItem);
					}
					if (isVideoMode())
					{
						SettingItem videoFreeItem = connection.settings.get("video_free");
						if (videoFreeItem != null)
						{
							applyAppSetting(videoFreeItem);
							transferList.add(videoFreeItem);
						}
					}
					if (isPhotoMode())
					{
						SettingItem photoFreeItem = connection.settings.get("photo_free");
						if (photoFreeItem != null)
						{
							applyAppSetting(photoFreeItem);
							transferList.add(photoFreeItem);
						}
					}
					if (recordingController != null && recordingController.isShown())
					{
						recordingController.refresh();
					}
					if (transferList.size() > 0)
					{
						FNFragmentManager.dispatchArray(transferList.toArray(new SettingItem[transferList.size()]));
					}
				}
			}).start();
			break;
		case 9:
		case 53:
		case 54:
			// The if has no braces and covers only the thread start. Without a card status item
			// the notification is ignored.
			if (cardStatusSetting != null)
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						applyAppSetting(cardStatusSetting);
						refreshFreeSpace();
						FNFragmentManager.dispatchArray(cardStatusSetting);
					}
				}).start();
			break;
		case 19:
			// recording started
			if (autoRecordDialog != null && autoRecordDialog.isContentShown())
			{
				autoRecordDialog.dismissIfShown();
				autoRecordDialog = null;
			}
			if (statusSetting != null)
			{
				statusSetting.setStatus("record");
				if (recordingController != null && recordingController.isShown())
				{
					if (!recordingController.isConnected())
					{
						recordingController.showDefault();
					}
					recordingController.refresh();
				}
				FNFragmentManager.dispatchArray(statusSetting);
			}
			break;
		case 60:
			// No break follows, so id 60 also runs the recording-ended handling below.
			showErrorToast(id, 0);
		case 20:
			// recording ended
			if (statusSetting != null)
			{
				statusSetting.setStatus("idle");
				if (recordingController != null && recordingController.isShown())
				{
					if (!recordingController.isConnected())
					{
						recordingController.showDefault();
					}
					recordingController.refresh();
				}
				FNFragmentManager.dispatchArray(statusSetting);
			}
			break;
		case 21:
			// snapshot taken
			String snapshot = (String) otherInfo.get("param");
			Object snapshotCount = otherInfo.get("count");
			if (snapshot != null)
			{
				FileInfo videoInfo = new FileInfo(snapshot, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
				client.downloadThumbnail("snapshot", videoInfo.getThumbCacheFile(), videoInfo.path, false, 0);
			}
			// Free space is refreshed only when burst is absent or off.
			if (photoBurstSetting == null || photoBurstSetting.status.equals("off"))
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isPhotoMode())
						{
							SettingItem photoFreeItem = connection.settings.get("photo_free");
							if (photoFreeItem != null)
							{
								applyAppSetting(photoFreeItem);
							}
						}
						if (isPhotoMode())
						{
							SettingItem mainFreeItem = connection.settings.get("camera_free");
							if (mainFreeItem != null)
							{
								applyAppSetting(mainFreeItem);
							}
						}
					}
				}).start();
			}
			// The count from the notification is passed on unchanged, and may be null.
			FNFragmentManager.dispatchEvent(id, snapshotCount);
			break;
		case 26:
			// refresh the battery level
			if (batteryLevelSetting != null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						applyAppSetting(batteryLevelSetting);
						FNFragmentManager.dispatchArray(batteryLevelSetting);
					}
				}).start();
			}
			break;
		case 33:
			if (recordingController != null && recordingController.isShown() && !recordingController.isConnected() && !recordingController.isBusy())
			{
				recordingController.showDefault();
			}
			break;
		case 34:
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.showStreamOccupied();
			}
			break;
		case 35:
			final SettingItem videoFreeItem = connection.settings.get("video_free");
			if (videoFreeItem != null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						applyAppSetting(videoFreeItem);
						FNFragmentManager.dispatchArray(videoFreeItem);
					}
				}).start();
			}
			break;
		case 50:
			// the camera reported in, restart the reconnect timer
			if (AppConfig.heartbeatEnabled)
			{
				handler.removeMessages(MSG_RECONNECT);
				// This must stay equal to the delay in disconnect(). Otherwise the first timeout
				// differs from the later ones, which are restarted here on each heartbeat.
				handler.sendEmptyMessageDelayed(MSG_RECONNECT, 14000L);
			}
		// Also reached from id 50 by fall-through, so each heartbeat requests storage info.
		case 37:
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					client.getStorageInfo();
				}
			}).start();
			break;
		case 38:
			// audio recording on
			SettingItem recordSetting = connection.settings.get("video_audio");
			if (recordSetting != null)
			{
				recordSetting.setStatus("on");
				FNFragmentManager.dispatchArray(recordSetting);
			}
			break;
		case 39:
			// audio recording off
			SettingItem recordSetting2 = connection.settings.get("video_audio");
			if (recordSetting2 != null)
			{
				recordSetting2.setStatus("off");
				FNFragmentManager.dispatchArray(recordSetting2);
			}
			break;
		case 40:
		case 51:
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					reconnect(true, true);
				}
			}).start();
			break;
		case 42:
			// file protection off
			SettingItem fileProtectOff = connection.settings.get("file_protect");
			if (fileProtectOff != null)
			{
				fileProtectOff.setStatus("off");
				FNFragmentManager.dispatchArray(fileProtectOff);
			}
			break;
		case 43:
			// file protection on
			showErrorToast(id, 0);
			SettingItem fileProtectOn = connection.settings.get("file_protect");
			if (fileProtectOn != null)
			{
				fileProtectOn.setStatus("on");
				FNFragmentManager.dispatchArray(fileProtectOn);
			}
			break;
		case 44:
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.hideConnectingImage();
			}
			break;
		case 45:
			// switched to photo mode
			if (modeSetting != null && !modeSetting.status.equals("photo"))
			{
				modeSetting.setStatus("photo");
				FNFragmentManager.dispatchArray(modeSetting);
			}
			break;
		case 46:
			// switched to video mode
			if (autoRecordDialog != null && autoRecordDialog.isContentShown())
			{
				autoRecordDialog.dismissIfShown();
				autoRecordDialog = null;
			}
			if (modeSetting != null && !modeSetting.status.equals("video"))
			{
				// The status re-read blocks on the client, so the local mode change and the
				// refresh run together on a worker thread before one dispatch.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						modeSetting.setStatus("video");
						if (statusSetting != null)
						{
							applyAppSetting(statusSetting);
						}
						FNFragmentManager.dispatchArray(statusSetting != null ? new SettingItem[] { modeSetting, statusSetting } : new SettingItem[] { modeSetting });
					}
				}).start();
			}
			break;
		case 47:
			// switched to playback mode
			if (modeSetting != null && !modeSetting.status.equals("playback"))
			{
				modeSetting.setStatus("playback");
				FNFragmentManager.dispatchArray(modeSetting);
			}
			break;
		case 52:
			if (recordingController != null && recordingController.isShown())
			{
				recordingController.showDefault();
			}
			break;
		case 55:
			// stop polling and refresh the battery level once
			stopPolling();
			if (batteryLevelSetting != null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						applyAppSetting(batteryLevelSetting);
						FNFragmentManager.dispatchArray(batteryLevelSetting);
					}
				}).start();
			}
			break;
		case 56:
			FNFragmentManager.dispatchEvent(id, otherInfo.get("count"));
			break;
		case 57:
			if (pipStyleSetting != null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Writes a fixed layout value, then dispatches the item whether or not the
						// write succeeded.
						setAppSetting(pipStyleSetting, "1T1F", false, false);
						FNFragmentManager.dispatchArray(pipStyleSetting);
					}
				}).start();
			}
			break;
		case 58:
			if (pipStyleSetting != null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						setAppSetting(pipStyleSetting, "2T2F", false, false);
						FNFragmentManager.dispatchArray(pipStyleSetting);
					}
				}).start();
			}
			break;
		case 59:
			// stop the player first when it is shown
			if (recordingController != null && recordingController.isShown())
			{
				// When the player view is shown, device selection waits until playback has
				// stopped. The notification id is the value passed to selectDevice().
				recordingController.setStopCallback(new FNPlayerView.StopCallback()
				{
					@Override
					public void onStopped()
					{
						if (client != null)
							client.selectDevice(id);
					}
				});
				break;
			}
			if (client != null)
				client.selectDevice(id);
			break;
		case 61:
			showAutoRecordDialog();
			break;
		case 62:
			// Forwards a null path and false to the client's setFlag().
			client.setFlag(null, false);
			break;
		case 66:
			// reload the settings
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					listFiles();
					FNFragmentManager.dispatchArray(new SettingItem[0]);
				}
			}).start();
			break;
		}
	}

	@Override
	public synchronized void addDevice(FileInfo info, boolean isSelect)
	{
		// A null info is passed on as a null path.
		client.setFlag((info == null ? null : info.path), isSelect);
	}

	@Override
	public synchronized void transferFile(FileInfo info, boolean downloadNextDeviceFile, int count)
	{
		// The FileInfo is the transfer tag, so the thumbnail callback gets it back as server.
		client.downloadThumbnail(info, info.getThumbCacheFile(), info.path, downloadNextDeviceFile, count);
	}

	@Override
	public synchronized void copyFile(FileInfo info, boolean downloadNextDeviceFile, int count, boolean isDetail)
	{
		// The full file goes to info.getFileCache(). Progress arrives in transferFile() with the
		// FileInfo as tag.
		client.downloadFile(info, info.getFileCache(), info.path, downloadNextDeviceFile, count, isDetail);
	}

	/**
	 * Progress callback for full file downloads. Tags that are not a FileInfo are ignored. On
	 * completion the temporary output moves to the file's final location, and every report is
	 * dispatched with its size and offset.
	 */
	@Override
	public void transferFile(Object server, final File output, final String source, final long size, final long offset, final HashMap fileInfo, final TransferStatus status)
	{
		Logger.log("RemoteCameraHandler", "onFileTransfer: status: " + status + ", srcPath: " + source + ", sizeNow: " + size + ", sizeAll: " + offset + ", fileInfo: " + fileInfo);
		if (server == null || !(server instanceof FileInfo)) return;

		final FileInfo info = (FileInfo) server;

		// Media info is filled from the first report that has it, while no cached info exists. An
		// empty report marks the info as missing.
		if (!info.cacheExists)
		{
			if (fileInfo == null || fileInfo.size() == 0)
			{
				info.infoMissing = true;
			}
			else
			{
				Object res = fileInfo.get("resolution");
				info.resolution = res == null ? null : res.toString();
				Object time = fileInfo.get("duration");
				try
				{
					info.duration = time == null ? -1 : Integer.parseInt(time.toString());
				}
				catch (NumberFormatException e)
				{
				}
				Object frames = fileInfo.get("framerate");
				try
				{
					// Parsed as an integer here, so a decimal frame rate such as "29.97" throws
					// and leaves height unchanged.
					info.height = frames == null ? -1 : Integer.parseInt(frames.toString());
				}
				catch (NumberFormatException e)
				{
				}
				Object play = fileInfo.get("download_play");
				info.downloadPlay = play == null ? null : play.toString();

				info.createInfoFile();

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (AppConfig.removeUnsupportedFiles && info.isGpsPending() && fileManager.isDeletable(info))
						{
							FNFragmentManager.dispatchRemoveItem(info);
						}
					}
				}).start();
			}
		}
		if (status == TransferStatus.DOWNLOADED)
		{
			info.startTime = -1L;
			info.endTime = -1L;
			final File target = info.getFile();
			File parent = target.getParentFile();
			// If the folder cannot be created, the temporary output is deleted and the file is not
			// moved.
			if (parent.exists() || parent.mkdirs())
			{
				output.renameTo(target);
				fileManager.notifyMediaScanner(target);
				// When the camera's date cannot be set as the modification time, or does not
				// stick, the date is recorded through a FileInfo for the target.
				if (!target.setLastModified(info.date) || target.lastModified() != info.date)
				{
					FileInfo targetFile = new FileInfo(target);
					targetFile.updateFrom(info);
				}
			}
			else
			{
				output.delete();
			}
		}
		else
		{
			// While not finished, the size and offset from the report are kept in startTime and
			// endTime. Completion resets both to -1.
			info.startTime = size;
			info.endTime = offset;
		}
		FNFragmentManager.dispatchItemRange(info, size, offset, status);
		if (transferProgressDialog != null)
		{
			transferProgressDialog.bindFile(this, info, status, size, offset);
			if (status != TransferStatus.DOWNLOADING)
			{
				transferProgressDialog = null;
			}
		}
	}

	/**
	 * Thumbnail callback. It ignores DOWNLOADING and resolves the tag into a FileInfo: the object
	 * itself, or one built for "snapshot" and "event_download" tags, with offset used as the size.
	 * Finished thumbnails are moved into place on a worker thread. Unsupported ones go to the
	 * local thumbnail loader.
	 */
	@Override
	public void transferFileFlagged(final Object server, final File output, final String source, final long size, final long offset, final HashMap fileInfo, final boolean decodeIDR, final TransferStatus status)
	{
		Logger.log("RemoteCameraHandler", "onThumbTransfer: status: " + status + ", srcPath: " + source + ", sizeNow: " + size + ", sizeAll: " + offset + ", fileInfo: " + fileInfo);
		if (status == TransferStatus.DOWNLOADING) return;

		FileInfo info = null;
		if (server != null && server instanceof FileInfo)
		{
			info = (FileInfo) server;
		}
		else if (server != null && server instanceof String && server.equals("snapshot") && fileInfo.get("date") != null)
		{
			info = new FileInfo(source, fileInfo.get("date").toString(), offset, false);
		}
		else if (server != null && server instanceof String && server.equals("event_download"))
		{
			Object date = fileInfo.get("date");
			if (date != null)
			{
				info = new FileInfo(source, date.toString(), offset, false);
			}
			else
			{
				// no date reported, use the current time
				info = new FileInfo(source, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), offset, false);
			}
			// Any final status for an event thumbnail starts the full download with a progress
			// dialog.
			if (status != TransferStatus.DOWNLOADING)
			{
				transferProgressDialog = new DownloadDialog(MainActivity.instance);
				copyFile(info, true, 0, true);
			}
		}
		if (info == null) return;

		if (!info.cacheExists)
		{
			if (fileInfo == null || fileInfo.size() == 0)
			{
				info.infoMissing = true;
			}
			else
			{
				Object res = fileInfo.get("resolution");
				info.resolution = res == null ? null : res.toString();
				Object time = fileInfo.get("duration");
				try
				{
					info.duration = time == null ? -1 : Integer.parseInt(time.toString());
				}
				catch (NumberFormatException e)
				{
				}
				Object frames = fileInfo.get("framerate");
				try
				{
					info.height = frames == null ? -1 : Integer.parseInt(frames.toString());
				}
				catch (NumberFormatException e)
				{
				}
				Object play = fileInfo.get("download_play");
				info.downloadPlay = play == null ? null : play.toString();
				Object permission = fileInfo.get("permission");
				// Only this callback sets the locked flag from the report's permission.
				info.locked = permission != null && permission.equals("readonly");

				info.createInfoFile();

				final FileInfo current = info;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (AppConfig.removeUnsupportedFiles && current.isGpsPending() && fileManager.isDeletable(current))
						{
							FNFragmentManager.dispatchRemoveItem(current);
						}
					}
				}).start();
			}
		}
		// processing stays true while the thumbnail is decoded and moved. Every outcome clears it
		// again.
		if (status == TransferStatus.DOWNLOADED)
		{
			final FileInfo current = info;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					current.processing = true;
					// A thumbnail that needs IDR decoding and fails to decode is deleted, and
					// processing is cleared.
					if (decodeIDR && !ImageDecoder.decodeIdr(output))
					{
						current.processing = false;
						output.delete();
						Logger.log("RemoteCameraHandler", output.getAbsolutePath() + ", decodeIdr error");
					}
					else
					{
						final File target = current.getThumbFile();
						File parent = target.getParentFile();
						if (parent.exists() || parent.mkdirs())
						{
							// Snapshot and event thumbnails become the last file. Their temporary
							// folder is deleted after the move, unless it is the file's own folder
							// (both dates fall in the same second).
							if (server.equals("snapshot") || server.equals("event_download"))
							{
								lastFile = current;
								final File remove = output.getParentFile();
								output.renameTo(target);
								if (!remove.equals(parent))
									fileManager.deleteRecursive(remove);
							}
							else
							{
								output.renameTo(target);
							}
							current.processing = false;
							FNFragmentManager.dispatchItem(current);
						}
						else
						{
							current.processing = false;
							output.delete();
						}
					}
				}
			}).start();
		}
		else if (status == TransferStatus.DOWNLOAD_NOT_SUPPORT)
		{
			// the camera has no thumbnail, build one from the downloaded data
			thumbLoader.enqueue(server, output, source, info.duration, 440, 440, Bitmap.CompressFormat.JPEG, 50);
		}
	}

	/**
	 * Called when the client loses the session. The reconnect runs on a worker thread.
	 */
	@Override
	public void finish()
	{
		Logger.log("RemoteCameraHandler", "onDisconnected");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				reconnect(true, true);
			}
		}).start();
	}

	@Override
	public synchronized void clearFile(FileInfo info)
	{
		// Cancels both the client download and any queued local thumbnail build for the same path.
		client.cancelDownload(info == null ? null : info.path);
		thumbLoader.cancel(info != null ? info.path : null);
	}

	@Override
	public boolean canDelete(FileInfo info)
	{
		// Returns the client's isDownloading() answer for this file's path.
		return client.isDownloading(info == null ? null : info.path);
	}
}
