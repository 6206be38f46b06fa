/*
 * Binds firmware Items to list rows that show the name, version, date and, unless
 * setHideDownload(true) was called, a download button. The first tap on the button creates an
 * OtaManager stored in the row's ViewHolder and starts downloading firmware.filename from
 * firmware.downloadUrl. A second tap while a download runs cancels it. The OtaManager callbacks
 * post their UI changes to the main thread, and each one first checks that the holder still shows
 * the same FirmwareInfo. Because rows are recycled, holder.downloading and holder.firmware carry
 * state from one bind to the next, which getView reconciles before binding.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.ota.Callbacks;
import com.zenlavik.ota.OtaManager;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;
import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;

import java.util.ArrayList;

public class ItemListAdapter extends SelectableAdapter {

    /**
     * Row views plus per-row download state. firmware is the FirmwareInfo last bound, and the
     * download callbacks compare against it. otaManager and downloading belong to whichever
     * download the row started.
     */
    private class ViewHolder {
        public int position;
        public LinearLayout titleLayout;
        public TextView titleText;
        public RelativeLayout itemLayout;
        public ImageView downloadButton;
        public TextView nameText;
        public TextView versionText;
        public TextView dateText;
        public TextView sizeText;
        public ProgressBar progressBar;
        public FirmwareInfo firmware;
        public OtaManager otaManager;
        public boolean downloading;
    }

    private ScreenScaler scaler;
    private ArrayList<Item> items;
    private Activity activity;
    private boolean hideDownload;
    private FNListView listView;

    public ItemListAdapter(Activity activity, ArrayList<Item> items) {
        scaler = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    public void setListView(FNListView listView) {
        this.listView = listView;
    }

    /**
     * Hides the download button on every device row bound afterwards, for example on a page that
     * lists files already downloaded.
     */
    public void setHideDownload(boolean hideDownload) {
        this.hideDownload = hideDownload;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Title items are headers and so are not clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public boolean isHeader(int position) {
        return items.get(position).isTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // Inflates and scales a new row only when no recycled view is given; otherwise the stored
        // holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_fwlistitem, null);
            scaler.scaleView(view);
            holder.titleLayout = (LinearLayout) view.findViewById(R.id.ll_title);
            holder.titleText = (TextView) view.findViewById(R.id.txt_title);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
            holder.downloadButton = (ImageView) view.findViewById(R.id.img_download);
            holder.nameText = (TextView) view.findViewById(R.id.txt_name);
            holder.versionText = (TextView) view.findViewById(R.id.txt_version);
            holder.dateText = (TextView) view.findViewById(R.id.txt_date);
            holder.sizeText = (TextView) view.findViewById(R.id.txt_size);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.pb);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The holder is reused, so its download flag is cleared when it shows another firmware.
        // A download already running goes on; its callbacks skip a row that no longer shows it.
        holder.position = position;
        Item item = items.get(position);
        // Compares the old holder.firmware with the new item's firmware. This works only because
        // holder.firmware is reassigned at the end of the bind.
        if (holder.downloading && holder.firmware != item.firmware) {
            holder.downloading = false;
        }
        if (item.isTitle) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.firmware = null;

        } else {
            final FirmwareInfo firmware = item.firmware;
            holder.titleLayout.setVisibility(View.GONE);
            holder.nameText.setText(firmware.name);
            holder.versionText.setText(firmware.version);
            holder.versionText.setVisibility(View.VISIBLE);
            holder.dateText.setText(firmware.createdAt);
            holder.dateText.setVisibility(View.VISIBLE);

            // The progress bar is hidden on every bind; only the onStart callback shows it again.
            holder.progressBar.setVisibility(View.GONE);

            if (hideDownload) {
                holder.downloadButton.setVisibility(View.GONE);

            } else {
                // Each bind resets the icon to "start" and replaces the click handler, so the
                // handler captures this bind's firmware.
                holder.downloadButton.setImageResource(R.drawable.file_download_start);
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle: when no download is marked as running, the tap starts one;
                        // otherwise the else branch cancels it.
                        if (!holder.downloading) {
                            holder.downloading = true;
                            holder.downloadButton.setImageResource(R.drawable.file_download_pause);
                            // onProgress values are cast to int and read against this maximum of
                            // 100. Example: onProgress(42) fills the bar to 42 of 100.
                            holder.progressBar.setMax(100);
                            holder.otaManager = new OtaManager(activity, new Callbacks.ClientCallback() {
                                @Override
                                public void onStart() {
                                    MyApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Every callback returns early once the row has been
                                            // rebound to different firmware. This keeps a
                                            // download's progress off an unrelated row.
                                            if (holder.firmware != firmware) return;
                                            holder.progressBar.setVisibility(View.VISIBLE);
                                            holder.downloading = true;
                                        }
                                    });
                                }

                                @Override
                                public void onDeviceResult(boolean success, FirmwareInfo info) {

                                }

                                @Override
                                public void onRequestResult(boolean b, SoftwareInfo softwareInfo) {

                                }

                                @Override
                                public void onCancelled() {
                                    MyApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (holder.firmware != firmware) return;
                                            holder.progressBar.setVisibility(View.GONE);
                                            holder.downloadButton.setImageResource(R.drawable.file_download_start);
                                            holder.downloading = false;
                                        }
                                    });
                                }

                                @Override
                                public void onFinished() {
                                    MyApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (holder.firmware != firmware) return;
                                            holder.progressBar.setVisibility(View.GONE);
                                            // A finished download shows the share icon and clears
                                            // the flag, so the next tap starts the toggle from the
                                            // beginning again.
                                            holder.downloadButton.setImageResource(R.drawable.file_btn_share);
                                            holder.downloading = false;
                                        }
                                    });
                                }

                                @Override
                                public void onFailed() {
                                    MyApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (holder.firmware != firmware) return;
                                            // Failure hides the bar but leaves the pause icon as
                                            // it was.
                                            holder.progressBar.setVisibility(View.GONE);
                                            holder.downloading = false;
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(final long progress) {
                                    MyApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (holder.firmware != firmware) return;
                                            holder.progressBar.setProgress((int) progress);
                                            holder.downloading = true;
                                        }
                                    });
                                }
                            });

                            if (holder.otaManager != null) {
                                holder.otaManager.downloadFile(firmware.downloadUrl, firmware.filename);
                            }

                        } else {
                            // The reset happens right away instead of waiting for onCancelled;
                            // onCancelled later repeats the same reset if the row is unchanged.
                            if (holder.otaManager != null) {
                                holder.otaManager.cancelDownload();
                            }
                            holder.downloading = false;

                            holder.downloadButton.setImageResource(R.drawable.file_download_start);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                });

                holder.downloadButton.setVisibility(View.VISIBLE);
            }

            // The background follows item.selected.
            holder.itemLayout.setBackgroundResource(item.selected ? R.color.file_list_item_bg_selected : R.color.file_list_item_bg);
            holder.itemLayout.setVisibility(View.VISIBLE);
            // Assigned last, after the comparison at the top of the bind, so the callbacks of a
            // download just started match this row.
            holder.firmware = firmware;
        }
        return view;
    }
}
