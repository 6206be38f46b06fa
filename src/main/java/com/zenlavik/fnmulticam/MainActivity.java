/*
 * Wires the app's global pieces at startup in a fixed order. The action bar goes to
 * FNFragmentManager, the camera scanner's Wi-Fi receiver is registered, remote discovery targets
 * are loaded from preferences, and then the launch fragment starts. Back presses, permission
 * results and returns from settings screens go to the fragment manager or to the pending camera
 * reconnect.
 */
package com.zenlavik.fnmulticam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenlavik.device.DeviceCredentials;
import com.zenlavik.device.RemoteDiscovery;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.LaunchFragment;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

/**
 * The single activity: hosts the action bar and the fragment stack, starts at the splash screen
 * and keeps the camera scanner's broadcast receiver registered while it lives.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Static handle for code outside the activity. It becomes null after onDestroy unless a newer
     * activity has already replaced it.
     */
    public static MainActivity instance;

    /** Camera to reconnect when a Wi-Fi or tethering settings screen (request code 0..2) returns. */
    public CameraDevice pendingCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        FNActionBar actionBar = (FNActionBar) findViewById(R.id.actionbar);
        actionBar.setMainLayout(findViewById(R.id.main));
        // Set up before any fragment is started below.
        FNFragmentManager.init(this, actionBar);
        CameraScanner.getInstance().registerWifiReceiver();
        saveState();
        LaunchFragment.start(true);
    }

    @Override
    protected void onDestroy() {
        CameraScanner.getInstance().unregisterWifiReceiver();
        // A newer activity may already have set instance while this one is recreated, so only this
        // activity's own reference is cleared.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The fragment stack gets the back press first, and the activity handles it only when
        // nothing consumed it.
        if (!FNFragmentManager.dispatchBack())
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FNFragmentManager.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reconnects whatever the result code, so backing out of the settings screen still
        // retries. The camera is cleared so a later result does not connect again.
        if (requestCode >= 0 && requestCode <= 2 && pendingCamera != null) {
            ConnectionDialog.connectToDevice(this, pendingCamera);
            pendingCamera = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the stored P2P links ("mac|uid|password|name|domain") to remote discovery as its
     * targets, after one is added or a cached camera is deleted.
     */
    public void saveState() {
        ArrayList<DeviceCredentials> targets = new ArrayList<>();
        for (String entry : Preferences.getP2pUids()) {
            // The '|' is escaped because it means alternation in a regex. e.g. "m|u|p|n|d" gives a
            // target from m, u and p, and entries with fewer than three parts are skipped.
            String[] parts = entry.split("\\|");
            if (parts.length >= 3)
                targets.add(new DeviceCredentials(parts[0], parts[1], parts[2]));
        }
        // The full list is rebuilt from preferences on every call and handed over as an array.
        RemoteDiscovery.getInstance(this).setTargets(targets.toArray(new DeviceCredentials[targets.size()]));
    }

    /** Called after the P2P domain or uid changed: the discovery targets are set again. */
    public void refresh() {
        saveState();
    }
}
