/*
 * Shows firmware in a two-page pager: page 0 lists all firmware and page 1 only firmware whose
 * file has been downloaded, each page with a tab image that is highlighted while selected. Each
 * page selection, including the one forced in onResume, starts a new firmware check through
 * OtaManager. otaCallback swaps the single returned FirmwareInfo into firmwareList and posts
 * updateFirmwareList to the main thread, which rebuilds both ItemGroups and refreshes
 * GroupPagerAdapter. Back leaves selection mode first, and otherwise returns to the folder screen
 * when the fragment was opened through open().
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavik.ota.Callbacks;
import com.zenlavik.ota.OtaManager;
import com.zenlavik.common.Logger;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.dialog.ProgressDialog2;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment2;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;

import java.io.File;
import java.util.ArrayList;

public class FirmwareFragment extends BaseFragment {

    /**
     * Static, so the last selected page outlives this fragment instance and is restored by the
     * next one in onResume.
     */
    private static int currentPage = 0;

    private ScreenScaler scaler;
    private ImageView allTab;
    private ImageView downloadedTab;
    private LinearLayout tabLayout;
    private FNViewPager viewPager;
    private ArrayList<FirmwareInfo> firmwareList;
    private ArrayList<ItemGroup> groups;
    private GroupPagerAdapter pagerAdapter;
    private boolean ready;
    private boolean fromFolder; // back button handling
    private boolean selectionMode;

    public FirmwareFragment() {

    }

    /**
     * The only path shown that sets fromFolder; a fragment built with the plain constructor falls
     * back to the default back handling.
     */
    public static void open(Context context, boolean fadeIn) {
        FirmwareFragment fragment = new FirmwareFragment();
        fragment.fromFolder = true;
        FNFragmentManager.showFragment(fragment, fadeIn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        // Group 0 backs the "all" page and group 1 the "downloaded" page. Tab clicks,
        // onPageSelected and updateFirmwareList all rely on this order.
        groups = new ArrayList<>();
        groups.add(new ItemGroup(new ArrayList<Item>()));
        groups.add(new ItemGroup(new ArrayList<Item>()));

        // The adapter is created here rather than in onCreateView, so it outlives the view;
        // onDestroyView detaches it from the pager.
        pagerAdapter = new GroupPagerAdapter(getActivity(), groups);
        pagerAdapter.setItemClickListener(popupItemClickListener);
        pagerAdapter.setItemLongClickListener(itemLongClickListener);

        firmwareList = new ArrayList<>();

        ready = true;

        selectionMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setCoverMode(false);
        getActionBar().hideAll();
        getActionBar().setTitleListener(null, false);
        getActionBar().setLeftIcon(0, null);
        getActionBar().show();

        View rootView = inflater.inflate(R.layout.fragment_fw_management, null);
        scaler.scaleView(rootView);

        tabLayout = (LinearLayout) rootView.findViewById(R.id.ll_tab);
        viewPager = (FNViewPager) rootView.findViewById(R.id.vp);

        allTab = (ImageView) rootView.findViewById(R.id.img_all);
        downloadedTab = (ImageView) rootView.findViewById(R.id.img_downloaded);
        allTab.setOnClickListener(tabClickListener);
        downloadedTab.setOnClickListener(tabClickListener);
        // The adapter is handed the new pager each time the view is created, because the earlier
        // pager went away with the old view.
        pagerAdapter.setViewPager(viewPager);

        viewPager.setAdapter(pagerAdapter);
        showContent();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        viewPager.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is attached before the page is restored, so the setCurrentItem call below
        // reports the change to it.
        viewPager.setOnPageChangeListener(pageChangeListener);
        // The pager does not report a page that is already current. In that case onPageSelected is
        // called directly, so the tabs are highlighted and the firmware is loaded in both cases.
        if (viewPager.getCurrentItem() != currentPage) {
            viewPager.setCurrentItem(currentPage, false);

        } else {
            pageChangeListener.onPageSelected(currentPage);
        }
    }

    @Override
    public void onList(ArrayList<CameraDevice> deviceList) {

    }

    @Override
    public void onLists(ArrayList<FileInfo> deviceList, ArrayList<FileInfo> computerList) {

    }

    @Override
    public void onFlaggedItems(boolean flagged, ArrayList<FileInfo> fileList) {

    }

    @Override
    public void onItem(FileInfo file) {

    }

    @Override
    public void onItemRange(FileInfo file, long initValue, long progress, TransferStatus status) {

    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Tab 0 and tab 1 map straight to the two pages; the resulting onPageSelected does the
            // highlighting and loading.
            if (id == R.id.img_all) {
                viewPager.setCurrentItem(0);

            } else if (id == R.id.img_downloaded) {
                viewPager.setCurrentItem(1);

            } else if (id == R.id.img_left) {

            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Remembers the page in the static field for the next onResume. Positions other than 0
            // and 1 leave the tab highlights unchanged but still trigger a load.
            currentPage = position;
            switch (position) {
                case 0:
                    allTab.setSelected(true);
                    downloadedTab.setSelected(false);
                    break;

                case 1:
                    allTab.setSelected(false);
                    downloadedTab.setSelected(true);
                    break;
            }
            loadFirmware();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private GroupPagerAdapter.ItemClickListener popupItemClickListener = new GroupPagerAdapter.ItemClickListener() {
        @Override
        public void onFirmwareClick(ItemGroup group, int position, FirmwareInfo firmware) {
            Logger.info("FWFragment", "position: " + position + ", onPopupItemClick: " + firmware);
        }
    };

    private GroupPagerAdapter.ItemLongClickListener itemLongClickListener = new GroupPagerAdapter.ItemLongClickListener() {
        @Override
        public boolean onFirmwareLongClick(ItemGroup group, int position, FirmwareInfo firmware) {
            Logger.info("FWFragment", "position: " + position + ", onItemLongClick: " + firmware);
            return true;
        }
    };

    private View.OnClickListener noFilesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyApplication.showToast(R.string.fn_msg_no_files, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Enabling hides the tabs and shows a selected-count title. Disabling restores the tabs and
     * content. The shown code calls it only from onBack, with enabled false.
     */
    private void setSelectionMode(boolean enabled, int page, boolean reset) {
        selectionMode = enabled;
        pagerAdapter.setSelectionMode(enabled, page, reset);
        if (enabled) {
            tabLayout.setVisibility(View.GONE);
            updateSelectionTitle();
            getActionBar().hideAll();

        } else {
            tabLayout.setVisibility(View.VISIBLE);
            getActionBar().setTitleListener((FNActionBar.ActionBarListener) null,false);
            showContent();
        }
    }

    /**
     * The "downloaded" page lists only the firmware whose file is in the app's files folder,
     * where downloads go. Each page gets its own Item objects, so selecting
     * an item on one page leaves the other untouched.
     */
    private void updateFirmwareList(ArrayList<FirmwareInfo> newFirmwareList) {
        firmwareList = newFirmwareList;

        ArrayList<Item> all = groups.get(0).items;
        ArrayList<Item> downloaded = groups.get(1).items;
        all.clear();
        downloaded.clear();
        // Each firmware yields one Item on page 0 and, if its filename exists in the app files
        // folder, a separate Item on page 1.
        for (FirmwareInfo firmware : newFirmwareList) {
            all.add(new Item(firmware));
            if (!new File(MyApplication.getAppContext().getFilesDir(), firmware.filename).exists())
                continue;
            downloaded.add(new Item(firmware));
        }
        // Also closes ProgressDialog2, since a finished list is the end of a load.
        pagerAdapter.notifyDataSetChanged();
        ProgressDialog2.dismiss();
    }

    private void showContent() {
        viewPager.setVisibility(View.VISIBLE); // show pager
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void updateSelectionTitle() {
        ArrayList selected = pagerAdapter.getSelectableItems();
        // The count is the size of pagerAdapter.getSelectableItems(), placed between the
        // "selected" and "files" strings.
        getActionBar().setTitleAndMsg(getString(R.string.fn_msg_selected) + " " + selected.size() + " " + getString(R.string.fn_msg_files), null);
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null,false);
    }

    /**
     * A new OtaManager is created for every check; the answer arrives later through otaCallback
     * rather than as a return value.
     */
    private void loadFirmware() {
        final OtaManager otaManager = new OtaManager(getActivity(), otaCallback);
        otaManager.checkFirmware("1");
    }

    @Override
    public void onBack() {
        // Back first leaves selection mode and goes no further. Only outside selection mode does
        // it leave the screen, to the folder view or through the base handling.
        if (selectionMode) {
            setSelectionMode(false, -1, false);

        } else {
            if (fromFolder) {
                FolderFragment2.launchFolder(getContext(), true, true);

            } else {
                super.onBack();
            }
        }
    }

    final Callbacks.ClientCallback otaCallback = new Callbacks.ClientCallback() {
        @Override
        public void onDeviceResult(boolean success, final FirmwareInfo firmware) {
            if (firmware != null) {
                Logger.debug("FWFragment", "onNewFwInfo: name = " + firmware.name + ", url = " + firmware.downloadUrl);
                if (firmware != null) {
                    // Each check answers with the whole record, so it replaces the list
                    // rather than adding to it.
                    firmwareList.clear();
                    firmwareList.add(firmware);
                    // The UI rebuild is posted to the main thread, because updateFirmwareList
                    // touches the adapter and the dialog.
                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFirmwareList(firmwareList);
                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onFailed() {

        }

        @Override
        public void onProgress(long i) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onRequestResult(boolean success, SoftwareInfo info) {

        }
    };
}
