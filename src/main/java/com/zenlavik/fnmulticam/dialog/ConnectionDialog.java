/*
 * Connects to a camera through a chain of numbered steps handled on the main looper, with progress
 * shown in a non-cancelable dialog. Message 0 scans for a camera, 1 switches Wi-Fi to it, 2
 * disconnects it and 3 lists its files and registers it. Message 4 reports failure, 5 reveals a
 * Cancel button and 6 closes the dialog. Each step starts a worker thread that posts the next
 * message, and progress moves through 0, 25, 50, 75 and 100. connectDevice and connectSsid post
 * the first step and then block on this object's monitor until notifyResult records the outcome.
 * Workers poll the running flag and the dialog's shown state, so Cancel or dismissal ends the
 * chain.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.common.Logger;
import com.zenlavik.common.MacProvider;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.ScanListener;
import com.zenlavik.fnmulticam.error.AppSettings;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.util.ArrayList;

public class ConnectionDialog {
    private MacProvider wifiHelper;
    private Activity activity;
    private TextView firstLine;
    private TextView secondLine;
    private ProgressBar progressBar;
    private DialogBuilder progressDialog;
    /**
     * Outcome passed from notifyResult to the thread blocked in connectDevice or connectSsid.
     */
    private boolean result;
    /**
     * Set true when a connection starts and false by Cancel. Workers check it together with the
     * dialog's shown state before they go on.
     */
    private boolean running;
    /**
     * Camera being connected. It is chosen up front or filled in by the scan in step 0, and every
     * later step reads it.
     */
    private CameraDevice selectedDevice;
    /**
     * Non-null only for connectSsid. It makes step 0 wait for a remote camera that matches this
     * SSID instead of taking the first one found.
     */
    private String targetSsid;

    /**
     * Runs on the main looper so all view updates happen here. Blocking work is pushed to new
     * threads that post the next message back.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message first hides the Cancel button. Each step then queues message 5 to
            // bring it back, so Cancel appears only when a step is still running after its delay.
            progressDialog.setNegativeAction(null, null, true);
            switch (msg.what) {
                case 0:
                    removeMessages(5);     // remove cancel message
                    if (AppConfig.wifiMode || AppConfig.cameraMode)
                        secondLine.setText(activity.getString(R.string.fn_msg_wifi_scanning));
                    else
                        secondLine.setText(activity.getString(R.string.fn_msg_wifi_switching));
                    progressBar.setProgress(0);

                    // Polls once a second until the scan listener reports a match. If Cancel is
                    // pressed or the dialog goes away, it unregisters the listener and reports
                    // failure.
                    new Thread(new Runnable() {
                        public void run() {
                            final boolean[] connected = new boolean[1];
                            ScanListener listener = new ScanListener() {
                                @Override
                                public void onCamerasChanged(ArrayList<CameraDevice> cameras, ArrayList<CameraDevice> phones) {

                                    if (targetSsid != null) {     // SSID passed to us, connect to that one
                                        for (CameraDevice ce : cameras) {
                                            if (ce.source == CameraDevice.CameraSource.CAMERA_REMOTE &&
                                                    ce.matchesStreamPath(targetSsid)) {
                                                connected[0] = true;
                                                selectedDevice = ce;
                                                handler.sendEmptyMessage(1);
                                                CameraScanner.getInstance().removeListener(this);
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        // A device chosen by the caller counts as found once the
                                        // scan results contain it, as judged by equals.
                                        if (selectedDevice != null && cameras.contains(selectedDevice)) {
                                            connected[0] = true;
                                            handler.sendEmptyMessage(1);
                                            CameraScanner.getInstance().removeListener(this);
                                        } else {
                                            for (CameraDevice ce : cameras) {
                                                if (ce.source == CameraDevice.CameraSource.CAMERA_REMOTE) {  // pick first camera device found
                                                    connected[0] = true;
                                                    selectedDevice = ce;
                                                    // The found camera's name replaces the first line.
                                                    // The change is posted to the main thread because
                                                    // this text view is touched from the scan callback.
                                                    MyApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            firstLine.setText(selectedDevice.name);
                                                        }
                                                    });
                                                    handler.sendEmptyMessage(1);
                                                    CameraScanner.getInstance().removeListener(this);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            // Any match inside the listener sends message 1 and unregisters the
                            // listener itself, so the loop below only waits for the connected
                            // flag.
                            CameraScanner.getInstance().addListener(listener);

                            while (true) {
                                if (running && progressDialog.isContentShown()) {
                                    if (connected[0]) break;

                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) { }
                                } else {
                                    CameraScanner.getInstance().removeListener(listener);
                                	notifyResult(false);
                                    return;
                                }
                            }
                        }
                    }).start();
                    // In Wi-Fi or camera mode Cancel is offered at once during the scan. Otherwise
                    // it appears only after 5 seconds.
                    if (AppConfig.wifiMode || AppConfig.cameraMode)
                        sendEmptyMessage(5);
                    else
                        sendEmptyMessageDelayed(5, 5000);

                    break;
                case 1:
                    removeMessages(5);
                    secondLine.setText(activity.getString(R.string.fn_msg_wifi_switching));
                    progressBar.setProgress(25);
                    // The Wi-Fi switch is a two-state loop: state 0 issues the network switch, and
                    // state 1 waits for the scanner to report the joined camera.
                    new Thread(new Runnable() {
                        public void run() {
                            int state = 0;
                            while (true) {
                                if (running && progressDialog.isContentShown()) {
                                    if (state == 0) {
                                    	// A device that already has an ip skips the Wi-Fi switch
                                    	// and goes straight to step 2.
                                    	if (selectedDevice.ip != null) {
                                            handler.sendEmptyMessage(2);
                                            break;
                                        }
                                        if (selectedDevice.selectedIndex == -1) {
                                            Logger.log("ConnectionDialog", "can't found WiFi: " + selectedDevice);
                                            handler.sendEmptyMessage(4);
                                            break;
                                        }
                                        // Before switching networks, startCapture(true) is called
                                        // on the first remote camera in the connected-device list,
                                        // and only when Wi-Fi is enabled.
                                        if (wifiHelper.isWifiEnabled()) {
                                            for (CameraDevice c : CameraDevice.getConnectedDevices()) {
                                                if (c.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
                                                    c.startCapture(true);
                                                    break;
                                                }
                                            }
                                        }

                                        wifiHelper.connectNetwork(selectedDevice.selectedIndex);
                                        state = 1;
                                    } else {
                                        // While no camera is current, the loop sleeps a second and
                                        // checks again. Only a match, Cancel or dismissal ends the
                                        // wait.
                                        CameraDevice current = CameraScanner.getInstance().getCurrentWifiCamera();
                                        if (current != null) {
                                            if (current.equals(selectedDevice)) {
                                                handler.sendEmptyMessage(2);
                                                break;
                                            }
                                            String conn = current.toString();
                                            Logger.log("ConnectionDialog", "connected wrong WiFi: " + conn);
                                            // A different camera resets the loop to state 0, and
                                            // continue retries the switch at once, skipping the
                                            // one-second sleep.
                                            state = 0;
                                            continue;
                                        }
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) { }
                                } else {
                                	notifyResult(false);
                                    return;
                                }
                            }
                        }
                    }).start();
                    // If this step is still running after 5 seconds, Cancel is offered.
                    sendEmptyMessageDelayed(5, 5000);
                    break;
                case 2:
                    removeMessages(5);
                    secondLine.setText(activity.getString(R.string.fn_msg_camera_connecting));
                    progressBar.setProgress(50);
                    new Thread(new Runnable() {
                        public void run() {
                        	CommandResult result = null;
                        	// Only a device with an ip is disconnected; one without leaves result
                        	// null and falls to the failure path without an error code.
                        	if (selectedDevice.ip != null) {
	                            result = selectedDevice.disconnect();
                            }
                            // Success alone does not move on. If Cancel or dismissal happened in
                            // the meantime, the camera gets startCapture(false) and the run ends
                            // in failure.
                            if (result != null && result.success) {
                                if (running && progressDialog.isContentShown()) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    selectedDevice.startCapture(false);
                                    notifyResult(false);
                                }
                            } else {
                                // The failure message carries the camera's error code in its
                                // bundle when there is one, so step 4 can display it.
                                Message msg = new Message();
                                msg.what = 4;
                                if (result!= null && result.errorCode != null) {
                                    Bundle data = new Bundle();
                                    data.putInt("errorCode", result.errorCode);
                                    msg.setData(data);
                                }
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                    sendEmptyMessageDelayed(5, 5000);
                    break;
                case 3:
                    removeMessages(5);
                    secondLine.setText(activity.getString(R.string.fn_msg_camera_connecting));
                    progressBar.setProgress(75);
                    new Thread(new Runnable() {
                        public void run() {
                            // Listing files is the final check, and only its success counts as a
                            // connected camera.
                            CommandResult result = selectedDevice.listFiles();
                            if (result.success) {
                                if (running && progressDialog.isContentShown()) {
                                    // The camera is marked for refresh and added to the device
                                    // list before the waiting caller is released with true.
                                    // Message 6 then closes the dialog.
                                    selectedDevice.needsRefresh = true;
                                    CameraDevice.addDevice(selectedDevice, true);
                                    notifyResult(true);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                    handler.sendEmptyMessage(6);
                                } else {
                                    selectedDevice.startCapture(false);
                                    notifyResult(false);
                                }
                            } else {
                                // Any listing failure calls startCapture(false) on the camera
                                // before the failure is reported.
                                selectedDevice.startCapture(false);
                                Message msg = new Message();
                                msg.what = 4;
                                if (result.errorCode != null) {
                                    Bundle data = new Bundle();
                                    data.putInt("errorCode", result.errorCode);
                                    msg.setData(data);
                                }
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                    sendEmptyMessageDelayed(5, 5000);
                    break;
                case 4:
                    removeMessages(5);
                    // Example: errorCode -2 with wifiMode set shows the mapped message followed by
                    // " (-2)", closes the dialog at once and opens the not-supported dialog. Other
                    // codes leave the text up for 2 seconds.
                    Bundle data = msg.getData();
                    if (data != null && data.containsKey("errorCode"))
                        secondLine.setText(ErrorMessages.getErrorMessage(activity, data.getInt("errorCode")) + " (" + data.getInt("errorCode") + ")");
                    else
                        secondLine.setText(activity.getString(R.string.fn_msg_camera_disconnect));
                    progressBar.setProgress(100);
                    // The waiting caller is released before the dialog closes, so it can return
                    // while the error text is still on screen.
                    notifyResult(false);
                    int errorCode = 0;
                    // Outside Wi-Fi and camera mode the code is not read, and the dialog always
                    // closes after 2 seconds.
                    if (AppConfig.wifiMode || AppConfig.cameraMode)
                    	errorCode = data.containsKey("errorCode") ? data.getInt("errorCode") : 0;
                    if (!AppConfig.wifiMode && !AppConfig.cameraMode)
                        sendEmptyMessageDelayed(6, 2000);
                    else if (errorCode == -2) {
                    	sendEmptyMessageDelayed(6, 0);        // close immediately on non-supported devices
                        showNotSupported(activity);
                    }
                    else
                        sendEmptyMessageDelayed(6, 2000);
                    break;
                case 5:
                    // Cancel only sets running to false and releases the caller with false. Worker
                    // threads stop when they next check running.
                    progressDialog.setNegativeAction(activity.getString(R.string.fn_btn_cancel), new DialogBuilder.ButtonListener() {
                        @Override
                        public void onButtonClicked(DialogBuilder dialog, int which) {
                            running = false;
                        	notifyResult(false);
                        }
                    }, true);
                    break;
                case 6:
                    if (progressDialog.isContentShown())
                        progressDialog.dismissIfShown();
                    break;
            }
        }
    };

    /**
     * Finds a camera in the background, in this order: return if a remote camera is already
     * connected, else use the scanner's current Wi-Fi camera, else listen to scan results for one
     * second and take the first remote camera. It then asks the user or connects directly.
     */
    public static void autoConnect(final Activity activity) {
        if (AppConfig.wifiMode || AppConfig.cameraMode) {
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog2.show(activity, activity.getString(R.string.fn_title_progressdialog), activity.getString(R.string.fn_message_progressdialog));
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (CameraDevice c : CameraDevice.getConnectedDevices()) {
                    if (c.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
                        if (AppConfig.wifiMode || AppConfig.cameraMode)
                            ProgressDialog2.dismiss();
                        return;         // already connected, exit
                    }
                }

                CameraDevice foundCamera = CameraScanner.getInstance().getCurrentWifiCamera();
                if (foundCamera == null) {
                    // Each scan callback replaces the list, so after the one-second window it
                    // holds only the remote cameras from the latest callback.
                    final ArrayList<CameraDevice> foundCameras = new ArrayList<CameraDevice>();
                    ScanListener listener = new ScanListener() {
                        @Override
                        public void onCamerasChanged(ArrayList<CameraDevice> cameras, ArrayList<CameraDevice> phones) {
                            foundCameras.clear();
                            for (CameraDevice ce : cameras) {
                                if (ce.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
                                    foundCameras.add(ce);
                                }
                            }
                        }
                    };

                    CameraScanner.getInstance().addListener(listener);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    CameraScanner.getInstance().removeListener(listener);
                    if (foundCameras.size() > 0)    // grab the first found camera
                        foundCamera = foundCameras.get(0);
                }

                final CameraDevice foundDevice = foundCamera;
                // After 100 ms the progress indicator is removed, and the camera that was found,
                // if any, is either offered to the user or connected.
                MyApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.wifiMode || AppConfig.cameraMode)
                            ProgressDialog2.dismiss();

                        if (foundDevice != null) {

                            String val = Preferences.getString("auto_connect_setting", "off");
                            // The user is asked first only when auto_connect_setting is "off" and
                            // neither mode flag is set. Otherwise the connection starts straight
                            // away.
                            if (val.equals("off") && !AppConfig.wifiMode && !AppConfig.cameraMode) {

                                // The ${DEVICE_NAME} placeholder in the string resource is
                                // replaced with the camera's name.
                                String msg = activity.getString(R.string.fn_msg_connect_to_device).replace("${DEVICE_NAME}", foundDevice.name);

                                CheckBoxDialog.createWithTwoButtons(activity,
                                        activity.getString(R.string.fn_title_connect_to_device),
                                        msg,
                                        activity.getString(R.string.fn_msg_do_not_show_dialog),
                                        activity.getString(R.string.fn_btn_ok),
                                        activity.getString(R.string.fn_btn_cancel),
                                        new DialogBuilder.ButtonListener() {
                                            @Override
                                            public void onButtonClicked(DialogBuilder dialog, int which) {
                                                connectToDevice(activity, foundDevice);
                                            }
                                        },
                                        new DialogBuilder.ButtonListener() {

                                            @Override
                                            public void onButtonClicked(DialogBuilder dialog, int which) {

                                            }
                                        },
                                        new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                // Ticking the box writes "on" to the auto_reconnect
                                                // setting, and unticking writes "off".
                                                String set = isChecked ? "on" : "off";
                                                AppSettings.applySetting(AppSettings.getInstance().settings.get("auto_reconnect"), set, true);

                                            }
                                        });
                            } else {
                                connectToDevice(activity, foundDevice);
                            }
                        } else {
                            // When no camera is found, only Wi-Fi and camera mode tell the user,
                            // using the not-supported dialog.
                            if (AppConfig.wifiMode || AppConfig.cameraMode)
                                showNotSupported(activity);
                        }
                    }
                }, 100);
            }
        }).start();
    }

    /**
     * Builds and shows the non-cancelable progress dialog with the given name on its first line.
     * Because it creates and shows views, it belongs on the main thread. No step starts until
     * connectDevice or connectSsid is called.
     */
    private ConnectionDialog(Activity activity, String name) {
        wifiHelper = MacProvider.getInstance(activity);
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_progress, null);
        firstLine = (TextView) view.findViewById(R.id.txt_first);
        secondLine = (TextView) view.findViewById(R.id.txt_second);
        progressBar = (ProgressBar) view.findViewById(R.id.pb);
        firstLine.setText(name);
        secondLine.setText("");
        if (progressDialog != null && DialogBuilder.isDialogShowing())
            progressDialog.dismissIfShown();

        progressDialog = new DialogBuilder(activity)
                .setTitleText(activity.getString(R.string.fn_msg_camera_connecting_hint))
                .setCustomView(view)
                .setCancelableState(false);
        progressDialog.show();
    }

    /**
     * Shows the dialog on the calling thread, then runs the blocking connect on a new thread so
     * the main looper stays free to handle the step messages.
     */
    public static void connectToDevice(final Activity activity, final CameraDevice device) {
        final ConnectionDialog dialog = new ConnectionDialog(activity, device.name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                dialog.connectDevice(device);
            }
        }).start();
    }

    /**
     * Same as connectToDevice, but the target is matched by SSID during the scan.
     */
    public static void connectToSsid(final Activity activity, final String ssid) {
        final ConnectionDialog dialog = new ConnectionDialog(activity, ssid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                dialog.connectSsid(ssid);
            }
        }).start();
    }

    /**
     * Stores the outcome and wakes the thread waiting in connectDevice or connectSsid. In one run
     * it can be called more than once, for example by Cancel and then by a worker, and each call
     * overwrites result.
     */
    private void notifyResult(boolean val) {
        result = val;
        synchronized(this) {
            notify();
        }
    }

	/**
	 * Shows the dialog without starting a connection. The caller then runs connectDevice or
	 * connectSsid from a background thread.
	 */
	public static ConnectionDialog create(Activity activity, String name) {
		return new ConnectionDialog(activity, name);
	}

    /**
     * Shows a separate error dialog with a single OK button and no listener.
     */
    public static void showNotSupported(Activity activity) {
        DialogBuilder dlg = new DialogBuilder(activity)
            .setTitleText(activity.getString(R.string.fn_title_error))
            .setMessageText(activity.getString(R.string.fn_msg_error_not_support),
                    1)
            .setNeutralAction(activity.getString(R.string.btn_ok), null, true);
        dlg.show();
    }

    /**
     * Chooses the first step. Phones start at step 2 and skip the Wi-Fi steps, and a remote camera
     * already on the current Wi-Fi also starts at 2. Any other remote camera starts with the scan
     * at step 0.
     */
    public boolean connectDevice(CameraDevice device) {
        selectedDevice = device;
        targetSsid = null;
        running = true;
        if (device.source == CameraDevice.CameraSource.CAMERA_PHONE)
            handler.sendEmptyMessage(2);     // phones skip the Wi-Fi steps
        else if (device.source == CameraDevice.CameraSource.CAMERA_REMOTE) {
            CameraDevice current = CameraScanner.getInstance().getCurrentWifiCamera();
            if (current != null && current.equals(device)) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(0);
            }
        }
        // Blocks until notifyResult. Called from the main thread, this would stall the handler
        // that drives the steps.
        synchronized(this) {
            try {
                wait();
            } catch (InterruptedException e) {      }
        }
        return result;
    }

    /**
     * If the current Wi-Fi camera already matches the SSID, it is used and the run jumps to step
     * 2. Otherwise step 0 scans until a remote camera matches.
     */
    public boolean connectSsid(String ssid) {
        selectedDevice = null;
        targetSsid = ssid;
        running = true;
        CameraDevice current = CameraScanner.getInstance().getCurrentWifiCamera();
        if (current != null && current.matchesStreamPath(ssid)) {
            selectedDevice = current;
            handler.sendEmptyMessage(2);
        }
        else
            handler.sendEmptyMessage(0);     // start to scan for devices, SSID will be checked
        synchronized(this) {
            try {
                wait();
            } catch (InterruptedException e) {      }
        }

        return result;
    }
}
