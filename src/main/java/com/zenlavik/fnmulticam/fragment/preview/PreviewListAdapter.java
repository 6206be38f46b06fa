/*
 * Binds a list of header and file rows to a list view and keeps the on-screen rows in step with
 * thumbnail, metadata and download events. getView inflates or reuses a row, caches its child
 * views in a ViewHolder tag, and fills it from the ListItem at that position. updateFile,
 * onDownloadStateChanged and setSelectedPosition later walk only the rows currently attached to
 * the FNListView and patch the matching one. Download progress is shared between these paths
 * through the FileInfo startTime and endTime fields, where -1 in startTime means no transfer is
 * running. setListView must be called before the row-patching methods and preloadVisible do
 * anything.
 */
package com.zenlavik.fnmulticam.fragment.preview;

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
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PreviewListAdapter extends SelectableAdapter {
    private Activity activity;
    /**
     * Keeps the caller's list itself, not a copy, so getCount, getItem and isHeader always read
     * whatever the caller has put in it.
     */
    private ArrayList<ListItem> items;

    private FileManager fileManager;
    private FNListView listView;
    /**
     * When null the adapter is in share-only mode: getView hides progress and offers only sharing.
     * When set, it receives copyFile and addDevice calls from the download button and is passed to
     * FileManager in refresh and preloadVisible.
     */
    private CameraDevice downloadCallback;
    /**
     * Starts at 0 as an int field, so the first row is drawn highlighted until setSelectedPosition
     * is called.
     */
    private int selectedPosition;

    /**
     * Used only to scale each newly inflated row view in getView.
     */
    private ScreenScaler thumbnailCache;

    private class ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView thumb;
        public ImageView lockIcon;
        public ImageView downloadButton;
        public TextView titleText;
        public TextView nameText;
        public TextView durationText;
        public TextView dateText;
        public TextView sizeText;
        public TextView resolutionText;
        public TextView frameRateText;
        public ProgressBar progressBar;

        /**
         * Null for header rows, so the file lookups in updateFile and onDownloadStateChanged skip
         * them.
         */
        public FileInfo file;
        /**
         * Adapter position this row was last bound to, compared by setSelectedPosition.
         */
        public int position;
    }

    public PreviewListAdapter(Activity activity, ArrayList<ListItem> items, CameraDevice downloadCallback) {
        thumbnailCache = new ScreenScaler(activity, 1080, 1920, 0);
        fileManager = FileManager.getInstance();
        this.activity = activity;
        this.items = items;
        this.downloadCallback = downloadCallback;
    }

    /**
     * Divides by 1024 for each unit step and prints one decimal. 1536 bytes gives 1.5 KB. 5242880
     * bytes gives 5120 KB, which the second test divides in place to 5.0 MB. 3221225472 bytes
     * reaches 3072 MB there and is divided once more to 3.0 GB.
     */
    private String formatSize(long size) {
        double value = (double) size / 1024;
        String result;

        if (value < 1024)
            result = String.format("%.1f KB", value);
        else if ((value /= 1024) < 1024)
            result = String.format("%.1f MB", value);
        else
            result = String.format("%.1f GB", (value / 1024));

        return result;
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds. 3725 gives h=1, m=2, s=5 and
     * prints 01:02:05, while 125 has no hours and prints 02:05. Hours are not capped, so 360000
     * prints 100:00:00.
     */
    private String formatDuration(int duration) {
        String result;
        int h = duration / 3600;
        int m = (duration % 3600) / 60;
        int s = duration % 60;

        if (h > 0)
            result = String.format("%02d:%02d:%02d", h, m, s);
        else
            result = String.format("%02d:%02d", m, s);

        return result;
    }


    /**
     * Clears FileManager's thumbnail work for this device and its pending queue; preloadVisible
     * calls this before queuing a fresh set.
     */
    public void refresh() {
        fileManager.clearThumbnails(downloadCallback);
        fileManager.clearPending();
    }

    /**
     * Only a row currently attached to the list view is refreshed; rows scrolled out of view pick
     * up the new data when getView binds them again. The thumbnail is redrawn whenever the thumb
     * file exists, but metadata and the lock icon only once cacheExists is set. Fields still at -1
     * keep what they showed before, and the loop stops at the first matching row.
     */
    public void updateFile(FileInfo file) {
        if (listView == null)
            return;

        ViewHolder viewHolder;
        int count = listView.getListChildCount();

        for (int i = 0; i < count; i++) {
            viewHolder = (ViewHolder) listView.getChildView(i).getTag();

            if ((viewHolder != null) && (viewHolder.file != null) && viewHolder.file.equals(file)) {
                if (file.getThumbFile().exists()) {
                    viewHolder.thumb.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
                }

                if (file.cacheExists) {
                    if (file.duration > -1) {
                        viewHolder.durationText.setText(formatDuration(file.duration));
                        viewHolder.durationText.setVisibility(View.VISIBLE);
                    }

                    viewHolder.resolutionText.setText((file.resolution != null) ? file.resolution : "");

                    if (file.height > -1) {
                        viewHolder.frameRateText.setText(file.height + "P");
                        viewHolder.frameRateText.setVisibility(View.VISIBLE);
                    }

                    viewHolder.lockIcon.setVisibility(file.locked ? View.VISIBLE : View.GONE);
                }

                break;
            }
        }
    }

    /**
     * Receives byte counts for a transfer. DOWNLOADING stores them in startTime and endTime so a
     * later getView redraws the same progress. Any other status marks the file idle with -1 in
     * both fields, then shows the share or the download button depending on whether the local file
     * now exists.
     */
    public void onDownloadStateChanged(final FileInfo file, long completeSize, long size, TransferStatus status) {
        if (listView == null)
            return;

        ViewHolder viewHolder;
        int count = listView.getListChildCount();

        for (int i = 0; i < count; i++) {
            viewHolder = (ViewHolder) listView.getChildView(i).getTag();

            if ((viewHolder != null) && (viewHolder.file != null) && viewHolder.file.equals(file)) {
                if (status == TransferStatus.DOWNLOADING) {
                    viewHolder.file.startTime = completeSize;
                    viewHolder.file.endTime   = size;
                    // Whole-number percent: 512 of 2048 bytes gives 25, and a size of 0 gives 0
                    // instead of dividing by zero.
                    viewHolder.progressBar.setProgress((size != 0) ? ((int) ((completeSize * 100) / size)) : 0);
                } else {
                    viewHolder.file.startTime = -1;
                    viewHolder.file.endTime   = -1;
                    viewHolder.progressBar.setVisibility(View.GONE);

                    if (file.cacheExists) {
                        if (file.duration > -1) {
                            viewHolder.durationText.setText(formatDuration(file.duration));
                            viewHolder.durationText.setVisibility(View.VISIBLE);
                        }

                        viewHolder.resolutionText.setText((file.resolution != null) ? file.resolution : "");

                        if (file.height > -1) {
                            viewHolder.frameRateText.setText(file.height + "P");
                            viewHolder.frameRateText.setVisibility(View.VISIBLE);
                        }
                    }

                    if (file.getFile().exists()) {
                        viewHolder.downloadButton.setImageResource(
                                AppConfig.useQuickShareIcon ?
                                        R.drawable.file_quick_share : R.drawable.folder_btn_share);
                        // The share action receives a one-element array holding this file.
                        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileInfo[] fileInfos = {file};
                                fileManager.share(activity, fileInfos);
                            }
                        });
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.downloadButton.setImageResource(R.drawable.file_download_start);
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    }
                }

                break;
            }
        }
    }

    public void setListView(FNListView listView) {
        this.listView = listView;
    }

    /**
     * Calls refresh(), then posts the scan to the main thread, so the visible range is read when
     * the runnable runs. Only video and photo files are considered. A file that still needs a
     * thumbnail and is not in currentPage is queued through addItem. Otherwise, when that feature
     * is enabled, a file with GPS data pending is queued with enqueuePending.
     */
    public void preloadVisible(final ArrayList<FileInfo> currentPage) {
        if (listView == null)
            return;

        refresh();

        MyApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                int first = listView.getFirstVisiblePosition();
                int last = listView.getLastVisiblePosition();
                int count = listView.getCount();

                // A last visible position of -1 is treated as the end of the list, so every row
                // from first onward is scanned.
                if (last == -1)
                    last = count - 1;

                // visible rows first, then the rows above them, then the rows below them
                for (int i = first, end = last; i <= end; i++) {
                    // Stops once the index runs past the adapter's own items, since the range
                    // comes from the list view's counts.
                    if (i >= getCount())
                        break;

                    ListItem item = (ListItem)getItem(i);
                    FileInfo file = item.file;

                    if (file != null) {
                        if (file.fileType == FileType.TYPE_VIDEO || file.fileType == FileType.TYPE_PHOTO) {
                            if (file.needsThumb() && !currentPage.contains(file))
                                fileManager.addItem(downloadCallback, file, false, 0);
                            else if (AppConfig.gpsPendingEnabled && file.isGpsPending())
                                fileManager.enqueuePending(file, false);
                        }
                    }

                    // At the end of each range the bounds move. With count 20 and rows 5..9
                    // visible, after 9 end becomes 4 and i becomes -1, so the loop resumes at 0.
                    // After 4, first is 0, so end becomes 19 and i becomes last, resuming at 10.
                    // After 19 neither branch applies and the loop ends. When first is already 0
                    // the upward pass is skipped.
                    if (i == end) {
                        if (first != 0) {
                            end = first - 1;
                            first = 0;
                            i = -1;
                        } else if (end != count - 1) {
                            end = count - 1;
                            i = last;
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean isHeader(int position) {
        // Indexes the list directly, so a position outside 0..getCount()-1 throws.
        return items.get(position).isHeader;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are reported as disabled, so the list view treats them as not clickable or
        // selectable.
        return !isHeader(position);
    }

    /**
     * The new position is stored even when no list view is set or the position is a header, so
     * getView highlights it on the next bind. Only rows attached now are recolored right away,
     * each matched by the position its holder was last bound to.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;

        if (listView == null || !isEnabled(position))
            return;

        ViewHolder viewHolder;
        int count = listView.getListChildCount();

        for (int i = 0; i < count; i++) {
            viewHolder = (ViewHolder) listView.getChildView(i).getTag();

            if (viewHolder != null) {
                viewHolder
                        .itemLayout
                        .setBackgroundResource(
                                (viewHolder.position == position) ?
                                        R.color.file_list_item_bg_selected :
                                        R.color.file_list_item_bg);
            }
        }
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
        // Ids equal positions, so they shift when the caller inserts or removes items.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_filelistitem, null);
            thumbnailCache.scaleView(convertView);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            viewHolder.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
            viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.img_lock);
            viewHolder.downloadButton = (ImageView) convertView.findViewById(R.id.img_download);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.txt_size);
            viewHolder.resolutionText = (TextView) convertView.findViewById(R.id.txt_resolution);
            viewHolder.frameRateText = (TextView) convertView.findViewById(R.id.txt_framerate);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Stored for setSelectedPosition, which matches rows by this value rather than by file.
        viewHolder.position = position;

        final ListItem item = items.get(position);

        // Header rows reuse the same layout, with the file part hidden and the title shown.
        // Clearing file keeps the event handlers from patching a header.
        if (item.isHeader) {
            viewHolder.itemLayout.setVisibility(View.GONE);
            viewHolder.titleText.setText(item.title);
            viewHolder.titleText.setVisibility(View.VISIBLE);
            viewHolder.file = null;
        } else {
            final FileInfo file = item.file;
            viewHolder.titleText.setVisibility(View.GONE);

            // A downloaded thumbnail comes first. Otherwise a default image is chosen by type, and
            // other types get a transparent color so a recycled row does not keep the previous
            // picture.
            if (file.getThumbFile().exists()) {
                viewHolder.thumb.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
            } else if (file.fileType == FileType.TYPE_FOLDER) {
                viewHolder.thumb.setImageResource(R.drawable.file_defalut_folder);
            } else if (file.fileType == FileType.TYPE_VIDEO) {
                viewHolder.thumb.setImageResource(R.drawable.file_default_video);
            } else if (file.fileType == FileType.TYPE_PHOTO) {
                viewHolder.thumb.setImageResource(R.drawable.file_default_photo);
            } else {
                viewHolder.thumb.setImageResource(R.color.transparent);
            }

            viewHolder.nameText.setText(file.name);

            // Folders show only thumbnail and name; every detail view, the progress bar and the
            // button are hidden.
            if (file.fileType == FileType.TYPE_FOLDER) {
                viewHolder.lockIcon.setVisibility(View.GONE);
                viewHolder.durationText.setVisibility(View.GONE);
                viewHolder.dateText.setVisibility(View.GONE);
                viewHolder.sizeText.setVisibility(View.GONE);
                viewHolder.resolutionText.setVisibility(View.GONE);
                viewHolder.frameRateText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadButton.setVisibility(View.GONE);
            } else {
                viewHolder.lockIcon.setVisibility(file.locked ? View.VISIBLE : View.GONE);

                if (file.duration > -1) {
                    viewHolder.durationText.setText(formatDuration(file.duration));
                    viewHolder.durationText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.durationText.setVisibility(View.GONE);
                }

                // Shows only the time of day on a 24-hour clock, using a new formatter on each
                // bind.
                viewHolder.dateText.setText(new SimpleDateFormat("HH:mm:ss").format(file.date));
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.sizeText.setText(formatSize(file.size));
                viewHolder.sizeText.setVisibility(View.VISIBLE);
                viewHolder.resolutionText.setText((file.resolution != null) ? file.resolution : "");
                viewHolder.resolutionText.setVisibility(View.VISIBLE);

                // The height is shown with a P suffix, so 720 displays as 720P.
                if (file.height > -1) {
                    viewHolder.frameRateText.setText(file.height + "P");
                    viewHolder.frameRateText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.frameRateText.setVisibility(View.GONE);
                }

                // With a device, the button shares a file already stored locally and otherwise
                // toggles its download; without a device, only sharing is offered.
                if (downloadCallback != null) {
                    // A startTime of -1 is the idle mark set by onDownloadStateChanged and by the
                    // pause path below; any other value means a transfer is running.
                    boolean download = !(file.startTime == -1);

                    if (download) {
                        viewHolder.progressBar.setProgress(file.endTime != 0 ?
                                        ((int) ((file.startTime * 100) / file.endTime)) : 0);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }

                    if (file.getFile().exists()) {
                        viewHolder.downloadButton.setImageResource(
                                AppConfig.useQuickShareIcon ?
                                     R.drawable.file_quick_share : R.drawable.folder_btn_share);
                        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileInfo[] fileInfos = {file};
                                fileManager.share(activity, fileInfos);
                            }
                        });
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.downloadButton.setImageResource(download ?
                                R.drawable.file_download_pause : R.drawable.file_download_start);
                        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the state at click time instead of the download flag from
                                // binding, because download events may have changed startTime
                                // since.
                                boolean isDownloading = (file.startTime != -1) ? true : false;

                                if (!isDownloading) {
                                    // Progress starts from the bytes already in the cache file, so
                                    // 300 cached bytes of 1200 shows 25.
                                    file.startTime = file.getFileCache().length();
                                    file.endTime   = file.size;

                                    viewHolder.downloadButton.setImageResource(R.drawable.file_download_pause);
                                    viewHolder.progressBar.setMax(100);
                                    viewHolder.progressBar.setProgress(file.endTime != 0 ?
                                                    ((int) ((file.startTime * 100) / file.endTime)) : 0);
                                    viewHolder.progressBar.setVisibility(View.VISIBLE);

                                    // Also requests the matching .NMEA file, requested before the
                                    // main file. Its names are built by replacing everything from
                                    // the last dot in both the local path and the device path, so
                                    // both must contain a dot or substring throws.
                                    if (AppConfig.nmeaSupported && AppConfig.downloadNmea) {
                                        // receive NMEA file
                                        String filePath = file.getFile().getAbsolutePath();
                                        File nmeaFile   = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".NMEA");
                                        FileInfo nmeaFileInfo = new FileInfo(nmeaFile);

                                        nmeaFileInfo.path = file.path.substring(0, file.path.lastIndexOf(".")) + ".NMEA";
                                        downloadCallback.copyFile(nmeaFileInfo, false, 1, true);
                                    }

                                    downloadCallback.copyFile(file, false, 1, true);
                                } else {
                                    // Pausing passes the file to addDevice, then resets to the
                                    // idle mark and start icon so the next click starts again.
                                    downloadCallback.addDevice(file, false);
                                    file.startTime = -1;
                                    file.endTime = -1;
                                    viewHolder.downloadButton.setImageResource(R.drawable.file_download_start);
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.downloadButton.setImageResource(
                            AppConfig.useQuickShareIcon ?
                                    R.drawable.file_quick_share : R.drawable.folder_btn_share);
                    viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileInfo[] fileInfos = {file};
                            fileManager.share(activity, fileInfos);
                        }
                    });
                    viewHolder.downloadButton.setVisibility(View.VISIBLE);
                }
            }

            // Re-applied on every bind, so a highlighted row recycled for another position loses
            // the highlight.
            viewHolder.itemLayout.setBackgroundResource(
                    (selectedPosition == position) ?
                            R.color.file_list_item_bg_selected : R.color.file_list_item_bg);

            // Made visible again in case this view last showed a header.
            viewHolder.itemLayout.setVisibility(View.VISIBLE);
            // Lets updateFile and onDownloadStateChanged find this row by its file.
            viewHolder.file = file;
        }

        return convertView;
    }
}
