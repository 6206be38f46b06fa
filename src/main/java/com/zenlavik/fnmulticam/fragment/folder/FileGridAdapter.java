/*
 * Binds a list of GridItem rows (headers, download entries and media files) to a grid, recycling
 * item views through a ViewHolder stored as the view's tag. getView draws each row from its
 * GridItem and, for media files, from the FileInfo's fields. For camera sources it also wires a
 * start/pause download button to the CameraDevice. The public update methods let callers refresh
 * visible rows in place: they find the row by its holder's position or FileInfo and change only
 * its views. They do nothing until setGridView has been called. Download progress is kept in
 * FileInfo.startTime/endTime, which getView reads again when a row is redrawn.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.widget.GridListView;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.device.TransferStatus;

import java.util.ArrayList;

public class FileGridAdapter extends SelectableAdapter {
    /**
     * Stays null until setGridView is called, and the highlight and update methods return without
     * effect while it is null.
     */
    private GridListView gridView;
    private ScreenScaler screenScaler;
    private ArrayList<GridItem> items;
    private Activity activity;
    private CameraDevice downloadController;
    /**
     * Chooses the getView path: TYPE_CAMERA rows get progress and download controls, all other
     * sources get only the share button.
     */
    private FolderFragment.LocationType sourceType;
    private FileManager shareManager = FileManager.getInstance();
    /**
     * hideActions is fixed at construction and hides the lock and action icons on every row;
     * shareHidden can be changed later and only hides the share/download icon.
     */
    private boolean hideActions, shareHidden;

    /**
     * Kept as the tag of each inflated view; position and media record what the view is bound to,
     * so the update methods can find a visible row without a full redraw.
     */
    private class ViewHolder {
        public FrameLayout itemFrame;
        public ImageView thumb, lockIcon, downloadIcon;
        public TextView titleText, nameText, durationText, progressText;
        public ProgressBar progressBar;
        public FileInfo media;
        public int position;
    }

    /**
     * Splits seconds into h:m:s and drops the hour field when it is zero, e.g. 3725 gives
     * "01:02:05" and 59 gives "00:59".
     */
    private String formatDuration(int sec) {
        int hours = sec / 3600;
        int min = (sec % 3600) / 60;
        sec = sec % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, min, sec);
        }

        return String.format("%02d:%02d", min, sec);
    }

    public FileGridAdapter(Activity activity, FolderFragment.LocationType sourceType, ArrayList<GridItem> items,
                           CameraDevice downloadController, boolean hideActions) {
        // Created once and reused, so every inflated row is scaled by the same ScreenScaler built
        // from 1080 by 1920.
        screenScaler = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.sourceType = sourceType;
        this.items = items;
        this.downloadController = downloadController;
        this.hideActions = hideActions;
    }

    /**
     * Only visible children are scanned, so this changes the background of the bound view alone;
     * rows redrawn later take their background from GridItem.selected in getView, which the caller
     * must set for the highlight to last.
     */
    public void highlightItem(int position, boolean highlight) {
        if (gridView != null) {
            for (int i = 0; i < gridView.getListChildCount(); i++) {
                final View childView = gridView.getItemView(i);
                final ViewHolder holder = (ViewHolder) childView.getTag();
                if (holder != null && holder.position == position) {
                    holder.itemFrame.setBackgroundResource(highlight ? R.color.file_list_item_bg_selected : R.color.file_list_item_bg);
                    break;
                }
            }
        }
    }

    /**
     * Reloads the thumbnail, duration and lock icon of the visible row bound to this file; a row
     * that is not on screen is left alone and picks up the new data in getView.
     */
    public void updateItemThumb(FileInfo file) {
        if (gridView != null) {
            for (int i = 0; i < gridView.getListChildCount(); i++) {
                final View childView = gridView.getItemView(i);
                final ViewHolder holder = (ViewHolder) childView.getTag();
                // Header and download-entry rows have media set to null. Matching uses
                // FileInfo.equals.
                if (holder != null && holder.media != null && holder.media.equals(file)) {
                    if (file.getThumbFile().exists()) {
                        holder.thumb.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
                    }
                    if (file.cacheExists) {
                        if (file.duration > -1) {
                            holder.durationText.setText(formatDuration(file.duration));
                            holder.durationText.setVisibility(View.VISIBLE);
                        }
                        holder.lockIcon.setVisibility(file.locked ? View.VISIBLE : View.GONE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * While DOWNLOADING, progress is copied into the FileInfo and the bar is updated; any other
     * status ends the download and resets the row to a share or download-start button.
     */
    public void updateDownloadProgress(FileInfo file, long current, long size, TransferStatus action) {
        if (gridView != null) {
            for (int i = 0; i < gridView.getListChildCount(); i++) {
                final View childView = gridView.getItemView(i);
                final ViewHolder holder = (ViewHolder) childView.getTag();
                if (holder != null && holder.media != null && holder.media.equals(file)) {
                    if (action == TransferStatus.DOWNLOADING) {
                        // These values are written to the holder's FileInfo so that getView can
                        // draw the same progress if the row is redrawn, e.g. after scrolling.
                        holder.media.startTime = current;
                        holder.media.endTime = size;
                        // Guarded against a zero size; e.g. current 512 of size 2048 gives 25.
                        int percent = size != 0 ? (int) (100 * current / size) : 0;
                        holder.progressText.setText("(" + percent+ " %)");
                        holder.progressBar.setProgress(percent);
                    } else {
                        holder.media.startTime = -1;
                        holder.media.endTime = -1;
                        holder.progressText.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);

                        if (file.cacheExists) {
                            if (file.duration > -1) {
                                holder.durationText.setText(formatDuration(file.duration));
                                holder.durationText.setVisibility(View.VISIBLE);
                            }
                        }

                        // A local copy of the file means the transfer finished, so the icon turns
                        // into a share button with a new listener.
                        if (file.getFile().exists()) {
                            holder.downloadIcon.setImageResource(AppConfig.quickShareEnabled ?
                                    R.drawable.file_quick_share : R.drawable.folder_btn_share);
                            holder.downloadIcon.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    FileInfo[] files = new FileInfo[]{file};
                                    shareManager.share(activity, files);
                                }
                            });
                            holder.downloadIcon.setVisibility(View.VISIBLE);
                        } else {
                            // The listener is not replaced on this path. The one set by getView
                            // stays, and it reads file.startTime, which was just reset to
                            // -1, so a tap starts a new download.
                            holder.downloadIcon.setImageResource(R.drawable.file_download_start);
                            holder.downloadIcon.setVisibility(View.VISIBLE);
                        }
                        // Checked last so these flags override the icon made visible just above.
                        if (hideActions || shareHidden) {
                            holder.downloadIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }
    }

    public void setGridView(GridListView gridView) {
        this.gridView = gridView;
    }

    public void setShareHidden(boolean shareHidden) {
        this.shareHidden = shareHidden;
    }

    /**
     * Returns true for header rows. isEnabled negates it, so headers cannot be clicked.
     */
    @Override
    public boolean isHeader(int position) {
        return items.get(position).header;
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
        // Uses the position as the id, so ids are not stable when the items list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and scales a new view only when there is none to recycle; a recycled view
        // brings its holder, and every branch below must reset each view it uses to avoid showing
        // the old row's state.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.adapter_filegriditem, null);

            screenScaler.scaleView(convertView);

            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            holder.itemFrame = (FrameLayout) convertView.findViewById(R.id.fl_item);
            holder.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.img_lock);
            holder.downloadIcon = (ImageView) convertView.findViewById(R.id.img_download);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
            holder.progressText = (TextView) convertView.findViewById(R.id.txt_progress);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recorded so that highlightItem can match this view to a list position.
        holder.position = position;

        GridItem item = items.get(position);
        if (item.header) {
            holder.itemFrame.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleText.setVisibility(View.VISIBLE);
            // Setting media to null keeps updateItemThumb and updateDownloadProgress from matching
            // this row.
            holder.media = null;
        } else if (item.downloadItem) {
            holder.titleText.setVisibility(View.GONE);
            holder.thumb.setImageResource(item.iconRes);
            holder.lockIcon.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.GONE);
            holder.nameText.setText(item.name);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setSelected(true);
            holder.durationText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.itemFrame.setVisibility(View.VISIBLE);
            holder.media = null;
        } else {
            final FileInfo file = item.mediaFile;
            holder.titleText.setVisibility(View.GONE);
            // A cached thumbnail file takes priority; otherwise a default image is chosen from the
            // file type.
            if (file.getThumbFile().exists()) {
                holder.thumb.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
            } else {
                if (file.fileType == FileInfo.FileType.TYPE_FOLDER) {
                    holder.thumb.setImageResource(R.drawable.file_defalut_folder);
                } else if ((file.fileType == FileInfo.FileType.TYPE_VIDEO)) {
                    holder.thumb.setImageResource(R.drawable.file_default_video);
                } else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
                    holder.thumb.setImageResource(R.drawable.file_default_photo);
                } else if (file.fileType == FileInfo.FileType.TYPE_MUSIC) {
                    holder.thumb.setImageResource(R.drawable.editing_function_music_pressed);
                } else {
                    holder.thumb.setImageResource(R.color.transparent);
                }
            }
            if (file.fileType == FileInfo.FileType.TYPE_FOLDER) {
                holder.lockIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.GONE);
                holder.nameText.setText(file.name);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setSelected(true);
            } else {
                holder.nameText.setVisibility(View.GONE);
                holder.lockIcon.setVisibility(file.locked ? View.VISIBLE : View.GONE);
                if (file.duration > -1) {
                    holder.durationText.setText(formatDuration(file.duration));
                    holder.durationText.setVisibility(View.VISIBLE);
                } else {
                    holder.durationText.setVisibility(View.GONE);
                }

                if (sourceType == FolderFragment.LocationType.TYPE_CAMERA) {
                    // startTime is -1 while the file is not being downloaded
                    if (file.startTime != -1 ) {
                        holder.progressBar.setProgress(file.endTime != 0 ?
                                (int) (100 * file.startTime / file.endTime) : 0);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    if (shareHidden) {
                        holder.downloadIcon.setVisibility(View.GONE);
                    } else if (file.getFile().exists()) {
                        holder.downloadIcon.setImageResource(AppConfig.quickShareEnabled ?
                                R.drawable.file_quick_share : R.drawable.folder_btn_share);
                        holder.downloadIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileInfo[] files = new FileInfo[]{file};
                                shareManager.share(activity, files);
                            }
                        });
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.downloadIcon.setImageResource(file.startTime != -1 ?
                                R.drawable.file_download_pause : R.drawable.file_download_start);
                        // The listener toggles on file.startTime: -1 starts a download, any other
                        // value pauses it.
                        holder.downloadIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (file.startTime == -1) {
                                    // Progress starts from the bytes already in the cache file,
                                    // and endTime holds the full size; e.g. 300 cached of 1200
                                    // shows 25.
                                    file.startTime = file.getFileCache().length();
                                    file.endTime = file.size;
                                    holder.downloadIcon.setImageResource(R.drawable.file_download_pause);
                                    holder.progressBar.setMax(100);
                                    holder.progressBar.setProgress(file.endTime != 0 ?
                                            (int) (100 * file.startTime / file.endTime) : 0);
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    downloadController.copyFile(file, false, 1, true);
                                } else {
                                    // Pausing calls downloadController.addDevice and resets
                                    // startTime and endTime to -1, which the next tap and getView
                                    // read as "not downloading".
                                    downloadController.addDevice(file, false);
                                    file.startTime = -1;
                                    file.endTime = -1;
                                    holder.downloadIcon.setImageResource(R.drawable.file_download_start);
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.progressBar.setVisibility(View.GONE);

                    if (shareHidden) {
                        holder.downloadIcon.setVisibility(View.GONE);
                    } else {
                        holder.downloadIcon.setImageResource(AppConfig.quickShareEnabled ?
                                R.drawable.file_quick_share : R.drawable.folder_btn_share);
                        holder.downloadIcon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                FileInfo[] files = new FileInfo[]{file};
                                shareManager.share(activity, files);
                            }
                        });
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Only media rows set the background from item.selected; download-entry rows keep
            // whatever a recycled view had.
            holder.itemFrame.setBackgroundResource(item.selected ?
                    R.color.file_list_item_bg_selected : R.color.file_list_item_bg);
            holder.itemFrame.setVisibility(View.VISIBLE);

            holder.media = file;
        }

        // Applied after all branches so it overrides every visibility set above, for every row
        // type.
        if (hideActions) {
            holder.lockIcon.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }
}
