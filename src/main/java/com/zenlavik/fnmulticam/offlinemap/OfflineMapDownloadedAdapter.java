/*
 * Backs a list of offline map cities that are being downloaded or are already downloaded. The list
 * is laid out as section title rows followed by city rows, and downloads are driven for the rows
 * in the downloading section. Tapping a downloading row's action button arms its ViewHolder. That
 * row's timer task then pings a fixed host on background threads and, once a ping has succeeded or
 * four have been started, posts the result to the UI thread, which asks the OfflineMapManager to
 * download the city. Manager callbacks update on-screen rows matched by their displayed name.
 * Finish and removal callbacks rebuild the list by installing a fresh adapter after cancelling
 * every row timer this one started.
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the adapter and the listener of its own OfflineMapManager, so callbacks arrive at
 * the instance that built the rows. The replacement adapter built by reloadList creates a manager
 * of its own.
 */
public class OfflineMapDownloadedAdapter extends BaseAdapter implements OfflineMapManager.OfflineLoadedListener, OfflineMapManager.OfflineMapDownloadListener {

    private String logTag = "GaodeMapOfflineDownloadedAdapter";

    /**
     * Read only when reloadList builds the replacement adapter and when ScreenScaler is created;
     * inflation, strings and the dialog use context.
     */
    private Activity activity;
    private Context context;
    private ScreenScaler screenScaler;

    /**
     * Replaced by the constructor argument; its size fixes which row indexes getView treats as
     * downloading rows.
     */
    private ArrayList<OfflineMapCity> downloadingCities = new ArrayList<OfflineMapCity>();
    private ArrayList<OfflineMapCity> downloadedCities = new ArrayList<OfflineMapCity>();
    /**
     * Flat row model: index 0 is a title row, indexes 1 to downloadingCities.size() hold the
     * downloading cities, then come two title rows, then the downloaded cities. getView relies on
     * this layout to find the downloading rows by index alone.
     */
    private ArrayList<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();
    /**
     * Every ViewHolder this adapter has inflated, kept so cancelTimers can stop each row's timer;
     * nothing removes entries, so it only grows.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

    /**
     * Created per adapter with this instance as download listener; reloadList also reads the
     * current city lists from it.
     */
    private OfflineMapManager offlineMapManager;

    private TextView messageView;
    /**
     * Owned by the hosting screen; reloadList swaps the adapter on listView and writes the
     * empty-list message into messageView.
     */
    private ListView listView;

    /**
     * Builds the list: section headers followed by the downloading and the downloaded cities.
     */
    public OfflineMapDownloadedAdapter(Activity activity,Context context, ArrayList<OfflineMapCity> downloadingCities, ArrayList<OfflineMapCity> downloadedCities, ListView listView, TextView messageView) {
        this.context = context;
        this.activity = activity;
        // Passed to ScreenScaler, which getView uses to scale every newly inflated row.
        screenScaler = new ScreenScaler(activity, 1080, 1920, 0);

        // The references are stored, not copied, so getView's downloading-range check sees the
        // same size the constructor laid out.
        this.downloadingCities = downloadingCities;
        this.downloadedCities = downloadedCities;
        this.listView = listView;
        this.messageView = messageView;

        // Registering this instance for both listener interfaces routes onDownload, onRemove and
        // the load callbacks back here.
        offlineMapManager = new OfflineMapManager(context, this);
        offlineMapManager.setOnOfflineLoadedListener(this);

        // Placeholder cities that carry only a display name; getView gives rows whose version is
        // the empty string the title styling.
        OfflineMapCity dowloading = new OfflineMapCity();
        OfflineMapCity upDataMap = new OfflineMapCity();
        OfflineMapCity download = new OfflineMapCity();

        // The order fixes row indexes: with downloading cities A and B and downloaded city C,
        // cityList becomes [title, A, B, title, title, C], so getView treats positions 1 and 2 as
        // downloading rows.
        dowloading.setCity(context.getString(R.string.fn_off_line_map_item_dowloading));
        cityList.add(dowloading);
        cityList.addAll(downloadingCities);

        upDataMap.setCity(context.getString(R.string.fn_off_line_map_item_updatamap));
        cityList.add(upDataMap);

        download.setCity(context.getString(R.string.fn_off_line_map_item_dowload));
        cityList.add(download);

        cityList.addAll(downloadedCities);
    }

