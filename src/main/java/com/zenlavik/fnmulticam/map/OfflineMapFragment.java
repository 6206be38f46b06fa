package com.zenlavik.fnmulticam.map;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.offlinemap.OfflineMapDownloadedAdapter;
import com.zenlavik.fnmulticam.offlinemap.OfflineMapSearchAdapter;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

/**
 * A screen for AMap offline maps that lists downloaded and downloading cities and lets the user
 * search cities through a SearchView. onCreate shows a progress dialog and creates the
 * OfflineMapManager; when the manager reports onVerifyComplete, the dialog is dismissed and the
 * city list is built. Opening search swaps the city list for a search list whose adapter is
 * rebuilt on every query change. Closing search, or pressing back while searching, swaps the lists
 * back and creates a new manager, whose verification rebuilds the city list. Each adapter that is
 * replaced has its timers cancelled first.
 */
public class OfflineMapFragment extends BaseFragment implements SearchView.OnQueryTextListener, OfflineMapManager.OfflineLoadedListener, OfflineMapManager.OfflineMapDownloadListener {
    private ScreenScaler screenAdapter;
    private ListView cityList;
    private TextView messageText;
    private ProgressDialog progressDialog;
    private OfflineMapManager offlineMapManager = null;
    /**
     * Both lists are reassigned from the manager in initList and stay empty until then.
     */
    public ArrayList<OfflineMapCity> downloadedCities = new ArrayList<OfflineMapCity>();
    private ArrayList<OfflineMapCity> downloadingCities = new ArrayList<OfflineMapCity>();

    private SearchView searchView;
    private ListView searchList;

    private TextView searchMessageText;
    private String tag = "DowloadOffMap";

    public static void show(boolean bAnim) {
        FNFragmentManager.showFragment(new OfflineMapFragment(), bAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dowload_off_map, container, false);
        // screenAdapter is created in onCreate, which the fragment lifecycle runs before
        // onCreateView.
        screenAdapter.scaleView(view);
        cityList = (ListView) view.findViewById(R.id.dowloadoffmap_list);
        searchList = (ListView) view.findViewById(R.id.search_list);

        messageText = (TextView) view.findViewById(R.id.messagetext);
        // Both message texts start hidden; initList and the adapters, which receive these views,
        // decide when to show them.
        messageText.setVisibility(View.GONE);
        searchMessageText = (TextView) view.findViewById(R.id.search_messagetext);
        searchMessageText.setVisibility(View.GONE);

        searchView = (SearchView) view.findViewById(R.id.searchbar);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search restores the city list and recreates the manager; returning false
                // lets SearchView clear and collapse itself as usual.
                searchMessageText.setVisibility(View.GONE);
                searchList.setVisibility(View.GONE);
                cityList.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                initOfflineMapManager();
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search runs a search with an empty key before any text is typed.
                searchList.setVisibility(View.VISIBLE);
                cityList.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                searchCities("");
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the bar itself also expands it through setIconified(false) and runs
                // the same empty search.
                searchList.setVisibility(View.VISIBLE);
                cityList.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                searchView.setIconified(false);
                searchCities("");
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setCoverMode(false);
        getActionBar().hideAll();
        getActionBar().setTitleListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setTitle(getString(R.string.fn_title_off_line_map));

        // An indeterminate dialog that stays up until onVerifyComplete dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, getResources().getText(R.string.msg_camera_configuring), true);
        // The fragment is both the download listener, given through the constructor, and the
        // loaded listener.
        offlineMapManager = new OfflineMapManager(getContext(), this);
        offlineMapManager.setOnOfflineLoadedListener(this);
        screenAdapter = new ScreenScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public void onVerifyComplete() {
        // Runs on each manager verification, including after initOfflineMapManager replaces the
        // manager.
        progressDialog.dismiss();
        initList();
    }

    private void searchCities(String key) {
        // Skipped while the fragment is not visible, so a query arriving then leaves the search
        // list unchanged.
        if (this.isVisible()) {
            searchList.setVisibility(View.VISIBLE);
            cityList.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            // The old adapter's row timers are cancelled, then detaching makes the list drop it
            // before the new one is set.
            if (searchList.getAdapter() != null) {
                ((OfflineMapSearchAdapter) searchList.getAdapter()).cancelTimers();
            }
            searchList.setAdapter(null);
            // Each query builds a fresh adapter over the manager's current downloaded-city list.
            ListAdapter adapter = new OfflineMapSearchAdapter(getActivity(), getContext(), searchList, key, searchMessageText, offlineMapManager.getDownloadOfflineMapCityList());
            searchList.setAdapter(adapter);
        }
    }

    private void initList() {
        // If the fragment is not visible when verification completes, no list is built even though
        // the dialog has already been dismissed.
        if (this.isVisible()) {
            downloadingCities = offlineMapManager.getDownloadingCityList();
            downloadedCities = offlineMapManager.getDownloadOfflineMapCityList();
            // With nothing downloaded or downloading, the message takes the place of the list and
            // the old adapter is removed.
            if (downloadedCities.size() == 0 && downloadingCities.size() == 0) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(getString(R.string.fn_off_line_map_message));
                if (cityList.getAdapter() != null) {
                    ((OfflineMapDownloadedAdapter) cityList.getAdapter()).cancelTimers();
                }
                cityList.setAdapter(null);
            } else {
                // getContext() is null once the fragment is detached; in that case the old adapter
                // is kept.
                if (getContext() != null) {

                    messageText.setText("");
                    // The replaced adapter's row timers are cancelled first.
                    if (cityList.getAdapter() != null) {
                        ((OfflineMapDownloadedAdapter) cityList.getAdapter()).cancelTimers();
                    }
                    ListAdapter adapter = new OfflineMapDownloadedAdapter(getActivity(), getContext(), downloadingCities, downloadedCities, cityList, messageText);
                    cityList.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Download-status callbacks are received but not acted on here.
     */
    @Override
    public void onCheckUpdate(boolean state, String name) {
    }

    @Override
    public void onDownload(int status, int progress, String cityName) {
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets SearchView carry out its default submit action.
        searchCities(s);
        messageText.setText("");
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        searchCities(s);
        messageText.setText("");
        return false;
    }

    @Override
    public void onRemove(boolean state, String s1, String s2) {
    }

    private void initOfflineMapManager() {
        // The manager is replaced and this fragment registered again, so the next onVerifyComplete
        // rebuilds the city list.
        offlineMapManager = new OfflineMapManager(getContext(), this);
        offlineMapManager.setOnOfflineLoadedListener(this);
    }


    @Override
    public void onBack() {
        // While search is showing, back leaves search instead of leaving the screen.
        if (searchList.getVisibility() == View.VISIBLE || searchMessageText.getVisibility() == View.VISIBLE) {
            searchMessageText.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            cityList.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            initOfflineMapManager();
            searchView.setIconified(true);
            // pause is called in both branches; here it is called on the manager just created by
            // initOfflineMapManager.
            offlineMapManager.pause();
        } else {
            offlineMapManager.pause();
            super.onBack();
        }
    }
}
