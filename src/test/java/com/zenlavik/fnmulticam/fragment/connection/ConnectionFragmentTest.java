package com.zenlavik.fnmulticam.fragment.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.camera2.PhoneCameraDevice;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.ota.ApiUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** The camera list: the camera the phone's Wi-Fi is joined to, connecting, P2P links. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {
    private MainActivity activity;

    @Before
    public void openTheCameraList() throws Exception {
        CameraDevice.setConnectedDevices(new ArrayList<CameraDevice>());
        DialogBuilder.dismissCurrentDialog();
        ApiUrls.BASE = "http://127.0.0.1:9";
        AppHost.joinWifi("FNCAM", "0a:1b:2c:3d:4e:5f");
        activity = AppHost.startAtLive();
        click(AppHost.top(activity).getView().findViewById(R.id.img_add));
        assertTrue(AppHost.top(activity) instanceof ConnectionFragment);
        AppHost.await(() -> row("FNCAM") != null);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row that shows this camera, or null. */
    private View row(String name) {
        FNListView list = (FNListView) AppHost.top(activity).getView().findViewById(R.id.lv);
        for (int i = 0; i < list.getListChildCount(); i++) {
            View row = list.getChildView(i);
            if (row.findViewById(R.id.ll_item).isShown() && name.equals(((TextView) row.findViewById(R.id.txt_name)).getText().toString()))
                return row;
        }
        return null;
    }

    @Test
    public void listShowsTheCameraTheWifiIsJoinedTo() {
        View row = row("FNCAM");
        assertTrue(row.findViewById(R.id.img_connection).isShown());
        assertEquals(View.GONE, row.findViewById(R.id.img_setting).getVisibility());
    }

    @Test
    public void withThePlaceholderTileEachOfThreeCamerasKeepsItsOwnTile() {
        AppConfig.showDefaultCamera = true;
        try {
            ConnectionGroupLayout tiles = new ConnectionGroupLayout(activity);
            ArrayList<CameraDevice> cameras = new ArrayList<>();
            for (String name : new String[] {"A", "B", "C"}) {
                cameras.add(new PhoneCameraDevice(name));
                tiles.addCamera(cameras.get(cameras.size() - 1), R.color.connection_local_connected_bg);
            }
            assertEquals(cameras, tiles.getCameraList());
        } finally {
            AppConfig.showDefaultCamera = false;
        }
    }

    @Test
    public void connectingIsRefusedByTheLicenceCheck() throws Exception {
        click(row("FNCAM").findViewById(R.id.img_connection));
        // the camera is not asked: the app shows the refusal (-2) in the connection dialog
        AppHost.await(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_second)).getText().toString()
                .equals(activity.getString(R.string.fn_msg_unknown_error) + " (-2)"));
    }

    @Test
    public void sharedP2pLinkIsReadBackByAddLinkAndDeleted() throws Exception {
        // what the scanner does for a camera reported with a stored P2P link
        RemoteCameraHandler camera = (RemoteCameraHandler) CameraScanner.getInstance().getCurrentWifiCamera();
        camera.buildShareLink("0A:1B:2C:3D:4E:5F", "UID-1", "secret", "Garage", "p2p.example");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(AppHost.top(activity).getView().findViewById(R.id.img_add));
        AppHost.await(() -> row("FNCAM") != null && row("FNCAM").findViewById(R.id.img_share).isShown());

        click(row("FNCAM").findViewById(R.id.img_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String link = share.getStringExtra(Intent.EXTRA_TEXT);

        // the link is in the clipboard (as on the phone it was sent to): "add" reads it back
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", link));
        click(AppHost.top(activity).getView().findViewById(R.id.img_add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(link, ((EditText) ((ViewGroup) dialog.findViewById(R.id.view)).getChildAt(0)).getText().toString());
        click(dialog.findViewById(R.id.btn1));
        assertEquals(Collections.singleton("0A:1B:2C:3D:4E:5F|UID-1|secret|Garage|p2p.example"), Preferences.getP2pUids());
        // scrolled down to the cameras not found
        FNListView list = (FNListView) AppHost.top(activity).getView().findViewById(R.id.lv);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View added = row("Garage");
        assertTrue(added.findViewById(R.id.img_delete).isShown());

        click(added.findViewById(R.id.img_delete));
        assertNull(row("Garage"));
        assertTrue(Preferences.getP2pUids().isEmpty());
    }
}
