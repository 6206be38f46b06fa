/*
 * Adapter for a folder screen's list that shows header rows, placeholder rows and file rows,
 * reusing row views through a ViewHolder kept in each view's tag. getView fills a row from its
 * GridItem. setItemSelected, updateItemInfo and updateDownloadProgress patch rows already on
 * screen by scanning the list view's children, so they do nothing until setListView has been
 * called. Download state lives on FileInfo itself: startTime holds the bytes done (or -1 when
 * idle) and endTime the total, so a recycled row can redraw its progress from the file alone. For
 * camera sources the row button starts or pauses a download through CameraDevice; once the local
 * file exists, or for other sources, it shares through FileManager.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileListAdapter extends SelectableAdapter {

    /**
     * Used as the inflater context and as the context handed to FileManager.share.
     */
    private Activity activity;
    /**
     * The caller's list is kept by reference, not copied; positions passed to every adapter method
     * index straight into it.
     */
    private ArrayList<GridItem> items;
    /**
     * Stays null until setListView is called, and while it is null the three update methods return
     * without touching any row.
     */
    private FNListView listView;
    /**
     * Built for a 1080x1920 layout; getView scales a row once, when it is first inflated.
     */
    private ScreenScaler screenAdapter;
    /**
     * Used only by camera rows' click handler: copyFile starts a download and addDevice is called
     * on pause.
     */
    private CameraDevice downloader;
    /**
     * Applied at the very end of getView, so it hides the lock icon and the action button whatever
     * the branches above decided.
     */
    private boolean hideActions;
    /**
     * Defaults to false; when set, getView hides the share/download button, and
     * updateDownloadProgress hides it once a transfer ends.
     */
    private boolean hideShare;
    private FileManager fileManager = FileManager.getInstance();
    /**
     * Only TYPE_CAMERA rows get a progress bar and a download/pause toggle; every other source
     * gets a share button.
     */
    private FolderFragment.LocationType sourceType;

    public FileListAdapter(Activity activity, FolderFragment.LocationType type, ArrayList<GridItem> items, CameraDevice downloader, boolean hideActions) {
        screenAdapter = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.sourceType = type;
        this.items = items;
        this.downloader = downloader;
        this.hideActions = hideActions;
    }

    /**
     * Divides by 1024 for each unit step and moves up a unit once the value reaches 1024, e.g.
     * 1,572,864 bytes gives 1536 KB, then 1.5 MB. GB is the top unit, so 2048 GB prints as "2048.0
     * GB". String.format uses the default locale, so the decimal mark can be a comma.
     */
    private String formatSize(long size) {
        double sizeKB = (double) size / 1024;
        String sizeString;
        if (sizeKB < 1024) {
            sizeString = String.format("%.1f KB", sizeKB);
        } else {
            double sizeMB = sizeKB / 1024;
            if (sizeMB < 1024) {
                sizeString = String.format("%.1f MB", sizeMB);
            } else {
                double sizeGB = sizeMB / 1024;
                sizeString = String.format("%.1f GB", sizeGB);
            }
        }
        return sizeString;
    }

    /**
     * Takes seconds: 3725 gives h=1, m=2, s=5, so "01:02:05"; 125 has no hours and gives "02:05".
     * Hours are not capped, so 360000 seconds prints "100:00:00".
     */
    private String formatDuration(int duration) {
        String durationString;
        int h = duration / 3600;
        int m = (duration % 3600) / 60;
        int s = duration % 60;

        if (h > 0) {
            durationString = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            durationString = String.format("%02d:%02d", m, s);
        }

        return durationString;
    }

    /**
     * Only repaints a row that is currently on screen, found by the position getView stored in its
     * holder. It does not change item.selected, so a row scrolled off and rebound takes its
     * background from item.selected, not from this call.
     */
    public void setItemSelected(int position, boolean selected) {
        if (listView != null) {
            for (int i = 0; i < listView.getListChildCount(); i++) {
                View v = listView.getChildView(i);
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null && holder.position == position) {
                    holder.layout.setBackgroundResource(
                            selected ? R.color.file_list_item_bg_selected : R.color.file_list_item_bg);
                    return;
                }
            }
        }
    }

    /**
     * Finds the on-screen row whose holder file equals the given one. Metadata is refreshed only
     * when cacheExists, and duration and height values of -1 are skipped rather than hidden, so
     * those fields keep whatever they showed before.
     */
    public void updateItemInfo(FileInfo file) {
        if (listView != null) {
            for (int i = 0; i < listView.getListChildCount(); i++) {
                View v = listView.getChildView(i);
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null && holder.file != null && holder.file.equals(file)) {
                    if (file.getThumbFile().exists()) {
                        // The thumbnail is decoded on the calling thread each time this runs.
                        holder.thumb.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
                    }

                    if (file.cacheExists) {
                        if (file.duration > -1) {
                            holder.duration.setText(formatDuration(file.duration));
                            holder.duration.setVisibility(View.VISIBLE);
                        }
                        holder.resolution.setText(file.resolution != null ? file.resolution : "");
                        if (file.height > -1) {
                            holder.framerate.setText(file.height + "P");
                            holder.framerate.setVisibility(View.VISIBLE);
                        }
                        holder.lockIcon.setVisibility(file.locked ? View.VISIBLE : View.GONE);
                    }
                    return;
                }
            }
        }
    }

    /**
     * The matched row's holder.file may be a different instance that is merely equal to the
     * argument; progress is written into holder.file because that is the object getView reads back
     * from items when the row is rebound.
     */
    public void updateDownloadProgress(final FileInfo file, long current, long max, TransferStatus transferStatus) {
        if (listView != null) {
            for (int i = 0; i < listView.getListChildCount(); i++) {
                View v = listView.getChildView(i);

                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null && holder.file != null && holder.file.equals(file)) {
                    if (transferStatus == TransferStatus.DOWNLOADING) {
                        holder.file.startTime = current;
                        holder.file.endTime = max;
                        // Percent of the total, e.g. current 512 of max 2048 gives 51200/2048 =
                        // 25. The product is taken in long arithmetic, and a max of 0 shows 0
                        // instead of dividing by zero.
                        holder.progressBar.setProgress(max != 0 ? (int) ((current * 100) / max) : 0);
                    } else {
                        // Any status other than DOWNLOADING ends the transfer for display: the
                        // file returns to the idle marker -1, the bar is hidden and the button is
                        // rebuilt for the new file state.
                        holder.file.startTime = holder.file.endTime = -1;
                        holder.progressBar.setVisibility(View.GONE);
                        if (file.cacheExists) {
                            if (file.duration > -1) {
                                holder.duration.setText(formatDuration(file.duration));
                                holder.duration.setVisibility(View.VISIBLE);
                            }
                            holder.resolution.setText(file.resolution != null ? file.resolution : "");
                            if (file.height > -1) {
                                holder.framerate.setText(file.height + "P");
                                holder.framerate.setVisibility(View.VISIBLE);
                            }
                        }

                        // Once the download has produced the local file, the button becomes a
                        // share action for the argument file.
                        if (file.getFile().exists()) {
                            holder.downloadButton.setImageResource(
                                    AppConfig.useQuickShare ? R.drawable.file_quick_share : R.drawable.folder_btn_share);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FileInfo[] files = new FileInfo[]{file};
                                    fileManager.share(activity, files);
                                }
                            });
                            holder.downloadButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.downloadButton.setImageResource(R.drawable.file_download_start);
                            holder.downloadButton.setVisibility(View.VISIBLE);
                        }
                        // Checked after the button is rebuilt, so either flag still wins.
                        if (hideActions || hideShare) {
                            holder.downloadButton.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Must be called before any of the update methods can find rows.
     */
    public void setListView(FNListView listView) {
        this.listView = listView;
    }

    public void setHideShare(boolean hideShare) {
        this.hideShare = hideShare;
    }

    @Override
    public boolean isHeader(int position) {
        // Throws for a position outside the items list; isEnabled relies on this for every row.
        GridItem item = items.get(position);
        return item.header;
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
        // Positions double as ids, so ids are not stable if items is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated without a parent, scaled once, and its child views are looked up
        // once and cached in the tag; recycled rows skip all of this.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_filelistitem, null);
            screenAdapter.scaleView(convertView);
            holder.title = (TextView) convertView.findViewById(R.id.txt_title);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.img_lock);
            holder.downloadButton = (ImageView) convertView.findViewById(R.id.img_download);
            holder.name = (TextView) convertView.findViewById(R.id.txt_name);
            holder.duration = (TextView) convertView.findViewById(R.id.txt_duration);
            holder.date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.size = (TextView) convertView.findViewById(R.id.txt_size);
            holder.resolution = (TextView) convertView.findViewById(R.id.txt_resolution);
            holder.framerate = (TextView) convertView.findViewById(R.id.txt_framerate);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Link view holder to position
        holder.position = position;

        // Every branch below sets holder.file, and the two non-file branches set it to null so the
        // update methods never match a header or placeholder row.
        final GridItem item = items.get(position);

        // Header rows hide the whole file layout and show only the title; they are the positions
        // isHeader returns true for, and isEnabled turns them off.
        if (item.header) {
            holder.layout.setVisibility(View.GONE);
            holder.title.setText(item.title);
            holder.title.setVisibility(View.VISIBLE);
            holder.file = null;
        } else if (item.downloadItem) {
            holder.title.setVisibility(View.GONE);
            holder.thumb.setImageResource(item.iconRes);
            holder.lockIcon.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.name.setText(item.name);
            holder.duration.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.size.setVisibility(View.GONE);
            holder.resolution.setVisibility(View.GONE);
            holder.framerate.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.layout.setBackgroundResource(
                    item.selected ? R.color.file_list_item_bg_selected : R.color.file_list_item_bg);
            holder.layout.setVisibility(View.VISIBLE);
            holder.file = null;
        } else {
            // This branch expects mediaFile to be set; a null here would fail on the first
            // getThumbFile call.
            final FileInfo file = item.mediaFile;
            holder.title.setVisibility(View.GONE);

            // Set thumbnail
            if (file.getThumbFile().exists()) {
                holder.thumb.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
            } else if (file.fileType == FileInfo.FileType.TYPE_FOLDER) {
                holder.thumb.setImageResource(R.drawable.file_defalut_folder);
            } else if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
                holder.thumb.setImageResource(R.drawable.file_default_video);
            } else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
                holder.thumb.setImageResource(R.drawable.file_default_photo);
            } else if (file.fileType == FileInfo.FileType.TYPE_MUSIC) {
                holder.thumb.setImageResource(R.drawable.editing_function_music_pressed);
            } else {
                holder.thumb.setImageResource(R.color.transparent);
            }

            // Set file infos
            holder.name.setText(file.name);

            // Folders hide all metadata and actions, since sizes, dates and downloads apply only
            // to files.
            if (file.fileType == FileInfo.FileType.TYPE_FOLDER) {
                holder.lockIcon.setVisibility(View.GONE);
                holder.duration.setVisibility(View.GONE);
                holder.date.setVisibility(View.GONE);
                holder.size.setVisibility(View.GONE);
                holder.resolution.setVisibility(View.GONE);
                holder.framerate.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
            } else {
                holder.lockIcon.setVisibility(file.locked ? View.VISIBLE : View.GONE);

                if (file.duration > -1) {
                    holder.duration.setText(formatDuration(file.duration));
                    holder.duration.setVisibility(View.VISIBLE);
                } else {
                    holder.duration.setVisibility(View.GONE);
                }

                // Shows the time of day only, in the device's default time zone; a new formatter
                // is built on every bind.
                holder.date.setText(new SimpleDateFormat("HH:mm:ss").format(file.date));
                holder.date.setVisibility(View.VISIBLE);

                holder.size.setText(formatSize(file.size));
                holder.size.setVisibility(View.VISIBLE);

                holder.resolution.setText(file.resolution != null ? file.resolution : "");
                holder.resolution.setVisibility(View.VISIBLE);

                if (file.height > -1) {
                    holder.framerate.setText(file.height + "P");
                    holder.framerate.setVisibility(View.VISIBLE);
                } else {
                    holder.framerate.setVisibility(View.GONE);
                }

                if (sourceType == FolderFragment.LocationType.TYPE_CAMERA) {

                    // Read from the file, not the view, so a row rebound after scrolling restores
                    // the progress bar and pause icon of a running download.
                    boolean isDownloading = (file.startTime != -1);
                    // Set progress
                    if (isDownloading) {
                        // Same percent rule as updateDownloadProgress, e.g. startTime 300 of
                        // endTime 1200 shows 25.
                        holder.progressBar.setProgress(file.endTime != 0 ? (int) ((file.startTime * 100) / file.endTime) : 0);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    if (hideShare) {
                        holder.downloadButton.setVisibility(View.GONE);
                    } else {
                        // Set transfer icon
                        if (file.getFile().exists()) {

                            holder.downloadButton.setImageResource(
                                    AppConfig.useQuickShare ? R.drawable.file_quick_share : R.drawable.folder_btn_share);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FileInfo[] files = new FileInfo[]{file};
                                    fileManager.share(activity, files);
                                }
                            });
                            holder.downloadButton.setVisibility(View.VISIBLE);
                        } else {
                            // The icon offers the opposite action: pause while downloading, start
                            // while idle.
                            holder.downloadButton.setImageResource(
                                    isDownloading ? R.drawable.file_download_pause : R.drawable.file_download_start);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Re-read when tapped, because progress callbacks may have
                                    // changed the file's state since this row was bound.
                                    boolean isDownloading = (file.startTime != -1);
                                    if (!isDownloading) {
                                        // Progress resumes from the bytes already in the cache
                                        // file, so a partial download starts its bar at the cached
                                        // share.
                                        file.startTime = file.getFileCache().length();
                                        file.endTime = file.size;
                                        holder.downloadButton.setImageResource(R.drawable.file_download_pause);
                                        holder.progressBar.setMax(100);
                                        holder.progressBar.setProgress(file.endTime != 0 ? (int) ((file.startTime * 100) / file.endTime) : 0);
                                        holder.progressBar.setVisibility(View.VISIBLE);

                                        downloader.copyFile(file, false, 1, true);
                                    } else {
                                        // Pausing resets the file to idle and restores the start
                                        // icon right away, without waiting for a status callback.
                                        downloader.addDevice(file, false);
                                        file.startTime = file.endTime = -1;
                                        holder.downloadButton.setImageResource(R.drawable.file_download_start);
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                            holder.downloadButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Non-camera sources never show download progress.
                    holder.progressBar.setVisibility(View.GONE);
                    if (hideShare) {
                        holder.downloadButton.setVisibility(View.GONE);
                    } else {
                        holder.downloadButton.setImageResource(
                                AppConfig.useQuickShare ? R.drawable.file_quick_share : R.drawable.folder_btn_share);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileInfo[] files = new FileInfo[]{file};
                                fileManager.share(activity, files);
                            }
                        });
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Set background
            holder.layout.setBackgroundResource(
                    item.selected ? R.color.file_list_item_bg_selected : R.color.file_list_item_bg);
            holder.layout.setVisibility(View.VISIBLE);

            // Link file to view
            holder.file = file;
        }

        // Runs after every branch, including headers, so hideActions overrides any visibility set
        // above.
        if (hideActions) {
            holder.lockIcon.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return !isHeader(position);
    }

    /**
     * Per-row cache stored as the view's tag; position serves setItemSelected and file serves the
     * equals matching in the two update methods.
     */
    private class ViewHolder {
        public TextView title;
        public RelativeLayout layout;
        public ImageView thumb;
        public ImageView lockIcon;
        public ImageView downloadButton;
        public TextView name;
        public TextView duration;
        public TextView date;
        public TextView size;
        public TextView resolution;
        public TextView framerate;
        public ProgressBar progressBar;

        public FileInfo file;
        public int position;
    }
}
