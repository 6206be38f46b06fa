/*
 * Lists the offline map cities whose names contain a search text, showing the size and a
 * start/pause button on each row. Downloads start the same way as in the downloaded list. A tap
 * arms the row's polling flag, and the row's one-second timer pings a fixed host on background
 * threads. A posted result then asks the OfflineMapManager to download the city code at the row's
 * current position. Rows are held in three parallel lists of name, size and code sharing one
 * index, and manager callbacks update on-screen rows matched by displayed name. cancelTimers stops
 * the per-row timers when the adapter is dropped.
 */
package com.zenlavik.fnmulticam.offlinemap;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with its own OfflineMapManager, so the city lookup, the download requests and
 * the progress callbacks all go through this instance.
 */
public class OfflineMapSearchAdapter extends BaseAdapter implements OfflineMapManager.OfflineLoadedListener, OfflineMapManager.OfflineMapDownloadListener {

    private String logTag = "GaodeOfflineMap";
    private Context context;
    private ScreenScaler screenScaler;

    private ArrayList<String> cityNames = new ArrayList<String>();
    private List<Long> citySizes = new ArrayList<Long>();
    /**
     * Parallel lists: index i in cityNames, citySizes and cityCodes describes the same row, and
     * getCount uses cityNames alone, so all three must always be appended together.
     */
    private ArrayList<String> cityCodes = new ArrayList<String>();
    private ArrayList<String> downloadedNames = new ArrayList<String>();
    /**
     * Every holder inflated, kept so cancelTimers can reach each row timer.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

    /**
     * Used only to mark rows already downloaded, compared by city name.
     */
    private ArrayList<OfflineMapCity> downloadedCities = new ArrayList<OfflineMapCity>();
    private OfflineMapManager offlineMapManager;

    private TextView messageView;
    private ListView listView;

    /**
     * Collects the offline map cities whose name contains the searched text.
     */
    public OfflineMapSearchAdapter(Activity activity,Context context, ListView listView, String textSearched, TextView messageView, ArrayList<OfflineMapCity> downloadedCities) {
        this.context = context;
        // Passed to ScreenScaler, which getView uses to scale each newly inflated row.
        screenScaler = new ScreenScaler(activity, 1080, 1920, 0);
        offlineMapManager = new OfflineMapManager(context, this);
        offlineMapManager.setOnOfflineLoadedListener(this);
        this.downloadedCities = downloadedCities;
        this.messageView = messageView;
        this.listView = listView;

        // An empty search leaves all lists empty, so the list has no rows and the message view is
        // left untouched.
        if (!textSearched.equals("")) {
            boolean dataFound = false;
            // Matching is a case-sensitive substring test through indexOf: searching "an" matches
            // any name containing "an" but not one containing only "An".
            for (int i = 0; i < offlineMapManager.getOfflineMapCityList().size(); i++) {
                int x = offlineMapManager.getOfflineMapCityList().get(i).getCity().indexOf(textSearched);
                if (x > -1) {
                    cityNames.add(offlineMapManager.getOfflineMapCityList().get(i).getCity());
                    citySizes.add(offlineMapManager.getOfflineMapCityList().get(i).getSize());
                    cityCodes.add(offlineMapManager.getOfflineMapCityList().get(i).getCode());
                    dataFound = true;
                }
            }
            // With no match, a single placeholder row keeps the lists non-empty while the list
            // view itself is hidden.
            if (!dataFound) {
                addNoResultItem();
            } else {
                this.messageView.setText("");
            }
        }

    }

    /**
     * Per-row state reused across positions; getView clears the download flags whenever the view
     * moves to a different position.
     */
    private class ViewHolder {
        public TextView nameView;
        public TextView sizeView;
        public TextView infoView;
        public ImageView actionButton;
        public ImageView deleteButton;
        public ProgressBar progressBar;
        public boolean isDownloading = false;
        public boolean isStarted = false;
        /**
         * Each holder owns its own timer thread, so the thread count grows with the rows inflated
         * until cancelTimers runs.
         */
        public Timer timer = new Timer(true);
        public int pollCount = 0;
        public boolean isPolling = false;
        /**
         * Starts at -1, which no real position equals, so the first bind always runs the reset in
         * getView.
         */
        public int position = -1;
    }