    /**
     * Per-row state shared between the UI thread (getView, click handlers, posted results) and the
     * row's timer thread (DownloadPollTask). It lives as long as the inflated view and is reused
     * for whatever position that view is bound to next.
     */
    private class ViewHolder {
        /**
         * True from a start tap until a pause tap or a connect error; handleDownloadResult
         * requests a download only while it is still true.
         */
        public boolean isDownloading = false;
        /**
         * Set by the first start tap of a polling round so repeated taps don't reset pollCount;
         * cleared on the UI thread when the result is handled.
         */
        public boolean isStarted = false;
        /**
         * Each holder owns its own timer thread, so the number of threads grows with the rows
         * inflated until cancelTimers runs.
         */
        public Timer timer = new Timer(true);
        /**
         * Ticks elapsed in the current polling round: values 0 to 3 start pings and 4 forces a
         * report.
         */
        public int pollCount = 0;
        /**
         * Gate for DownloadPollTask: while false, ticks do nothing at all.
         */
        public boolean isPolling = false;
        /**
         * Index the view is currently bound to. getView rewrites it on every bind, and both the
         * delete listener and handleDownloadResult read it.
         */
        public int position;
        public TextView nameView;
        public TextView sizeView;
        public TextView infoView;
        public ImageView actionButton;
        public ImageView deleteButton;

        public ProgressBar progressBar;
    }

    /**
     * Runs every second on the row's timer thread and turns the holder's polling flag into a
     * bounded series of pings followed by exactly one report.
     */
    private class DownloadPollTask extends TimerTask {
        ViewHolder holder;
        /**
         * Position at the time the row was inflated; it is not updated when the view is recycled
         * for another position.
         */
        int position;
        /**
         * Written by ping threads and read on the timer thread. Nothing sets it back to false, so
         * after one success, later rounds on this row report on their first tick.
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
                    // Each ping gets its own thread so a slow ping doesn't block the timer. Its
                    // result is seen on a later tick, not on this one.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connected = pingServer();
                        }
                    }).start();
                } else {
                    // Reached on the tick after a ping succeeds, or when pollCount is 4. A round
                    // starting at 0 starts pings on ticks 0 to 3 and reports on the fifth tick,
                    // about four seconds in.
                    handleDownloadResult(holder, connected, position);
                    holder.isPolling = false;
                    holder.pollCount = 0;
                }

                // This also runs after the reset, so pollCount is 1 after a report; a start tap
                // puts it back to 0 only when isStarted is false.
                holder.pollCount++;
            }
        }
    }

    /**
     * Divides by 1024 per step and stops at the first unit under 1024, with two decimals. For
     * example, 1536 gives 1.50 KB, 5242880 gives 5.00 MB, and 512 gives 0.50 KB since bytes are
     * never shown. String.format uses the default locale, so the decimal separator can differ.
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
     * Rebuilds the screen from the manager's current lists. It stops this adapter's row timers and
     * detaches it, then either shows the empty message or installs a new adapter, which lays the
     * rows out again and starts its own manager and timers.
     */
    private void reloadList() {
        cancelTimers();
        listView.setAdapter(null);
        ArrayList<OfflineMapCity> downloadingCities = new ArrayList<OfflineMapCity>();
        ArrayList<OfflineMapCity> downloadedCities = new ArrayList<OfflineMapCity>();

        downloadingCities = offlineMapManager.getDownloadingCityList();
        downloadedCities = offlineMapManager.getDownloadOfflineMapCityList();
        // With no city in either list, the list stays without an adapter and the message is shown
        // instead.
        if (downloadingCities.size() == 0 && downloadedCities.size() == 0) {
            listView.setAdapter(null);
            messageView.setText(context.getString(R.string.fn_off_line_map_message));
        } else {
            listView.setAdapter(new OfflineMapDownloadedAdapter(activity,context, downloadingCities, downloadedCities, listView, messageView));
        }
    }

