/*
 * Shows the camera connection screen: a group layout of up to four camera tiles above a list split
 * into connected, switchable and not-found sections. The list is rebuilt by refreshList from
 * CameraDevice.getConnectedDevices() and from the discovered and not-found lists that the scanner
 * listener passes in while the fragment is resumed. Switch, tile and item callbacks add cameras to
 * the group layout or remove them, and each camera's needsRefresh flag records which ones belong
 * there across rebuilds. Leaving through onBack moves the tiled cameras to the front of the
 * connected devices, then opens the live screen. A pasted share link can register a remote camera,
 * which then joins the not-found section.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.ScanListener;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.setting.SettingsFragment;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.util.ArrayList;

public class ConnectionFragment extends BaseFragment {
    private ScreenScaler previewHelper;
    /**
     * Holds the tiles for the selected cameras; the code around it keeps at most four, checked
     * with getCameraCount() < 4 or getChildCount() > 3.
     */
    private ConnectionGroupLayout cameraGroupLayout;
    private ImageView wifiButton;
    private ImageView addButton;
    private FNListView listView;
    private ConnectionAdapter adapter;
    /**
     * Backing list for the adapter, rebuilt from scratch on every refreshList call and then
     * announced with notifyDataSetChanged.
     */
    private ArrayList<ConnectionItem> items;

    /**
     * Replaced by the list the scanner hands to onCamerasChanged, and cleared in onPause.
     */
    private ArrayList<CameraDevice> discoveredCameras;

    /**
     * Also replaced by the scanner callback; onDeleteClick and the share-link dialog remove
     * entries from it or add them between scans.
     */
    private ArrayList<CameraDevice> notFoundCameras;

    private ClipboardManager clipboardManager;
    /**
     * Tapping a tile removes it and turns the matching list switch off, but only while
     * AppConfig.connectionLocked is false; when locked the tap does nothing.
     */
    private ConnectionGroupLayout.CameraClickListener onCameraClickListener = new ConnectionGroupLayout.CameraClickListener() {
        @Override
        public void onCameraClick(CameraDevice camera) {
            if (!AppConfig.connectionLocked) {
                cameraGroupLayout.removeCamera(camera);
                adapter.turnOffSwitch(camera);
            }
        }
    };

    /**
     * Registered only between onResume and onPause, so scan results arrive only while the screen
     * is visible.
     */
    private ScanListener cameraListener = new ScanListener() {
        @Override
        public void onCamerasChanged(ArrayList<CameraDevice> discoveredCameras, ArrayList<CameraDevice> notFoundCameras) {
            ConnectionFragment.this.discoveredCameras = discoveredCameras;
            ConnectionFragment.this.notFoundCameras = notFoundCameras;
            refreshList();
        }
    };

    /**
     * Receives the per-row actions from the adapter: switch changes, connect, disconnect,
     * settings, folder, delete and share.
     */
    private ConnectionAdapter.ConnectionListener itemListener = new ConnectionAdapter.ConnectionListener() {
        @Override
        public boolean onSwitchChange(final CameraDevice camera, boolean on) {
            // Returns true unless the switch was turned on while the layout already held four
            // cameras, in which case nothing is added and false goes back to the adapter.
            boolean result = true;
            if (on) {
                if (cameraGroupLayout.getCameraCount() < 4) {
                    // needsRefresh marks the camera as belonging in the group layout, so
                    // refreshList and onCreateView put it back after a rebuild.
                    camera.needsRefresh = true;
                    if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE)
                        cameraGroupLayout.addCamera(camera, R.color.connection_local_connected_bg);
                    else
                        cameraGroupLayout.addCamera(camera, R.color.connection_remote_connected_bg);
                } else
                    result = false;
            } else {
                camera.needsRefresh = false;
                cameraGroupLayout.removeCamera(camera);
            }
            return result;
        }

        @Override
        public void onConnect(final CameraDevice camera) {
            // Does nothing while another dialog is open, so a second tap cannot start a second
            // connection attempt.
            if (!DialogBuilder.isDialogShowing()) {
                final ConnectionDialog dialog = ConnectionDialog.create(getActivity(), camera.name);

                // connectDevice runs on a worker thread; the switch is flipped back on the main
                // thread, and only if the connection succeeded and the layout still has room for
                // another tile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.connectDevice(camera) && cameraGroupLayout.getCameraCount() < 4) {
                            MyApplication.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.turnOnSwitch(camera);
                                }
                            });
                        }
                    }
                }).start();
            }
        }


        @Override
        public void onDisconnect(final CameraDevice camera) {
            // Clears needsRefresh first so later rebuilds do not re-add the tile, then calls
            // startCapture(true) on a new thread so the UI thread does not wait for it.
            camera.needsRefresh = false;
            cameraGroupLayout.removeCamera(camera);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.startCapture(true);
                }
            }).start();

        }

        @Override
        public void onSettingsClick(CameraDevice camera) {
            // Phone cameras open the settings screen with a null camera; every other source passes
            // the camera itself.
            if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                SettingsFragment.show(null, false);
            } else {
                SettingsFragment.show(camera, false);
            }
        }

        @Override
        public void onFolderClick(CameraDevice camera) {
            // Opens a folder only when the camera reports it can enter playback mode: the phone's
            // local media path, an OTG camera's root file, or another camera's root path.
            if (camera.canEnterMode(true, CameraDevice.CaptureMode.MODE_PLAYBACK)) {
                if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                    FolderFragment.show(getActivity(), FolderFragment.LocationType.TYPE_LOCAL, MyApplication.mediaPath, null, null, null, null, false);
                } else {
                    if (camera.source == CameraDevice.CameraSource.CAMERA_OTG) {
                        FolderFragment.show(getActivity(), FolderFragment.LocationType.TYPE_CAMERA, null, camera.connection.rootFile, camera, null, null, false);
                    } else {
                        FolderFragment.show(getActivity(), FolderFragment.LocationType.TYPE_CAMERA, camera.connection.rootPath, null, camera, null, null, false);
                    }
                }
            }
        }

        @Override
        public void onDeleteClick(CameraDevice camera) {
            // Only remote handlers can be deleted: the cached entry is removed, app state saved,
            // and the camera dropped from the not-found list before the list is rebuilt.
            if (camera instanceof RemoteCameraHandler) {
                ((RemoteCameraHandler) camera).removeCachedCamera();
                MainActivity.instance.saveState();
                notFoundCameras.remove(camera);
                refreshList();
            }
        }

        @Override
        public void onShareClick(CameraDevice camera) {
            // Shares the camera's url as plain text through the system chooser; a camera without a
            // url is ignored.
            if (camera.url != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, camera.url);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.fn_title_p2p_link_share)));
            }
        }
    };

    public static void showFragment(boolean bAnimation) {
        BaseFragment fragment = new ConnectionFragment();
        FNFragmentManager.showFragment(fragment, bAnimation);
    }

    /**
     * Rebuilds items in three sections (a connected header and rows, a switchable header and rows,
     * and a not-found header and rows only if that list is non-empty) and syncs the group layout
     * with the connected devices.
     */
    private void refreshList() {
        items.clear();

        // Phone cameras are listed first, the others follow in their original order
        ArrayList<CameraDevice> connectedCameras_temp = new ArrayList<>();
        // Each phone camera is inserted at index local, which grows by one, so phones stay in
        // their own order; for example connected [R1, P1, R2, P2] becomes [P1, P2, R1, R2].
        int local = 0;
        for (CameraDevice camera : CameraDevice.getConnectedDevices()) {
            if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                connectedCameras_temp.add(local, camera);
                ++local;
            } else {
                connectedCameras_temp.add(camera);
            }
        }

        items.add(new ConnectionItem(getString(R.string.fn_item_connected)));
        for (CameraDevice camera : connectedCameras_temp) {
            if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                items.add(new ConnectionItem(ConnectionItem.ConnectionType.TYPE_CONNECTED, camera, R.drawable.connection_local_connected_bg));
            } else {
                items.add(new ConnectionItem(ConnectionItem.ConnectionType.TYPE_CONNECTED, camera, R.drawable.connection_remote_connected_bg));
            }
        }


        // Drops tiles whose camera is no longer connected before adding any, so freed slots can be
        // reused in the next loop.
        ArrayList<CameraDevice> cameraHandlers = cameraGroupLayout.getCameraList();
        for (CameraDevice handler : cameraHandlers) {
            if (!connectedCameras_temp.contains(handler)) {
                cameraGroupLayout.removeCamera(handler);
            }
        }

        // Re-reads the layout's list after the removals so the contains check below sees the
        // current tiles.
        cameraHandlers = cameraGroupLayout.getCameraList();
        for (CameraDevice camera : connectedCameras_temp) {
            // Stops filling once the layout has four children; cameras later in the order are left
            // out even if needsRefresh is set.
            if (cameraGroupLayout.getChildCount() > 3) {
                break;
            }

            if (camera.needsRefresh) {
                if (!cameraHandlers.contains(camera)) {
                    if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                        cameraGroupLayout.addCamera(camera, R.color.connection_local_connected_bg);
                    } else {
                        cameraGroupLayout.addCamera(camera, R.color.connection_remote_connected_bg);
                    }
                }
            }
        }

        // Scanned cameras that are not connected yet; phones and the current Wi-Fi camera go to the front
        ArrayList<CameraDevice> switchable_temp = new ArrayList<>();
        boolean found;
        // Phones are inserted at phoneIndex, which grows by one each time; the current Wi-Fi
        // camera is also inserted at phoneIndex without growing it, so later phones go in front of
        // it. For example P1, W, P2 gives [P1, P2, W], with other cameras appended after.
        int phoneIndex = 0;
        final CameraDevice currentWifi = CameraScanner.getInstance().getCurrentWifiCamera();
        for (CameraDevice scanned : discoveredCameras) {
            found = false;
            if (scanned.ip != null) {
                // A scanned camera counts as already connected when its ip matches a connected
                // camera's ip; cameras with a null ip are never matched and always listed as
                // switchable.
                for (CameraDevice camera : connectedCameras_temp) {
                    if (camera.ip != null) {
                        if (camera.ip.equals(scanned.ip)) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            // Only scanned cameras that did not match a connected camera by ip become switchable
            // rows.
            if (!found) {
                if (scanned.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                    switchable_temp.add(phoneIndex, scanned);
                    ++phoneIndex;
                } else {
                    if (currentWifi != null && currentWifi.equals(scanned))
                        switchable_temp.add(phoneIndex, scanned);
                    else
                        switchable_temp.add(scanned);
                }
            }
        }

        items.add(new ConnectionItem(getString(R.string.fn_item_switchable)));

        for (CameraDevice camera : switchable_temp) {
            items.add(new ConnectionItem(ConnectionItem.ConnectionType.TYPE_SWITCHABLE, camera, R.drawable.connection_switchable_bg));
        }

        // The not-found header is added only when there is at least one entry; the switchable
        // header is always shown, even with no rows.
        if (notFoundCameras.size() > 0) {
            items.add(new ConnectionItem(getString(R.string.fn_item_not_found)));
            for (CameraDevice camera : notFoundCameras) {
                items.add(new ConnectionItem(ConnectionItem.ConnectionType.TYPE_NOT_FOUND, camera, R.drawable.connection_switchable_bg));
            }
        }


        // Nothing reaches the list view until this call, because all the steps above only change
        // the shared items list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onList(ArrayList<CameraDevice> cameras) {
        refreshList();
    }

    @Override
    public void onBack() {
        // Reorders the connected devices so the tiled cameras come first, in tile order, then
        // stores the result back before the live screen opens.
        ArrayList<CameraDevice> connectedCameras = CameraDevice.getConnectedDevices();
        int cameraNum = 0;

        // Move the cameras shown in the group layout to the front, in their layout order
        ArrayList<CameraDevice> cameraHandlers = cameraGroupLayout.getCameraList();
        for (CameraDevice handler : cameraHandlers) {
            // Example: connected [A, B, C, D] and tiles [C, A]; C at index 2 moves to 0, giving
            // [C, A, B, D]; A is then already at 1. Tiled cameras not in the connected list are
            // skipped and do not use up a front slot.
            int index = connectedCameras.indexOf(handler);
            if (index != -1) {
                connectedCameras.add(cameraNum, connectedCameras.remove(index));
                ++cameraNum;
            }
        }
        CameraDevice.setConnectedDevices(connectedCameras);
        LiveFragment.showFragment(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // The scaler is built for a 1080 by 1920 portrait layout and is applied to the inflated
        // view in onCreateView.
        previewHelper = new ScreenScaler(getActivity(), 1080, 1920, 0);

        // items and the adapter are created once here and kept across view recreation;
        // onCreateView only attaches the adapter to the new list view.
        items = new ArrayList<>();
        adapter = new ConnectionAdapter(getActivity(), items);

        // Both lists start empty so refreshList can run in onResume before any scan result has
        // arrived.
        discoveredCameras = new ArrayList<>();
        notFoundCameras = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to portrait to match the 1080 by 1920 scaling basis.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitleAndMsg(getString(R.string.fn_title_camera_list), null);
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().hideAll();
        getActionBar().setLeftIcon(-1, null);
        // The right action-bar icon leaves the screen through onBack, which also stores the tile
        // order.
        getActionBar().setRightIcon1(R.drawable.connection_btn_go, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        getActionBar().setCoverMode(false);
        getActionBar().show();

        View view = inflater.inflate(R.layout.fragment_connection, null);
        previewHelper.scaleView(view);

        cameraGroupLayout = (ConnectionGroupLayout) view.findViewById(R.id.group_layout);
        wifiButton = (ImageView) view.findViewById(R.id.img_wifi);
        addButton = (ImageView) view.findViewById(R.id.img_add);
        listView = (FNListView) view.findViewById(R.id.lv);

        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(R.color.transparent);
        // The listener and list view are handed to the adapter before setAdapter, so rows created
        // on the first layout pass already have their callbacks.
        adapter.setListener(itemListener);
        adapter.setListView(listView);
        cameraGroupLayout.setOnCameraClickListener(onCameraClickListener);

        listView.setAdapter(adapter);

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiIntent);
            }
        });

        // The add button is shown and wired only when p2p sharing is enabled; otherwise it is
        // hidden with GONE and takes no space.
        if (AppConfig.p2pShareEnabled) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText editText = new EditText(getContext());

                    // Prefill with a share link from the clipboard, if there is one
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    // Each step checks for null or emptiness because the clipboard may hold no
                    // clip, no items, or a non-text item.
                    if (clipData != null) {
                        if (clipData.getItemCount() > 0) {
                            CharSequence clipChars = clipData.getItemAt(0).getText();
                            if (clipChars != null) {
                                String clipText = clipChars.toString();
                                if (clipText.startsWith("examplecam://p2pshare?")) {
                                    editText.setText(clipText);
                                }
                            }
                        }
                    }

                    new DialogBuilder(getActivity())
                            .setTitleText(getString(R.string.fn_title_p2p_link_enter))
                            .setCustomView(editText)
                            .setNegativeAction(getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
                                @Override
                                public void onButtonClicked(DialogBuilder dialog, int button) {
                                    String url = editText.getText().toString();
                                    String p2pDomain = null;
                                    String p2pUid = null;
                                    String p2PPassword = null;
                                    String name = null;
                                    String macAddr = null;
                                    // Link format: scheme://p2pshare?<Base64 of the &-separated key=value fields>
                                    String[] splitStr = url.split("://");
                                    // Each split checks its length and expected prefix; any
                                    // mismatch leaves the fields null, so the error toast below is
                                    // shown instead of registering a camera.
                                    if (splitStr.length >= 2 && splitStr[0].equals("examplecam")) {
                                        String[] splitStr2 = splitStr[1].split("\\?");
                                        if (splitStr2.length >= 2 && splitStr2[0].equals("p2pshare")) {
                                            try {
                                                // Base64.decode throws IllegalArgumentException on
                                                // malformed input, which the catch below swallows;
                                                // the decoded bytes are turned into a String with
                                                // the platform default charset.
                                                byte[] bytes = Base64.decode(splitStr2[1].getBytes(), Base64.NO_WRAP);
                                                splitStr2[1] = new String(bytes);
                                                String[] splitStr3 = splitStr2[1].split("&");
                                                // At least five &-separated fields are needed and
                                                // are read by position: domain, uid, password, name
                                                // and MAC address. A field whose key prefix does not
                                                // match stays null.
                                                if (splitStr3.length >= 5) {
                                                    if (splitStr3[0].startsWith("SELECT_KEY_P2P_DOMAIN="))
                                                        p2pDomain = splitStr3[0].replace("SELECT_KEY_P2P_DOMAIN=", "");
                                                    if (splitStr3[1].startsWith("SELECT_KEY_P2P_UID="))
                                                        p2pUid = splitStr3[1].replace("SELECT_KEY_P2P_UID=", "");
                                                    if (splitStr3[2].startsWith("SELECT_KEY_P2P_PASSWORD="))
                                                        p2PPassword = splitStr3[2].replace("SELECT_KEY_P2P_PASSWORD=", "");
                                                    if (splitStr3[3].startsWith("SELECT_KEY_NAME="))
                                                        name = splitStr3[3].replace("SELECT_KEY_NAME=", "");
                                                    if (splitStr3[4].startsWith("SELECT_KEY_MAC_ADDR="))
                                                        macAddr = splitStr3[4].replace("SELECT_KEY_MAC_ADDR=", "");
                                                }
                                            } catch (IllegalArgumentException e) {

                                            }
                                        }
                                    }
                                    // All five fields must be present; a single missing one
                                    // rejects the whole link.
                                    if (p2pDomain != null && p2pUid != null && p2PPassword != null && name != null && macAddr != null) {
                                        RemoteCameraHandler handler = new RemoteCameraHandler(name, macAddr, null);
                                        handler.saveCameraToCache();

                                        int index = 0;
                                        // The domain field can hold several entries separated by
                                        // semicolons; only the first is passed with true. For
                                        // example "a;b" gives ("a", true) and then ("b", false).
                                        String[] domains = p2pDomain.split(";");
                                        for (String domain : domains) {
                                            Preferences.setP2pDomainOtus(domain, index++ == 0);
                                        }

                                        Preferences.addP2pUid(macAddr, p2pUid, p2PPassword, name, p2pDomain);
                                        MainActivity.instance.saveState();
                                        // Removing first, which uses equals, keeps the camera from
                                        // being listed twice when the same link is added again; it
                                        // ends up as the last not-found entry.
                                        notFoundCameras.remove(handler);
                                        notFoundCameras.add(handler);
                                        refreshList();
                                    } else
                                        MyApplication.showToast(getString(R.string.fn_msg_p2p_link_error), Toast.LENGTH_SHORT);
                                }
                            }, true)
                            .setPositiveAction(getString(R.string.fn_btn_cancel), null, true)
                            .show();
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }

        // Fills the new layout with connected cameras whose needsRefresh flag is set, up to four
        // children, so tiles come back after the view is recreated.
        for (CameraDevice camera : CameraDevice.getConnectedDevices()) {
            if (cameraGroupLayout.getChildCount() > 3) {
                break;
            }
            if (camera.needsRefresh) {
                if (camera.source == CameraDevice.CameraSource.CAMERA_PHONE) {
                    cameraGroupLayout.addCamera(camera, R.color.connection_local_connected_bg);
                } else {
                    cameraGroupLayout.addCamera(camera, R.color.connection_remote_connected_bg);
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter before the view is torn down; onCreateView attaches it again.
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Unregisters before clearing the lists, so no scan callback can refill them after they
        // are cleared.
        CameraScanner.getInstance().removeListener(cameraListener);

        discoveredCameras.clear();
        notFoundCameras.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds first with the lists cleared in onPause, showing only connected cameras until
        // the listener registered next delivers a scan.
        refreshList();

        CameraScanner.getInstance().addListener(cameraListener);
    }
}