    /**
     * Same round as in the downloaded list: ticks with pollCount 0 to 3 start a ping thread unless
     * one has succeeded, and the next tick reports. The report uses holder.position read at that
     * moment, not the inflation-time position.
     */
    private class DownloadPollTask extends TimerTask {
        ViewHolder holder;
        int position;
        /**
         * Written by ping threads; nothing sets it back to false, so after one success, later
         * rounds on this row report on their first tick.
         */
        boolean connected = false;

        public DownloadPollTask(ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void run() {
            if (holder.isPolling) {
                // Ping up to four times, then report the result
                if (holder.pollCount != 4 && !connected) {
                    // Each ping runs on its own thread; its result is seen on a later tick.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connected = pingServer();
                        }
                    }).start();

                } else {
                    handleDownloadResult(holder, connected, holder.position);
                    holder.isPolling = false;
                    holder.pollCount = 0;
                }

                // Runs after the reset as well, so pollCount is 1 after a report until a new start
                // tap resets it.
                holder.pollCount++;
            }
        }
    }

    /**
     * Same 1024-step formatting as in the downloaded list; the placeholder size -1 of the
     * no-result row formats as -0.00 KB.
     */
    private String formatSize(long size) {
        String result = "";

        double kb = ((double) size) / 1024;
        if (kb < 1024) {
            result = String.format("%.2f KB", kb);
        } else {
            double mb = kb / 1024;
            if (mb < 1024) {
                result = String.format("%.2f MB", mb);
            } else {
                double gb = mb / 1024;
                result = String.format("%.2f GB", gb);
            }
        }

        return result;
    }

    /**
     * Cancels the timers of all rows this adapter has inflated; called before it is replaced.
     */
    public void cancelTimers() {
        for (ViewHolder oldHolder : holders) {
            oldHolder.timer.cancel();
        }
    }

    /**
     * Appends one empty entry to each of the three lists so they stay aligned, hides the list and
     * shows the no-result message instead.
     */
    private void addNoResultItem() {
        listView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        cityNames.add("");
        citySizes.add((long) -1);
        cityCodes.add("");
        messageView.setText(context.getString(R.string.fn_title_no_offline_map_searched));
    }

    /**
     * Restores the idle icon and hides the progress; the caller sets the info text.
     */
    private void resetHolder(ViewHolder holder) {
        holder.actionButton.setImageResource(R.drawable.file_download_start);
        holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Posted to the UI thread from the timer thread. The download is started by the city code at
     * the position the row view is currently bound to.
     */
    private void handleDownloadResult(final ViewHolder holder, final boolean connected, final int position) {
        holder.actionButton.post(new Runnable() {
            @Override
            public void run() {
                // Clearing isStarted lets the next start tap begin a fresh round at pollCount 0.
                holder.isStarted = false;

                if (connected) {
                    try {
                        if (holder.isDownloading) {
                            // If getView rebinds the view to another position before this runs,
                            // isDownloading has been cleared, so no download is requested for the
                            // wrong city.
                            offlineMapManager.downloadByCityCode(cityCodes.get(position));
                        }
                    } catch (AMapException e) {
                        showConnectError(holder);
                        e.printStackTrace();
                    }
                } else {
                    if (holder.isDownloading) {
                        showConnectError(holder);
                    }
                }
            }
        });
    }

    /**
     * Returns the row to idle and shows a non-cancelable warning whose OK listener does nothing.
     * It runs on the UI thread through handleDownloadResult, and context must be an Activity or
     * the cast throws ClassCastException.
     */
    private void showConnectError(final ViewHolder holder) {
        // Update UI
        holder.isDownloading = false;
        holder.actionButton.setImageResource(R.drawable.file_download_start);
        holder.infoView.setText("");
        holder.progressBar.setVisibility(View.GONE);

        // Show dialog
        DialogBuilder dialog = new DialogBuilder((Activity) context);
        dialog.setTitleText(context.getString(R.string.title_warning));
        dialog.setMessageLeft(context.getString(R.string.fn_dialog_ota_internet_connect_fail_title));
        dialog.setCancelableState(false);
        dialog.setNeutralAction(context.getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder dialog, int which) { }
        }, true);
        dialog.show();
    }

    /**
     * One blocking ping to a fixed host, returning true only for exit code 0. It returns false if
     * the process can't start or the wait is interrupted, and it runs only on the threads
     * DownloadPollTask starts.
     */
    private boolean pingServer() {
        boolean success = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 gaode.com");
            int mExitValue = mIpAddrProcess.waitFor();
            if (mExitValue == 0) {
                success = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public int getCount() {
        // The no-result placeholder counts as one row.
        return cityNames.size();
    }

    @Override
    public Object getItem(int position) {
        return cityNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_offlinemap, null);
            screenScaler.scaleView(view);

            holder.nameView = (TextView) view.findViewById(R.id.item_cityname);
            holder.sizeView = (TextView) view.findViewById(R.id.item_file_size);
            holder.infoView = (TextView) view.findViewById(R.id.map_info);
            holder.actionButton = (ImageView) view.findViewById(R.id.but_dowload_offlinemap);
            holder.deleteButton = (ImageView) view.findViewById(R.id.but_delete_dowload_offlinemap);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar_offlinemap);

            // One daemon timer per inflated row, firing every 1000 ms until cancelTimers. Its
            // task reads the position the holder is currently bound to.
            holder.timer.schedule(new DownloadPollTask(holder, position), 0, 1000);
            holders.add(holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        } // end new View

        // Title
        holder.nameView.setText(cityNames.get(position));
        // Sizes come from the parallel list at the same index as the name.
        holder.sizeView.setText(formatSize(citySizes.get(position)));
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.GONE);

        // A recycled view moving to another city drops the previous city's download state, so a
        // pause icon or polling round never carries over. For example, a view that showed row 3
        // while downloading and is rebound to row 10 comes back idle.
        if (holder.position != position) {
            holder.position = position;
            holder.isDownloading = false;
            holder.isPolling = false;
            holder.isStarted = false;
            holder.pollCount = 0;
            holder.infoView.setText("");
        }

        // Check Downloaded
        for (int i = 0; i < downloadedCities.size(); i++) {
            // Rows whose name matches a downloaded city show the downloaded text and hide the
            // download button. That text is cleared when the view is reused for another position.
            if (cityNames.get(position).equals(downloadedCities.get(i).getCity())) {
                holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_downloaded));
                holder.actionButton.setVisibility(View.INVISIBLE);
            }
        }

        // Progress is hidden on every bind; onDownload shows it again on the next progress
        // callback for this row.
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.setMax(100);

        holder.actionButton.setImageResource(holder.isDownloading ? R.drawable.file_download_pause : R.drawable.file_download_start);

        final ViewHolder clickHolder = holder;
        // Attached on every bind so the captured holder is this view's; the city acted on is read
        // from holder.position when the result is handled.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickHolder.isDownloading) {
                    // Pause download
                    clickHolder.isDownloading = false;
                    clickHolder.isPolling = false;
                    clickHolder.pollCount = 0;

                    clickHolder.actionButton.setImageResource(R.drawable.file_download_start);
                    clickHolder.infoView.setText("");
                    clickHolder.progressBar.setVisibility(View.GONE);

                    // No timer is stopped; the cleared isPolling makes later ticks idle.
                    offlineMapManager.pause();
                } else {
                    // Start download
                    clickHolder.isDownloading = true;
                    clickHolder.actionButton.setImageResource(R.drawable.file_download_pause);
                    clickHolder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_waiting));

                    clickHolder.isPolling = true;
                    // Taps within an unfinished round keep the current pollCount, so the round
                    // still ends after at most four pings.
                    if (!clickHolder.isStarted) {
                        clickHolder.isStarted = true;
                        clickHolder.pollCount = 0;
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDownload(int status, int completecode, String downName) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Each child's tag is the holder set in getView.
            ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();
            if (holder.nameView.getText().equals(downName)) {
                // status codes reported by OfflineMapManager
                switch (status) {
                    case 4:
                        holder.actionButton.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_downloaded));

                        downloadedNames.add(downName);
                        break;
                    case 0:
                        holder.progressBar.setProgress(completecode);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_downloading));
                        break;
                    case 1:
                        holder.progressBar.setProgress(completecode);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_upzip));
                        break;
                    case 2:
                        holder.progressBar.setMax(100);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_waiting));
                        break;
                    case -1:
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_error));
                        resetHolder(holder);
                        break;
                    case 101:
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_exception_network));
                        resetHolder(holder);
                        break;
                    case 1002:
                        holder.actionButton.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name) {
    }

    @Override
    public void onRemove(boolean removeStatus, String removeName, String removeCode) {
    }

    @Override
    public void onVerifyComplete() {

    }
}