    /**
     * Returns the row to its idle look (start icon, delete shown, no progress) and shows a
     * non-cancelable warning whose OK listener does nothing. Must run on the UI thread, and
     * context must be an Activity or the cast throws ClassCastException.
     */
    private void showConnectError(final ViewHolder holder) {
        // Update UI
        holder.isDownloading = false;
        holder.actionButton.setImageResource(R.drawable.file_download_start);
        holder.infoView.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);

        // Show dialog
        DialogBuilder dialog = new DialogBuilder((Activity)context);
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
     * Called on the timer thread; the work is posted to the action button so it runs on the UI
     * thread, where views and the manager may be used. If the user paused meanwhile, isDownloading
     * is false and nothing happens. Otherwise, a good ping asks the manager for the city's
     * download, and a failed ping or an AMapException shows the connect error.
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
                            // The position is read from the holder, which getView updates each
                            // time the row view is bound.
                            offlineMapManager.downloadByCityCode(cityList.get(holder.position).getCode());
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
     * Runs one system ping to a fixed host and blocks until it exits, returning true only for exit
     * code 0. An IOException while starting the process or an interruption while waiting yields
     * false. It is called only from the short-lived threads DownloadPollTask starts.
     */
    private boolean pingServer() {
        boolean success = false;
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 gaode.com");

            // wait for the ping to finish
            int mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue " + mExitValue);
            if (mExitValue == 0) {
                success = true;
            }

        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            System.out.println(" Exception:" + ignore);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        }
        return success;
    }

    @Override
    public int getCount() {
        // Title rows are counted along with the cities.
        return cityList.size();
    }

    @Override
    public Object getItem(int position) {
        return cityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only new views get a timer and a delete listener; recycled views keep both and just
        // receive the new position below.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_offlinemap, null);
            screenScaler.scaleView(view);
            holder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar_offlinemap);

