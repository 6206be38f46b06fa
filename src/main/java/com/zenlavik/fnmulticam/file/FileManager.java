/*
 * Manages the app's media files, whether on local storage or behind a CameraDevice: it lists and
 * sorts folders, builds thumbnails, shares, deletes with a progress dialog and checks files for
 * GPS track data. A single instance is created by init and fetched through getInstance. Two
 * queues, one for thumbnail work and one for GPS checks, are each drained one item at a time on
 * background threads, with currentThumb or currentPending marking the item in progress. The
 * asynchronous entry points (listFiles, deleteFiles and both queues) report results through
 * FNFragmentManager dispatch calls rather than return values. A non-null CameraDevice takes over
 * listing, deleting, transferring and clearing; a null device means local files.
 */
package com.zenlavik.fnmulticam.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.PrefixedException;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class FileManager {
    /* Sort type */
    public enum SortOrder {
        /**
         * Persisted by ordinal under the file_sort preference, so reordering these constants
         * changes what saved values mean.
         */
        TYPE_NEW_TO_OLD, TYPE_OLD_TO_NEW
    }

    /**
     * Set by init; getInstance throws until then, and the thumbnail worker reaches isDeletable
     * through it.
     */
    private static FileManager instance;
    /**
     * Local files waiting for a thumbnail; the head stays in the list while it is being processed
     * and is removed only when done. Guarded by its own monitor.
     */
    private final ArrayList<FileInfo> thumbQueue = new ArrayList<FileInfo>();//等待队列
    /**
     * Files waiting for a GPS-data check that may end in dispatchRemoveItem; the same
     * head-stays-until-done rule applies.
     */
    private final ArrayList<FileInfo> pendingQueue = new ArrayList<FileInfo>();//删除队列
    /**
     * Item the thumbnail worker is handling; non-null means a worker is running, so further
     * processThumbQueue calls return at once.
     */
    private FileInfo currentThumb;
    private FileInfo currentPending;

    /**
     * The context is not kept; the constructor has no body.
     */
    private FileManager(final Context context) {
    }

    public static FileManager getInstance() {
        if (instance == null) {
            throw new PrefixedException("FileManager", "please call FileManager.init() first");
        }
        return instance;
    }

    /**
     * 去掉文件的后缀名
     *
     * @param filename 文件名
     */
    private static String stripExtension(final String filename) {
        // Returns the text before the last dot, e.g. "clip.tmp.MP4" gives "clip.tmp"; a null name,
        // a name without a dot, or one whose only dot is first (".hidden") gives an empty string.
        String result = "";
        if (filename != null) {
            final int extPos;

            extPos = filename.lastIndexOf(".");
            if (extPos > 0) {
                result = filename.substring(0, extPos);
            }
        }
        return result;
    }

    public static void init(final Context context) {
        // Each call replaces the instance, dropping any queued work held by the previous one.
        instance = new FileManager(context);
    }

    /**
     * 文件排序
     *
     * @param files 排序的文件列表
     * @param type  排序类型
     */
    private void sortList(final ArrayList<FileInfo> files, final SortOrder type) {
        final boolean typeNtO = type == SortOrder.TYPE_NEW_TO_OLD;
        // When neither config flag is set, ordering is by date, then by case-insensitive name,
        // both reversed for TYPE_NEW_TO_OLD. Example: NEW_TO_OLD with dates 200 and 100 returns -1
        // for the 200 file, so it sorts first.
        Collections.sort(files, new Comparator<FileInfo>() {

            @Override
            public int compare(final FileInfo lhs, final FileInfo rhs) {
                // Either flag turns on both the locked and the SOS rules, and the locked rule is
                // checked first, so a locked non-SOS file still precedes an unlocked file whose
                // name contains "_sos." in any case.
                if (AppConfig.sortLockedFirst || AppConfig.sortSosFirst) {
                    if (lhs.locked && !rhs.locked) {//置顶
                        return -1;
                    } else if (!lhs.locked && rhs.locked) {
                        return 1;
                    } else if (lhs.name.toLowerCase().contains("_sos.") && !rhs.name.toLowerCase().contains("_sos.")) {//SOS加置顶
                        return -1;
                    } else if (!lhs.name.toLowerCase().contains("_sos.") && rhs.name.toLowerCase().contains("_sos.")) {
                        return 1;
                    }
                }

                if (lhs.date > rhs.date) {
                    return typeNtO ? -1 : 1;
                } else if (lhs.date < rhs.date) {
                    return typeNtO ? 1 : -1;
                } else if (lhs.name.compareToIgnoreCase(rhs.name) > 0) {
                    return typeNtO ? -1 : 1;
                } else {
                    return typeNtO ? 1 : -1;
                }
            }
        });
    }

    /**
     * 删除相同的
     */
    public static void removeAllMatching(final ArrayList<FileInfo> from, final ArrayList<FileInfo> target) {
        // For each target, the first entry of from whose name contains the target's extension-less
        // name is removed, so one target removes at most one entry; e.g. target "A001.JPG" removes
        // the first of "A001.MP4", "A001.JPG". from is changed in place.
        for (final FileInfo ii : target) {
            FileInfo match = null;
            final String token = FileManager.stripExtension(ii.name);
            for (final FileInfo i : from) {
                if (i.name.contains(token)) {
                    match = i;
                    break;
                }
            }
            if (match != null) {
                // Removal happens after the inner loop has ended, so the for-each over from is not
                // modified while it iterates.
                from.remove(match);
            }
        }
    }

    /**
     * Same matching as removeAllMatching, with targets given as varargs.
     */
    public static void removeMatchingItems(final ArrayList<FileInfo> from, final FileInfo... target) {
        for (final FileInfo ii : target) {
            FileInfo match = null;
            final String token = FileManager.stripExtension(ii.name);
            for (final FileInfo i : from) {
                if (i.name.contains(token)) {
                    match = i;
                    break;
                }
            }
            if (match != null) {
                from.remove(match);
            }
        }
    }

    /**
     * 两个文件名字是否相等
     *
     * @param items    文件列表
     * @param fileName 跟文件列表比较的文件名字
     */
    private boolean containsBaseName(final ArrayList<FileInfo> items, final String fileName) {
        // Compares names with the extension dropped from both sides, so "A001.MP4" and "A001.NMEA"
        // count as equal.
        if (items.size() == 0) {
            return false;
        }

        final String key = FileManager.stripExtension(fileName);
        for (final FileInfo i : items) {
            if (FileManager.stripExtension(i.name).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void processThumbQueue() {//处理缩略图队列
        // Checking and setting currentThumb under the lock lets only one caller start a worker.
        synchronized (thumbQueue) {
            if (currentThumb != null) {
                return;
            }
            // The head is read, not removed, so the item remains queued until the worker finishes.
            currentThumb = (thumbQueue.size() > 0) ? thumbQueue.get(0) : null;
        }

        if (currentThumb != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 为指定File生成封面（如果需要）
                    if (generateThumb(currentThumb)) {
                        FNFragmentManager.dispatchItem(currentThumb);//封面生成后通知显示列表
                    }

                    // remove from queue
                    synchronized (thumbQueue) {
                        thumbQueue.remove(currentThumb);
                    }
                    // Copied to a local before the field is cleared, since the nested thread may
                    // run after currentThumb already holds the next item.
                    final FileInfo info = currentThumb;
                    // Clearing the busy marker before the recursive call at the end lets that call
                    // pick the next head; each call starts a fresh thread, so the chain does not
                    // deepen the stack.
                    currentThumb = null;
                    // The GPS check runs on its own thread so that a slow parse does not hold up
                    // the next thumbnail.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.checkGpsAfterThumb && info.isGpsPending()) {//检查文件的轨迹信息
                                // isDeletable returns true when GPS data was found, and that
                                // triggers removal dispatch for the item.
                                if (instance.isDeletable(info)) {
                                    FNFragmentManager.dispatchRemoveItem(info);
                                }
                            }
                        }
                    }).start();
                    // 处理下一个
                    processThumbQueue();
                }
            }).start();
        }
    }

    private void processPendingQueue() {//处理删除队列
        // Same single-worker pattern as the thumbnail queue, with currentPending as the busy
        // marker.
        synchronized (pendingQueue) {
            if (currentPending != null) {
                return;
            }
            currentPending = (pendingQueue.size() > 0) ? pendingQueue.get(0) : null;
        }

        if (currentPending != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the thumbnail path, the GPS check runs directly on this worker
                    // thread, so each check completes before the next item is picked.
                    if (isDeletable(currentPending)) {
                        FNFragmentManager.dispatchRemoveItem(currentPending);
                    }

                    // remove from queue
                    synchronized (pendingQueue) {
                        pendingQueue.remove(currentPending);
                    }
                    currentPending = null;

                    // 处理下一个
                    processPendingQueue();
                }
            }).start();
        }
    }

    /**
     * Sums file lengths recursively; directory entries themselves add nothing, and an unreadable
     * directory (listFiles null) counts as 0. Example: a folder holding files of 10 and 20 bytes
     * returns 30.
     */
    public long totalSize(final File file) {
        long result = 0;
        if (file.isDirectory()) {
            final File[] fileArray = file.listFiles();
            if (fileArray != null) {
                for (final File childFile : fileArray) {
                    result += totalSize(childFile);
                }
            }
        } else {
            result += file.length();
        }
        return result;
    }

    /**
     * 分享文件
     *
     * @param activity 上下文
     * @param files    要分享的文件
     */
    public void share(final Activity activity, final FileInfo... files) {
        //1.将文件加入到多媒体库
        final ArrayList<String> paths = new ArrayList<String>();
        // Folders are skipped, so paths may be shorter than files.
        for (final FileInfo i : files) {
            if (i.fileType != FileType.TYPE_FOLDER) {
                paths.add(i.getFile().getAbsolutePath());
            }
        }

        // Filled from scanner callbacks, one per scanned path; the share intent is built once its
        // size reaches paths.size().
        final ArrayList<Uri> uris = new ArrayList<>();
        MediaScannerConnection.scanFile(activity, paths.toArray(new String[paths.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        Logger.log("FileManager", "path: " + path + ", uri: " + uri);
                        uris.add(uri);
                        //2.加入完成后启动分享
                        if (uris.size() == paths.size()) {
                            //2.1.如果只有一个文件
                            final Intent sendIntent;
                            // Single-file case: the MIME type comes from files[0] and the stream
                            // is the uri of the callback that completed the set.
                            if (paths.size() <= 1) {
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                if (files[0].fileType == FileType.TYPE_VIDEO) {
                                    sendIntent.setType("video/*");
                                } else if (files[0].fileType == FileType.TYPE_PHOTO) {
                                    sendIntent.setType("image/*");
                                } else {
                                    sendIntent.setType("*/*");
                                }
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                            //2.2.如果有多个文件，需要判断文件类型是否相同
                            else {
                                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                                boolean hasVideo = false;
                                boolean hasPhoto = false;
                                for (final FileInfo i : files) {
                                    if (i.fileType == FileType.TYPE_VIDEO) {
                                        hasVideo = true;
                                    }
                                    if (i.fileType == FileType.TYPE_PHOTO) {
                                        hasPhoto = true;
                                    }
                                }
                                if (hasVideo && !hasPhoto) {
                                    sendIntent.setType("video/*");
                                } else if (!hasVideo && hasPhoto) {
                                    sendIntent.setType("image/*");
                                } else {
                                    sendIntent.setType("*/*");
                                }
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            // Launched from within the scanner callback, after the last path has
                            // reported.
                            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.fn_msg_share_to)));
                        }
                    }
                });
    }

    public void clearThumbnails(final CameraDevice device) {
        if (device == null) {
            // Only waiting local items are cleared; an item already taken by the worker still
            // finishes.
            thumbQueue.clear();
        } else {
            device.clearFile(null);
        }
    }

    /**
     * 删除文件夹
     */
    public void deleteFiles(final CameraDevice device, final Activity activity, final FileInfo... files) {
        // Runs off the caller's thread because deleteWithProgress blocks while deleting and posts
        // its dialog updates to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileInfo> restored = new ArrayList<>();

                // Remote cameras with NMEA tracks keep one file per base name, e.g. "A001.MP4" and
                // "A001.NMEA" reduce to whichever came first.
                if (AppConfig.nmeaTrackFiles && device != null && device.source == CameraDevice.CameraSource.CAMERA_REMOTE) {//远程文件按文件名去重
                    for (final FileInfo f : files) {
                        if (!containsBaseName(restored, f.name)) {
                            restored.add(f);
                        }
                    }
                } else if (AppConfig.linkedFiles) {
                    // Linked mode keeps both halves of a pair: a file with next adds itself and
                    // next, and one without next adds itself and its previous if any.
                    // deleteWithProgress then acts through the entry that has previous.
                    for (final FileInfo f : files) {
                        if (!restored.contains(f)) {
                            if (f.next == null) {
                                restored.add(f);
                                if (f.previous != null) {
                                    restored.add(f.previous);
                                }
                            } else {
                                restored.add(f);
                                restored.add(f.next);
                            }
                        }
                    }
                } else {
                    Collections.addAll(restored, files);
                }

                // Applies only to local storage; the result of each sidecar delete is not checked.
                if (AppConfig.nmeaTrackFiles && device == null) {
                    //sd卡文件，删除的顺手删除一遍轨迹文件
                    for (final FileInfo it : restored) {
                        // The sidecar path swaps the last extension, e.g. "/x/a.MP4" becomes
                        // "/x/a.NMEA". A path without a dot gets ".NMEA" appended.
                        final int dotPos = it.path.lastIndexOf(".");
                        final String nmeaPath = (dotPos < 0 ? it.path : it.path.substring(0, dotPos)) + ".NMEA";
                        final java.io.File temp = new java.io.File(nmeaPath);
                        if (temp.exists()) {
                            temp.delete();
                        }
                    }
                }
                // Blocks until every entry is handled and returns the failures; removing them from
                // restored leaves the deleted files, and both lists go to dispatchLists.
                final ArrayList<FileInfo> newList = FileManager.this.deleteWithProgress(
                        device, activity, restored.toArray(new FileInfo[restored.size()]));//删除文件文件，newList为未删除的文件
                restored.removeAll(newList);
                FNFragmentManager.dispatchLists(restored, newList);
            }
        }).start();
    }

    /**
     * Local items go to the thumbnail queue; camera items are handed to the device with processing
     * and resolution, which the local path does not use.
     */
    public void addItem(final CameraDevice device, final FileInfo item, final boolean processing, final int resolution) {
        if (device == null) {
            synchronized (thumbQueue) {
                thumbQueue.add(item);
            }
            processThumbQueue();
        } else {
            device.transferFile(item, processing, resolution);
        }
    }

    public void listFiles(final CameraDevice device, final String location, final UsbFile source, final boolean withSource, final boolean recursive, final boolean buffer) {
        // Listing can touch the filesystem or the camera connection, so it runs on a new thread;
        // the flag tells listeners whether a list was obtained, since listFiles2 returns null on
        // failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileInfo> list = FileManager.this.listFiles2(device, location, source, withSource, recursive, buffer);
                FNFragmentManager.dispatchFlaggedItems(list != null, list);
            }
        }).start();
    }

    /**
     * head=true puts the item ahead of the waiting ones; the item already being checked is
     * unaffected because it was picked earlier.
     */
    public void enqueuePending(final FileInfo fileInfo, final boolean head) {
        synchronized (pendingQueue) {
            if (head) {
                pendingQueue.add(0, fileInfo);
            } else {
                pendingQueue.add(fileInfo);
            }
        }
        processPendingQueue();//处理删除队列
    }

    /**
     * True only for a non-null device that reports it can delete the file; a null device gives
     * false.
     */
    public boolean isCameraFile(final CameraDevice device, final FileInfo fileInfo) {
        return device != null && device.canDelete(fileInfo);
    }

    public boolean generateThumb(final FileInfo info) {
        // processing stays true while the thumbnail is built and is reset on every return path.
        info.processing = true;
        if (info.fileType == FileType.TYPE_PHOTO) {
            // Photo thumbnail bounded to 440x440 at JPEG quality 50 and written via the file
            // cache; the width and height in the result become info.resolution.
            final BitmapLoader.ImageSize result = BitmapLoader.saveImageThumbnail(info.getFileCache(), info.path,
                    440, 440,
                    Bitmap.CompressFormat.JPEG, 50);
            if (result != null) {
                final File dir = info.getThumbFile().getParentFile();
                if (!dir.exists()) {
                    // If the thumbnail folder cannot be created, the generated image is deleted
                    // and the item reports failure.
                    if (!dir.mkdirs()) {
                        result.file.delete();
                        info.processing = false;
                        return false;
                    }
                }
                // Stored as width x height text, e.g. 1920 and 1080 give "1920x1080";
                // createInfoFile runs before the rename, whose result is not checked.
                info.resolution = result.width + "x" + result.height;
                info.createInfoFile();
                if (result.file != null) {
                    result.file.renameTo(info.getThumbFile());
                }
                info.processing = false;
                return true;
            }
        } else if (info.fileType == FileType.TYPE_VIDEO) {
            // Video frames come from the ffmpeg-based loader; besides the size, the result's
            // duration is stored as well.
            final BitmapLoader.ImageSize result = BitmapLoader.saveVideoThumbnailFfmpeg(info.getFileCache(), info.path,
                    440, 440,
                    Bitmap.CompressFormat.JPEG, 50);
            if (result != null) {
                final File dir = info.getThumbFile().getParentFile();
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        result.file.delete();
                        info.processing = false;
                        return false;
                    }
                }
                info.resolution = result.width + "x" + result.height;
                info.duration = result.duration;
                info.createInfoFile();
                if (result.file != null) {
                    result.file.renameTo(info.getThumbFile());
                }
                info.processing = false;
                return true;
            }
        }
        // Other file types, or a null loader result, end here with false.
        info.processing = false;
        return false;
    }

    public boolean saveSortOrder(final SortOrder order) {
        // Stored as the enum ordinal, which getSortOrder uses as an index into values().
        Preferences.putInt("file_sort", order.ordinal());
        return true;
    }

    public ArrayList<FileInfo> deleteWithProgress(final CameraDevice device, final Activity activity, final FileInfo... files) {
        // activity may be null: then no dialog is built and all UI updates are skipped, but
        // deletion still runs.
        View customView = null;
        TextView txtFirst = null;
        TextView txtSecond = null;
        ProgressBar pb = null;
        if (activity != null) {
            customView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
            txtFirst = customView.findViewById(R.id.txt_first);
            txtSecond = customView.findViewById(R.id.txt_second);
            pb = customView.findViewById(R.id.pb);
        }

        final View from = customView;
        // Posted to the main thread because deleteFiles calls this method from a worker thread;
        // the dialog cannot be cancelled by the user.
        MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {//显示删除进度的弹框
                    new DialogBuilder(activity).setCustomView(from).setCancelableState(false).show();
                }
            }
        });

        boolean needFreeStorage = false;
        final ArrayList<FileInfo> failure = new ArrayList<>();//删除失败的文件
        for (int i = 0; i < files.length; i++) {
            final FileInfo info = files[i];
            final TextView txtFirstRef = txtFirst;
            final int index = i;
            final TextView txtSecondRef = txtSecond;
            final ProgressBar pbRef = pb;

            // Progress uses the zero-based index, so for 4 files the third shows "(2/4)" and
            // 2*100/4 = 50 percent.
            MyApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        txtFirstRef.setText(activity.getString(R.string.fn_btn_delete) +
                                " (" + index + "/" + files.length + ")");
                        txtSecondRef.setText(info.name);
                        pbRef.setProgress(index * 100 / files.length);
                    }
                }
            });

            // Linked mode: an entry with next is skipped, because its pair is deleted when the
            // entry whose previous points back to it is reached.
            if (AppConfig.linkedFiles && files[i].next != null) {
                continue;
            }

            final boolean ok;
            if (device == null) {
                // The non-short-circuit & makes both deletions run even if the first fails; the
                // second is attempted only in linked mode when a previous file exists.
                ok = deleteRecursive(files[i].getFile())
                        & (!(AppConfig.linkedFiles && files[i].previous != null) || deleteRecursive(files[i].previous.getFile()));
            } else {
                //remote control
                ok = device.deleteFile(files[i]).success;
            }
            // Camera files are deleted through the device, and the success flag of its result
            // decides; a failed pair reports both files as failures.
            if (!ok) {//添加删除失败的文件
                if (AppConfig.linkedFiles && files[i].previous != null) {
                    failure.add(files[i]);
                    failure.add(files[i].previous);
                } else {
                    failure.add(files[i]);
                }
            } else if (AppConfig.linkedFiles && files[i].previous != null) {
                files[i].isCacheClearable();
                files[i].previous.isCacheClearable();
                needFreeStorage = true;
            } else {
                files[i].isCacheClearable();
                needFreeStorage = true;
            }
        }

        // Cameras only: reapply "video_free" and/or "photo_free" depending on the current mode,
        // and dispatch whichever exist.
        if (device != null && needFreeStorage) {
            final ArrayList<SettingItem> list = new ArrayList<>();
            if (device.isVideoMode()) {
                final SettingItem video = device.connection.settings.get("video_free");
                if (video != null) {
                    device.applyAppSetting(video);
                    list.add(video);
                }
            }
            if (device.isPhotoMode()) {
                final SettingItem photo = device.connection.settings.get("photo_free");
                if (photo != null) {
                    device.applyAppSetting(photo);
                    list.add(photo);
                }
            }
            if (list.size() > 0) {
                FNFragmentManager.dispatchArray(list.toArray(new SettingItem[list.size()]));
            }
        }

        // Dismissal is posted after all progress updates, so on the main thread it runs after
        // them.
        MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    DialogBuilder.dismissCurrentDialog();
                }
            }
        });
        // Holds the files that could not be deleted, including both halves of failed pairs; empty
        // when all succeeded.
        return failure;
    }

    /**
     * 列出文件夹
     */
    public ArrayList<FileInfo> listFiles2(final CameraDevice device, final String location, final UsbFile source, final boolean withSource, final boolean recursive, final boolean buffer) {
        // items stays null when the local folder is missing or unreadable; for a camera, fileList
        // comes from connect when withSource is set, otherwise from setFlag.
        ArrayList<FileInfo> items = null;
        //1.获取文件列表
        if (device == null) {
            final File folder = new File(location);
            if (folder.exists() && folder.isDirectory() && folder.listFiles() != null) {
                items = new ArrayList<FileInfo>();
                for (final File f : folder.listFiles()) {
                    items.add(new FileInfo(f));
                }
            }
        } else {
            if (withSource) {
                items = device.connect(location, source, buffer).fileList;
            } else {
                items = device.setFlag(location, buffer).fileList;
            }
        }
        //2.对文件列表进行排序
        ArrayList<FileInfo> result = null;
        // Hidden entries and TYPE_OTHER are dropped; with recursive, folder contents are merged in
        // and the folder entry itself is left out, otherwise folders stay as items.
        if (items != null) {
            result = new ArrayList<FileInfo>();
            for (final FileInfo i : items) {
                if (i.fileType == FileType.TYPE_HIDE) {
                    //隐藏文件不处理
                } else if (recursive && i.fileType == FileType.TYPE_FOLDER) {
                    final ArrayList<FileInfo> temp = listFiles2(device, i.path, i.source, withSource, true, buffer);
                    if (temp != null) {
                        result.addAll(temp);
                    }
                } else if (i.fileType != FileType.TYPE_OTHER) {
                    result.add(i);
                }
            }
            // Sorted with the stored order; in recursive calls each level is sorted, and then the
            // merged list is sorted again.
            sortList(result, getSortOrder());
        } else {
            // A failed camera listing resets the device, and null is returned.
            if (device != null) {
                device.reset();
            }
        }
        return result;
    }

    public void clearPending() {
        // Drops the waiting items; the one being checked still completes.
        pendingQueue.clear();
    }

    public boolean isDeletable(final FileInfo info) {
        // previewed is set only for the duration of the parse.
        info.previewed = true;
        boolean hasGps = false;
        // parseGpsData runs first when AppConfig.parseGps is set; loadPositionPoints is the
        // fallback when nothing was found.
        if (AppConfig.parseGps) {//解析GPS信息
            hasGps = info.parseGpsData();
        }
        if (!hasGps) {
            //查找轨迹点
            hasGps = info.loadPositionPoints();
        }
        info.previewed = false;
        // hasGpsData is set to true after the check whatever the outcome; the return value tells
        // whether GPS data was found.
        info.hasGpsData = true;

        return hasGps;
    }

    public boolean deleteRecursive(final File file) {
        // The children's results are ignored; the directory's own delete result is returned, which
        // is false if anything inside remained.
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File child : files) {
                    deleteRecursive(child);
                }
            }
            return file.delete();
        }
        final boolean result = file.delete();
        // Only plain files notify the media scanner, whether or not the delete succeeded.
        notifyMediaScanner(file);
        return result;
    }

    public SortOrder getSortOrder() {
        // Falls back to TYPE_NEW_TO_OLD's ordinal when nothing is stored.
        return SortOrder.values()[Preferences.getInt("file_sort", SortOrder.TYPE_NEW_TO_OLD.ordinal())];
    }

    public void notifyMediaScanner(final File file) {
        // The broadcast asks the system media scanner to rescan the path so that media listings
        // drop removed files.
        final Intent intent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        MyApplication.getAppContext().sendBroadcast(intent);
    }

    public File findExternalSdCard() {
        // Lists the directory named by the first segment of the primary storage path, e.g.
        // "storage" for "/storage/emulated/0", and returns the first non-empty subdirectory that
        // is not part of the primary path and whose listing differs from primary storage.
        final File storage = Environment.getExternalStorageDirectory();
        final File[] storageFiles = storage.listFiles();
        File[] mntFiles;
        if (storage.getAbsolutePath().startsWith("/")) {
            mntFiles = new File(storage.getAbsolutePath().split("/")[1]).listFiles();
        } else {
            mntFiles = new File(storage.getAbsolutePath().split("/")[0]).listFiles();
        }
        if (mntFiles != null) {
            for (final File file : mntFiles) {
                if (file.isDirectory()) {
                    if (!storage.getAbsolutePath().contains(file.getAbsolutePath())) {
                        final File[] files = file.listFiles();
                        if (files != null && files.length > 0) {
                            // Equal-length listings with the same names in the same order are
                            // taken as a mirror of primary storage and skipped.
                            if ((storageFiles != null) && (files.length == storageFiles.length)) {
                                for (int j = 0; j < files.length; j++) {
                                    if (!files[j].getName().equals(storageFiles[j].getName())) {
                                        return file;
                                    }
                                }
                            } else {
                                return file;
                            }
                        }
                    }
                }
            }
        }
        // null when no candidate qualifies or the parent directory cannot be listed.
        return null;
    }
}
