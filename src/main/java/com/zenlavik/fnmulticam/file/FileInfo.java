/*
 * Describes one file or folder and classifies it by name; it can be built from a camera USB entry,
 * from a local file, or from a listing record of path, time string, size and lock flag. Per-file
 * metadata lives in a cache folder named from the path, with slashes and dots turned into
 * underscores, plus the date. That folder holds thumbnails and an empty marker whose name encodes
 * resolution, duration, height, downloadPlay and lock, or a replaceTime_ marker that points to
 * another date. GPS track points are stored in preferences keyed by path and date. They are filled
 * either by parsing the video and an optional .NMEA sibling or by querying the map client around
 * the date.
 */
package com.zenlavik.fnmulticam.file;

import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.UnknownBox;
import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.map.MapClient;
import com.zenlavik.fnmulticam.map.MapClientProxy;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.media.TimeUtil;
import com.zenlavik.map.data.TrackPoint;
import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManager;
import com.alrivel.fnmp4parser.model.GpsParserData;
import com.github.mjdev.libaums.fs.UsbFile;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileInfo {
    public enum FileType {
        TYPE_FOLDER,
        TYPE_VIDEO,
        TYPE_PHOTO,
        TYPE_MUSIC,
        TYPE_OTHER,
        TYPE_HIDE;
    }

    public enum CamType {
        TYPE_NOT_DEFINE,
        TYPE_SINGLE_TOP,
        TYPE_SINGLE_BOTTOM,
        TYPE_DUAL_CAM
    }

    private static final String[] VIDEO_EXTENSIONS = {
            ".mp4",
            ".mov",
            ".avi",
            ".ts"};

    private static final String[] PHOTO_EXTENSIONS = {
            ".jpg",
            ".jpeg"};

    private static final String[] MUSIC_EXTENSIONS = {
            ".mp3"};

    /**
     * Checked before any extension, so a name starting with a dot is hidden even when it ends in
     * .mp4; names are compared lowercased.
     */
    private static final String[] HIDDEN_PREFIXES = {
            ".", "misc/", "system volume information/"};

    /**
     * Matched anywhere in the lowercased path, so /Event/clip.mp4 counts as an event file.
     */
    private static final String[] EVENT_FOLDERS = {
            "event/", "emergency/"};

    public long date, size;

    /**
     * -1 means unknown; both values are filled from the info marker by readInfoFiles or copied in
     * updateFrom.
     */
    public int duration = -1, height = -1;
    public String path, name, resolution, downloadPlay;

    public boolean locked;

    public UsbFile source;

    public FileType fileType;
    public CamType camType = CamType.TYPE_NOT_DEFINE;

    private File file; // local copy of the file

    public boolean selected;
    public boolean processing;
    /**
     * cacheExists is set only by the cache loaders and creators; cacheReady also turns true for
     * every USB entry.
     */
    public boolean cacheReady, cacheExists;

    public boolean marked;
    public boolean hasGpsData;
    public FileInfo parent, previous, next;
    public boolean previewed;
    public boolean infoMissing;
    public ArrayList<TrackPoint> gpsPoints;

    public long startTime = -1;
    public long endTime = -1;

    public static FileType detectFileType(String fileName) {

        // Hidden prefixes come first, then a trailing slash decides folder versus file, then the
        // video, photo and music extensions in that order: clip.MOV is a video, misc/ is hidden,
        // DCIM/ is a folder.
        String name = fileName.toLowerCase();

        for (String hiddenPrefix : HIDDEN_PREFIXES) {
            if (name.startsWith(hiddenPrefix))
                return FileType.TYPE_HIDE;
        }

        if (!name.endsWith("/")) {
            for (String extension : VIDEO_EXTENSIONS) {
                if (name.endsWith(extension))
                    return FileType.TYPE_VIDEO;
            }

            for (String extension : PHOTO_EXTENSIONS) {
                if (name.endsWith(extension))
                    return FileType.TYPE_PHOTO;
            }

            for (String extension : MUSIC_EXTENSIONS) {
                if (name.endsWith(extension))
                    return FileType.TYPE_MUSIC;
            }

            return FileType.TYPE_OTHER;
        } else {
            return FileType.TYPE_FOLDER;
        }
    }

    public FileInfo(UsbFile entry, String basePath) {
        boolean isFolder = entry.isDirectory();

        // Folders get a trailing slash in name and path so detectFileType classifies them as
        // folders.
        this.name = isFolder ? entry.getName() + "/" : entry.getName();
        this.path = isFolder ? basePath + entry.getName() + "/" : basePath + entry.getName();
        this.source = entry;
        // A camera entry whose isRoot() is true gets a date of 0, and that date becomes part of the
        // cache key.
        this.date = entry.isRoot() ? 0 : entry.lastModified();
        this.size = entry.isDirectory() ? 0 : entry.getLength();
        this.locked = false;
        this.fileType = detectFileType(this.name);

        // Local copy target inside the media directory; cacheReady is set without checking the
        // cache folder.
        this.file = new File(MyApplication.mediaPath, this.name);
        this.cacheReady = true;

        this.hasGpsData = loadGpsPoints();

        Logger.info("FileInfo", "create FileInfo : " + toString());
    }

    public FileInfo(File file) {
        boolean isFolder = file.isDirectory();

        this.name = isFolder ? file.getName() + "/" : file.getName();
        this.path = isFolder ? file.getAbsolutePath() + "/" : file.getAbsolutePath();
        this.source = null;
        this.date = file.lastModified();
        this.size = file.length();
        this.locked = false;
        this.fileType = detectFileType(this.name);

        this.file = file;

        // Reads the info marker before the GPS points; the camera type is read last, and only for
        // existing video files.
        this.cacheExists = loadCacheInfo();

        if (this.cacheExists) {
            this.cacheReady = true;
        }

        this.hasGpsData = loadGpsPoints();

        readCamType(file, fileType);
    }

    public FileInfo(String filePath, String fileTime, long fileSize, boolean lock) {
        this.name = filePath.endsWith("/") ? new File(filePath).getName() + "/" : new File(filePath).getName();
        this.path = filePath;
        this.source = null;
        // fileTime must follow yyyy-MM-dd HH:mm:ss, and the parsed date is part of every cache and
        // GPS key.
        this.date = TimeUtil.parseDate(fileTime, "yyyy-MM-dd HH:mm:ss");
        this.size = fileSize;
        this.locked = lock;
        this.fileType = detectFileType(this.name);

        // Files under an event or emergency path are expected locally in the EMERGENCY subfolder
        // of the media path.
        if (isInEventFolder())
            file = new File(MyApplication.mediaPath + "EMERGENCY", this.name);
        else
            file = new File(MyApplication.mediaPath, this.name);

        this.cacheExists = loadCacheInfo();

        if (cacheExists) {
            this.cacheReady = true;
        }

        this.hasGpsData = loadGpsPoints();
    }

    /**
     * Maps the stored byte by enum position: 1, 2 and 3 give the single-top, single-bottom and
     * dual types, while 0 or any other value gives TYPE_NOT_DEFINE.
     */
    private CamType camTypeOf(int i) {
        if (i == CamType.TYPE_SINGLE_TOP.ordinal()) {
            return CamType.TYPE_SINGLE_TOP;
        } else if (i == CamType.TYPE_SINGLE_BOTTOM.ordinal()) {
            return CamType.TYPE_SINGLE_BOTTOM;
        } else if (i == CamType.TYPE_DUAL_CAM.ordinal()) {
            return CamType.TYPE_DUAL_CAM;
        } else {
            return CamType.TYPE_NOT_DEFINE;
        }
    }

    private void readCamType(File file, FileType fileType) {
        // Only videos that exist locally are opened; any parse failure is logged and camType keeps
        // its earlier value.
        if (file != null && file.exists() && fileType.equals(FileType.TYPE_VIDEO)) {
            try {
                IsoFile isoFile = new IsoFile(file.getAbsolutePath());
                UnknownBox otusBox = (UnknownBox) Path.getPath(isoFile, "/moov/trak/otus");
                if (otusBox != null) {
                    long offset = otusBox.getOffset();
                    long size = otusBox.getSize();

                    // the last byte of the otus box holds the camera type
                    ByteBuffer byteBuffer = isoFile.getByteBuffer(offset, size);
                    // get takes an index relative to the box buffer, so size - 1 addresses the
                    // box's last byte; the byte is signed, so values above 127 fall to
                    // TYPE_NOT_DEFINE.
                    camType = camTypeOf(byteBuffer.get((int) size - 1));

                } else {
                    Logger.error("FileInfo", file.getAbsolutePath() + " has no /moov/trak/otus box");
                }
                isoFile.close();
            } catch (Exception e) {
                Logger.error("FileInfo", file.getAbsolutePath() + ", " + e.getMessage());
            }
        }
    }

    /**
     * Returns true once any info marker is parsed; later markers in the same folder overwrite
     * earlier values.
     */
    private boolean readInfoFiles(File parent) {
        boolean read = false;
        if (parent.exists()) {
            File files[] = parent.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("info_")) {
                        // A marker split on underscores must give exactly six parts, so
                        // info_1920x1080_65_30_0_false sets resolution 1920x1080, duration 65,
                        // height 30, downloadPlay 0 and locked false.
                        String info[] = name.split("_");
                        if (info.length == 6) {
                            // The text null, which createCacheFile writes for an unset field,
                            // turns back into null.
                            resolution = info[1].equals("null") ? null : info[1];
                            try {
                                duration = Integer.parseInt(info[2]);
                            } catch (NumberFormatException e) {
                                // keep the previous value
                            }
                            try {
                                height = Integer.parseInt(info[3]);
                            } catch (NumberFormatException e) {
                                // keep the previous value
                            }
                            downloadPlay = info[4].equals("null") ? null : info[4];
                            locked = Boolean.parseBoolean(info[5]);

                            read = true;
                        } else {
                            // Markers with the wrong part count are deleted, so later scans no
                            // longer see them.
                            file.delete();
                        }
                    } else if (name.startsWith("replaceTime_")) {
                        try {
                            // A replaceTime_ marker switches date to its value before following it
                            // into the folder for that date; date stays switched even when that
                            // folder has no marker.
                            date = Long.parseLong(name.replace("replaceTime_", ""));
                            File folder = new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date);
                            read = readInfoFiles(folder);
                            // Stops scanning once the redirected folder has supplied metadata.
                            if (read)
                                break;
                        } catch (NumberFormatException e) {
                            // ignore a malformed entry
                        }
                    }
                }
            }
        }

        return read;
    }

    /**
     * With null, writes an empty marker whose name holds the current metadata and removes every
     * other info_ marker there. With another FileInfo, writes a replaceTime_ marker in the folder
     * for the current date, then copies that file's date and metadata into this one.
     */
    private boolean createCacheFile(FileInfo f) {
        boolean success = false;
        try {
            File infoFile;
            if (f == null) {
                infoFile = new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date
                        + "/info_" + resolution + "_" + duration + "_" + height + "_" + downloadPlay + "_" + locked);
                File[] oldFiles = infoFile.getParentFile().listFiles();
                if (oldFiles != null) {
                    for (File old : oldFiles) {
                        if (old.getName().startsWith("info_") && !old.equals(infoFile))
                            old.delete();
                    }
                }
            } else {
                // The marker path is built from the old date before date is overwritten below, so
                // a later loadCacheInfo under the old key follows it to the new one.
                infoFile = new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date
                        + "/replaceTime_" + f.date);
                date = f.date;
                resolution = f.resolution;
                duration = f.duration;
                height = f.height;
                downloadPlay = f.downloadPlay;
                locked = f.locked;
            }

            File infoParent = infoFile.getParentFile();
            if (infoParent.exists() || infoParent.mkdirs()) {
                // createNewFile returns false when the marker already exists, so writing identical
                // metadata twice reports false and sets cacheExists to false.
                cacheExists = infoFile.createNewFile();

                if (cacheExists) {
                    cacheReady = true;
                }

                success = cacheExists;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Load GPS points cached in preferences under the key
     * (<i>{@link #path}</i>, <i>{@link #date}</i>).
     *
     * @return <code>true</code> if points is found,
     * otherwise <code>false</code>
     */
    private boolean loadGpsPoints() {
        boolean load = false;

        if (AppConfig.mapEnabled) {
            // Stored points are separated by |; the trailing separator written by saveGpsPoints
            // yields no empty element, because split drops trailing empty strings.
            String points = Preferences.getGpsString(path + "_" + date, null);
            if (points != null) {
                String p[] = points.split("\\|");
                if (p.length >= 1) {
                    gpsPoints = new ArrayList<>();
                    // When the first stored point has no GPS file name and a .NMEA file sits
                    // beside the local copy, the track is reparsed from both files, and a
                    // successful parse is returned directly.
                    if (AppConfig.nmeaEnabled) {
                        String filename = TrackPoint.fromString(p[0]).getGpsFileName();
                        // This local path shadows the field and holds the local copy's path, whose
                        // text from the last dot onward is replaced by .NMEA.
                        String path = file.getAbsolutePath();
                        File anotherFile = new File(path.substring(0, path.lastIndexOf(".")) + ".NMEA");
                        if ((filename == null || filename.equals("")) && anotherFile.exists()) {
                            if (parseGpsData()) {
                                return true;
                            }
                        }
                    }

                    for (String point : p)
                        gpsPoints.add(TrackPoint.fromString(point));
                    load = true;
                }
            }
        }

        return load;
    }

    /**
     * Save GPS data into preferences as a track.
     * <p>This method reads <i>{@link #gpsPoints}</i> and saves it
     * to preferences with the key of the local file path and
     * <i>{@link #date}</i>.</p>
     *
     * @return <code>true</code> if saving successful,
     * otherwise, <code>false</code>
     */
    private boolean saveGpsPoints() {
        if (!AppConfig.mapEnabled) {
            return false;
        }

        if (gpsPoints == null)
            return false;

        // Each point is followed by |, so two points serialize as a|b| and an empty list writes
        // nothing.
        String serialize = "";
        for (TrackPoint trackPoint : this.gpsPoints) {
            serialize += TrackPoint.serialize(trackPoint);
            serialize += "|";
        }
        if (!serialize.equals("")) {
            // Keyed by the local copy's absolute path, which is the same key loadGpsPoints and
            // deleteGpsCache use only when path holds that absolute path.
            return Preferences.putGpsString(file.getAbsolutePath() + "_" + date, serialize);
        }

        return false;
    }

    private boolean deleteGpsCache() {
        return Preferences.removeGps(path + "_" + date);
    }

    public boolean isSameFile() {
        // True when path resolves to the local copy, as it does for files built from a local File.
        return new File(path).getAbsoluteFile().equals(file.getAbsoluteFile());

    }

    /**
     * Delegates to createCacheFile with f, which redirects this file's cache to f's date and
     * adopts f's metadata.
     */
    public boolean updateFrom(FileInfo f) {
        return createCacheFile(f);
    }

    public boolean isInEventFolder() {
        if (fileType != FileType.TYPE_FOLDER) {
            String filePath = path.toLowerCase();
            for (String EVENT_FOLDER : EVENT_FOLDERS) {
                if (filePath.contains(EVENT_FOLDER)) return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public File getFile() {
        return file;
    }

    public File getFileCache() {
        // All cache files share one folder: path /DCIM/a.mp4 with date 1000 maps to
        // cache/_DCIM_a_mp4_1000 under the cache path, so any change to date moves every cached
        // item.
        return new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date + "/fileCache");
    }

    public boolean needsThumb() {
        return !getThumbFile().exists() && !processing;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof FileInfo) {
            FileInfo someFile = (FileInfo) obj;
            // Identity is path plus date, matching hashCode and the cache key; an object with a
            // null path is never equal.
            if (someFile.date == date && someFile.path != null && someFile.path.equals(path))
                equals = true;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return 31 * (int) (date ^ (date >>> 32)) + (path != null ? path.hashCode() : 0);
    }

    public File getThumbFile() {
        return new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date + "/thumb");
    }

    public File getThumbCacheFile() {
        return new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date + "/thumbCache");
    }

    public boolean createInfoFile() {
        return createCacheFile(null);
    }

    public boolean loadCacheInfo() {
        File file = new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date);
        return readInfoFiles(file);
    }

    public boolean isDownloadable() {
        // A stored downloadPlay decides first, with 0 meaning downloadable; non-videos always are
        // downloadable; camera USB videos never are; otherwise the resolution and height decide.
        if (downloadPlay != null) {
            return downloadPlay.equals("0");
        } else if (fileType != FileType.TYPE_VIDEO) {
            return true;
        } else if (source != null) {
            return false;
        } else {
            // A missing or unparsable resolution leaves min at 0, which makes the video
            // downloadable.
            int min = 0;
            if (resolution != null) {
                String r[] = resolution.split("x");
                if (r.length == 2) {
                    try {
                        int width = Integer.parseInt(r[0]);
                        // This local height shadows the field only inside the try block; the
                        // return below reads the field.
                        int height = Integer.parseInt(r[1]);
                        min = Math.min(width, height);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 1920x1080 with height 30 passes because 30 is under 60; 3840x2160 with height 60
            // fails both tests.
            return min < 1080 || height < 60;
        }
    }

    public boolean isCacheClearable() {
        // Deletes the cache folder if present, then the stored GPS track; because of
        // short-circuiting, a failed folder delete leaves the track in place and returns false.
        File folder = new File(MyApplication.cachePath + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + date);
        return (!folder.exists() || FileManager.getInstance().deleteRecursive(folder)) && deleteGpsCache();
    }

    public boolean isGpsPending() {
        return AppConfig.mapEnabled && !processing && !hasGpsData && !previewed;
    }

    /**
     * Parse GPS data
     *
     * @return <code>true</code> if parsing successful,
     * otherwise <code>false</code>
     */
    public boolean parseGpsData() {
        if (!AppConfig.gpsParseEnabled)
            return false;
        if (!fileType.equals(FileType.TYPE_VIDEO))
            return false;

        FNGpsParserManager mFNGpsParserManager = new FNGpsParserManager();
        ArrayList<GpsParserData> gpsData = null;
        // With an .NMEA sibling, both files go to the parser, and the sibling is deleted when the
        // local video is missing.
        if (AppConfig.nmeaEnabled) {
            String path = file.getAbsolutePath();
            File anotherFile = new File(path.substring(0, path.lastIndexOf(".")) + ".NMEA");
            if (anotherFile.exists()) {
                gpsData = mFNGpsParserManager.getGpsData(file, anotherFile);
                if (!file.exists())
                    anotherFile.delete();
            } else
                gpsData = mFNGpsParserManager.getGpsData(file);
        } else {
            gpsData = mFNGpsParserManager.getGpsData(file);
        }

        if (gpsData == null || gpsData.size() == 0)
            return false;

        try {
            int dur = duration;
            // Without a known duration, it is read from the file metadata in milliseconds, so
            // 65400 gives 65 seconds; missing metadata throws, and the method returns false.
            if (duration < 0) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(file.getAbsolutePath());
                String getDur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                dur = (int) (Long.parseLong(getDur) / 1000);
            }
            gpsPoints = new ArrayList<>();
            int j = 0;
            // startTime begins at the first sample, so the first loop pass always takes the first
            // branch.
            long startTime = gpsData.get(0).getTime();
            // one track point per second of video
            for (int i = 0; i < dur; ++i) {
                // One point per video second. A sample at or after startTime is taken, and
                // startTime rounds up to the next whole second, for example 12345 to 13000.
                // Otherwise j advances to the first sample at or after startTime, capped at the
                // last sample, and startTime steps by 1000.
                if ((startTime - gpsData.get(j).getTime()) <= 0) {
                    gpsPoints.add(new TrackPoint(0, gpsData.get(j).getLongitude(), gpsData.get(j).getLatitude()
                            , gpsData.get(j).getTime(), gpsData.get(j).getBearing(), gpsData.get(j).getSpeed(), gpsData.get(j).getFileName(), gpsData.get(j).getGpsFileName()));
                    startTime += (1000 - startTime % 1000);
                } else {
                    // Trace with samples 12345, 13010 and 14000: the points are 12345, then 13010
                    // at startTime 13000, then 14000; once past the last sample, the final one
                    // repeats.
                    while ((gpsData.get(j).getTime() - startTime) < 0 && j != gpsData.size() - 1) {
                        ++j;
                    }
                    gpsPoints.add(new TrackPoint(0, gpsData.get(j).getLongitude(), gpsData.get(j).getLatitude(), gpsData.get(j).getTime()
                            , gpsData.get(j).getBearing(), gpsData.get(j).getSpeed(), gpsData.get(j).getFileName(), gpsData.get(j).getGpsFileName()));
                    startTime += 1000;
                }
            }
            if (gpsPoints != null && gpsPoints.size() > 0) {
                saveGpsPoints();
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Load the track recorded around <i>{@link #date}</i> from the map client
     * and save it to preferences.
     *
     * @return <code>true</code> if loading successful,
     * otherwise, <code>false</code>
     */
    public boolean loadPositionPoints() {
        if (!AppConfig.mapEnabled) {
            return false;
        }

        boolean shiftEnabled = MapSettings.getInstance(MyApplication.getAppContext()).get(MapSettings.SettingKey.POSITION_SHIFT, false);
        MapClient mapClient = MapClientProxy.getInstance(MyApplication.getApplication());
        boolean isLoadSuccess = false;

        if (fileType.equals(FileType.TYPE_VIDEO)) {
            // Videos of 5 s or more query from date minus the duration up to date. Shorter or
            // unknown durations query a 4 s window and keep only the last 1 + duration points, so
            // 3 s keeps 4 points and -1 keeps 1.
            if (duration >= 5) {
                gpsPoints = mapClient.queryTrack(path, date - duration * 1000, date, shiftEnabled);
            } else {
                gpsPoints = mapClient.queryTrack(path, date - 4000, date, shiftEnabled);
                if (gpsPoints != null) {
                    int temp = 1;
                    if (duration > 0) {
                        temp += duration;
                    }
                    while (gpsPoints.size() > temp) {
                        gpsPoints.remove(0);
                    }
                }
            }
        } else if (fileType.equals(FileType.TYPE_PHOTO)) {
            // Photos query the 5 s before date and keep only the latest point.
            gpsPoints = mapClient.queryTrack(path, date - 5000, date, shiftEnabled);
            if (gpsPoints != null) {
                while (gpsPoints.size() > 1) {
                    gpsPoints.remove(0);
                }
            }
        }

        // For other types, gpsPoints keeps whatever it held before, and that is still saved when
        // it is non-empty.
        if (gpsPoints != null && gpsPoints.size() > 0) {
            saveGpsPoints();
            isLoadSuccess = true;
        }

        return isLoadSuccess;
    }

    @Override
    public String toString() {
        return "path: " + path + ", name: " + name
                + ", date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
                + ", size: " + size
                + (resolution != null ? ", resolution: " + resolution : "")
                + (duration > -1 ? ", duration: " + duration : "")
                + (downloadPlay != null ? ", downloadPlay: " + downloadPlay : "");
    }
}