            holder.sizeView = (TextView) view.findViewById(R.id.item_file_size);
            holder.infoView = (TextView) view.findViewById(R.id.map_info);
            holder.nameView = (TextView) view.findViewById(R.id.item_cityname);
            holder.actionButton = (ImageView) view.findViewById(R.id.but_dowload_offlinemap);
            holder.deleteButton = (ImageView) view.findViewById(R.id.but_delete_dowload_offlinemap);
            // The listener is attached only when the view is created and reads the position the
            // view currently shows from the holder.
            final ViewHolder rowHolder = holder;
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offlineMapManager.remove(cityList.get(rowHolder.position).getCity());
                }
            });

            // One daemon timer per inflated row, ticking every 1000 ms from now on. It is
            // cancelled by cancelTimers when this adapter is replaced.
            holder.timer.schedule(new DownloadPollTask(holder, position), 0, 1000);
            // Registered so cancelTimers can reach this row's timer.
            holders.add(holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        } // end new View
        // Set on every bind so the listeners and the timer task act on the city now shown, not the
        // one the view was created for.
        holder.position = position;

        // Title rows hide sizes, buttons and progress and use the title background.
        if (cityList.get(position).getVersion().equals("")) {
            view.setBackgroundResource(R.drawable.setting_item_title_bg);
            holder.nameView.setText(cityList.get(position).getCity());
            holder.nameView.setTextColor(context.getResources().getColor(R.color.off_line_map_title));
            holder.sizeView.setVisibility(View.GONE);
            holder.infoView.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);

        } else {
            // Downloaded rows show name and size with only the delete button.
            holder.nameView.setText(cityList.get(position).getCity());
            holder.sizeView.setText(formatSize(cityList.get(position).getSize()));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.off_line_map_city));

            holder.nameView.setVisibility(View.VISIBLE);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.infoView.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }

        // Index 0 is the first title, so the downloading rows are positions 1 to
        // downloadingCities.size(). With three downloading cities, positions 1, 2 and 3 match, and
        // position 4, the next title, does not. Matching rows overwrite the styling above and show
        // both buttons.
        if (position > 0 && position <= downloadingCities.size()) {
            holder.nameView.setText(cityList.get(position).getCity());
            holder.sizeView.setText(formatSize(cityList.get(position).getSize()));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.off_line_map_city));

            // The icon follows the holder's flag, which belongs to the view and is not reset when
            // the view moves to another position.
            holder.actionButton.setImageResource(holder.isDownloading ? R.drawable.file_download_pause : R.drawable.file_download_start);
            holder.deleteButton.setImageResource(R.drawable.file_quick_delete);

            holder.nameView.setVisibility(View.VISIBLE);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.infoView.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);

            final ViewHolder clickHolder = holder;
            // A new listener is attached on each bind. Rows outside this range keep any listener
            // from a recycled view, but their action button is hidden.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickHolder.isDownloading) {
                        // Pause download
                        clickHolder.isDownloading = false;
                        clickHolder.isPolling = false;
                        clickHolder.pollCount = 0;

                        clickHolder.actionButton.setImageResource(R.drawable.file_download_start);
                        clickHolder.infoView.setVisibility(View.GONE);
                        clickHolder.actionButton.setVisibility(View.VISIBLE);
                        clickHolder.deleteButton.setVisibility(View.VISIBLE);
                        clickHolder.progressBar.setVisibility(View.GONE);

                        // No timer is stopped here; the cleared isPolling makes later ticks idle.
                        offlineMapManager.pause();

                    } else {
                        // Start download
                        clickHolder.isDownloading = true;
                        clickHolder.actionButton.setImageResource(R.drawable.file_download_pause);
                        clickHolder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_waiting));
                        clickHolder.infoView.setVisibility(View.VISIBLE);
                        clickHolder.actionButton.setVisibility(View.VISIBLE);
                        clickHolder.deleteButton.setVisibility(View.GONE);
                        clickHolder.progressBar.setVisibility(View.VISIBLE);

                        clickHolder.isPolling = true;
                        // Repeated start taps within one round keep pollCount, so the round still
                        // ends after at most four pings.
                        if (!clickHolder.isStarted) {
                            clickHolder.isStarted = true;
                            clickHolder.pollCount = 0;
                        }
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onDownload(int status, int completecode, String downName) {

        for (int i = 0; i < listView.getChildCount(); i++) {
            // Every child's tag is the ViewHolder set in getView.
            ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();
            if (holder.nameView.getText().equals(downName)) {
                // status codes reported by OfflineMapManager
                switch (status) {
                    case 4:
                        // Cancels this adapter's timers and swaps in a fresh one built from the
                        // manager's lists.
                        reloadList();
                        break;
                    case 0:
                        holder.actionButton.setImageResource(R.drawable.file_download_pause);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_downloading));
                        holder.progressBar.setProgress(completecode);
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.deleteButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);

                        break;
                    case -1:
                    case 102:
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_error));
                        holder.actionButton.setImageResource(R.drawable.file_download_start);
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.deleteButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        break;
                    case 101:
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_exception_network));
                        holder.actionButton.setImageResource(R.drawable.file_download_start);
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.deleteButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        break;
                    case 2:
                        // Fixes the bar's range before the progress values of later 0 or 1
                        // callbacks arrive.
                        holder.progressBar.setMax(100);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_waiting));
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.deleteButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        holder.actionButton.setImageResource(R.drawable.file_download_pause);
                        holder.infoView.setText(context.getResources().getString(R.string.fn_title_offline_map_upzip));
                        holder.progressBar.setProgress(completecode);
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.deleteButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);

                        break;
                    case 1002:
                        reloadList();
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
        if (removeStatus) {
            reloadList();
        }
    }

    @Override
    public void onVerifyComplete() {

    }

}
