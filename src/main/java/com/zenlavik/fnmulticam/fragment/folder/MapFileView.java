/*
 * Shows media files that carry GPS points as markers on an embedded map, plus a list panel of the
 * files under a tapped marker or popup position. setFilesWithLocations expands marked folder
 * entries on a background thread, then on the main looper places the markers, centers on the
 * newest point and can draw a track. Marker clicks, route starts and popup moves rebuild the
 * shared fileMap (name to FileInfo) and the MediaItem list that MarkerAdapter reads, so every name
 * in that list must have a fileMap entry. setDevice must run before rows are bound in camera mode
 * or opened in preview, since both use previewState.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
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
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.widget.SelectableAdapter;
import com.zenlavik.map.data.MediaItem;
import com.zenlavik.map.data.TrackPoint;
import com.zenlavik.map.widget.listener.ActivateCallback;
import com.zenlavik.map.widget.overlay.MapContainer;
import com.zenlavik.map.widget.overlay.MapController;
import com.zenlavik.map.widget.overlay.MapListener;
import com.zenlavik.map.widget.overlay.MediaPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MapFileView extends RelativeLayout implements PreviewFragment.DeleteCallback, MapListener
{
    /**
     * Tapping an empty map point closes the list panel if it is open; the false result is handed
     * back to the controller unchanged.
     */
    MapController.MapClickListener mapClickListener = new MapController.MapClickListener()
    {
        @Override
        public boolean onPointClick(double latitude, double longitude)
        {
            if (mapView.listContainer.getVisibility() == VISIBLE)
                mapView.listContainer.setVisibility(GONE); //hide list when click empty area

            return false;
        }
    };

    /**
     * Called with the files grouped under a clicked marker; it rebuilds fileMap and the row list
     * in marker order, then reattaches the adapter and shows the panel. Each file needs at least
     * one GPS point because gpsPoints.get(0) is read. With duplicate names, both rows are listed
     * but fileMap keeps only the later FileInfo, so both rows resolve to it.
     */
    MapController.DataFilter<FileInfo> markerClickListener = new MapController.DataFilter<FileInfo>()
    {

        @Override
        public boolean filter(ArrayList<FileInfo> markerList)
        {
            // When no display listener is set the list is not rebuilt, and the panel shows
            // whatever selectedFileData already holds.
            if (mapView.displayListener != null)
            {
                ArrayList<MediaItem> downloaded = new ArrayList<>();

                // The old map is emptied before being replaced, so any reference still held to it
                // sees no entries.
                if (fileMap != null)
                    fileMap.clear();

                fileMap = new HashMap<>();

                int idx = 0;
                for (FileInfo fileInfo : markerList)
                {
                    fileMap.put(fileInfo.name, fileInfo);
                    downloaded.add(new MediaItem(idx, fileInfo.name, fileInfo.fileType.ordinal(), fileInfo.date, fileInfo.gpsPoints.get(0), fileInfo.duration, fileInfo.getThumbFile().getAbsolutePath()));

                    idx++;
                }

                mapView.setSelectedFileData(downloaded);
            }

            mapView.videoList.setAdapter(adapter);
            mapView.listContainer.setVisibility(VISIBLE);

            return false;
        }
    };

    /**
     * Cached in each row's tag so a recycled row reuses its looked-up child views instead of
     * searching again.
     */
    private class ItemHolder
    {
        public ImageView icon;
        public ImageView downloadIcon;
        public TextView durationText;
        public int position;
        public ProgressBar progressBar;
    }

    public interface OnMapReadyListener
    {
        void onMapReady(MapFileView v);
    }

    /**
     * Taken from MainActivity.instance at construction; used for settings, screen scaling, the
     * fragment manager (cast to FragmentActivity) and sharing.
     */
    private Activity activity = MainActivity.instance;
    private FileManager fileManager;
    /**
     * Holds each file that received a marker; findFileAt searches it and addMarker uses it to skip
     * duplicates.
     */
    private List<FileInfo> markerFiles = Collections.synchronizedList(new ArrayList<FileInfo>());
    private ArrayList<FileInfo> selectedFiles;
    private CameraDevice previewState;
    private FolderFragment.LocationType viewMode;

    public int mapType;
    /**
     * Maps file name to FileInfo for the current selection; adapter rows and setItemClick resolve
     * MediaItems back to files through it.
     */
    public HashMap<String, FileInfo> fileMap;

    private ScreenScaler screenScaler;
    private MapContainer<FileInfo> mapView;
    private MarkerAdapter adapter;

    /**
     * Set only in the map's onReady callback; addMarker does nothing until then.
     */
    private boolean mapReady = false;
    /**
     * True while a delayed refresh from addMarker is outstanding, so a burst of additions
     * schedules only one.
     */
    private boolean refreshPending = false;
    private OnMapReadyListener mapReadyListener;


    public MapFileView(Context c)
    {
        super(c);
        initView(c);
    }

    private void initView(Context c)
    {
        // When maps are disabled nothing else is set up: mapView, fileManager and adapter stay
        // null and setupMap is not called.
        if (!AppConfig.mapEnabled)
            return;

        // Map type defaults to 0; it becomes the builder mode in setupMap and is compared in
        // setDevice.
        mapType = MapSettings.getInstance(activity.getApplication())
                .get(MapSettings.SettingKey.MAP_TYPE, 0);

        fileManager = FileManager.getInstance();

        mapView = new MapContainer<FileInfo>(c);
        mapView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams lparam;
        lparam = mapView.listContainer.getLayoutParams();
        // The panel height is set before the panel is passed to screenScaler.scaleView.
        lparam.height = 300;
        mapView.listContainer.setLayoutParams(lparam);
        addView(mapView);
        screenScaler = new ScreenScaler(activity, 1080, 1920, 0);
        screenScaler.scaleView(mapView.listContainer);

        setupMap();
    }

    /**
     * Linear scan comparing doubles exactly, so only coordinates copied unchanged from a file's
     * first GPS point match; the first match wins and null means none. get(0) holds up because
     * only files with at least one point enter markerFiles.
     */
    private FileInfo findFileAt(double lat, double lng)
    {
        for (FileInfo fileInfo : markerFiles)
        {
            TrackPoint pt = fileInfo.gpsPoints.get(0);
            if (pt != null && pt.getLatitude() == lat && pt.getLongitude() == lng)
                return fileInfo;
        }
        return null;
    }

    /**
     * Rows come from mapView.selectedFileData; there are no header rows, so every row is enabled.
     */
    public class MarkerAdapter extends SelectableAdapter
    {

        @Override
        public boolean isHeader(int position)
        {
            return false;
        }

        @Override
        public int getCount()
        {
            return mapView.selectedFileData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mapView.selectedFileData.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }


        /**
         * Binds one row: icon by type, thumbnail if decodable, then either download controls
         * (camera mode) or a share button, and a tap handler.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            final ItemHolder holder;

            if (convertView == null)
            {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_filemapitem, null);
                screenScaler.scaleView(convertView);

                holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
                holder.downloadIcon = (ImageView) convertView.findViewById(R.id.img_download);
                holder.durationText = (TextView) convertView.findViewById(R.id.item_duration);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
                convertView.setTag(holder);
            } else
            {
                holder = (ItemHolder) convertView.getTag();
            }

            // A type icon is set first so a row whose thumbnail cannot be decoded still shows
            // something.
            if(mapView.selectedFileData.get(position).getType() == MediaItem.MediaType.TYPE_VIDEO.ordinal())
            {
                holder.durationText.setText(mapView.selectedFileData.get(position).getDurationText());
                holder.durationText.setVisibility(VISIBLE);
                holder.icon.setImageResource(R.drawable.video_file);
            }
            else
            {
                holder.durationText.setVisibility(GONE);
                holder.icon.setImageResource(R.drawable.photo_file);
            }

            if(mapView.selectedFileData.get(position).getPath() != null)
            {
                Bitmap b = BitmapLoader.decodeFile(mapView.selectedFileData.get(position).getPath());
                if(b != null)
                    holder.icon.setImageBitmap(b);
            }

            holder.position = position;

            // The row's file is found by name, so fileMap must contain every listed name or the
            // camera and share branches fail on null.
            final FileInfo file = fileMap.get(mapView.selectedFileData.get(position).getName());
            // In camera mode the file may still be only on the device, so progress and a start or
            // pause toggle are offered; otherwise the file is local and only sharing is shown.
            if (viewMode == FolderFragment.LocationType.TYPE_CAMERA)
            {
                // A startTime of -1 marks no copy in progress; while copying, startTime and
                // endTime hold bytes done and total size. For example 250 of 1000 gives progress
                // 25, and a total of 0 shows 0 instead of dividing by zero.
                boolean copying = (file.startTime != -1);

                if (copying)
                {
                    holder.progressBar.setProgress(file.endTime != 0 ? (int) (file.startTime * 100 / file.endTime) : 0);
                    holder.progressBar.setVisibility(VISIBLE);
                } else
                    holder.progressBar.setVisibility(GONE);

                // A file already present locally gets the share action, whichever of the two share
                // icons the quickShare setting selects.
                if (file.getFile().exists())
                {
                    holder.downloadIcon.setImageResource(AppConfig.quickShare ? R.drawable.file_quick_share : R.drawable.folder_btn_share);
                    holder.downloadIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            fileManager.share(activity, file);
                        }
                    });
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                }
                // not downloaded yet: offer start / pause of the download
                else
                {
                    holder.downloadIcon.setImageResource(copying ? R.drawable.file_download_pause : R.drawable.file_download_start);
                    final ItemHolder finalHolder = holder;
                    holder.downloadIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Starting resumes from the bytes already cached: with 400 of 1000
                            // cached the bar opens at 40. The adapter is reattached afterwards so
                            // the list is rebuilt.
                            if (file.startTime == -1) // start
                            {
                                file.startTime = file.getFileCache().length();
                                file.endTime = file.size;
                                finalHolder.downloadIcon.setImageResource(R.drawable.file_download_pause);
                                finalHolder.progressBar.setMax(100);
                                finalHolder.progressBar.setProgress(file.endTime != 0 ? (int) (file.startTime * 100 / file.endTime) : 0);
                                finalHolder.progressBar.setVisibility(View.VISIBLE);

                                previewState.copyFile(file, false, 1, true);
                                mapView.videoList.setAdapter(adapter);
                            } else // cancel
                            {
                                // Cancelling hands the file to previewState.addDevice, then resets
                                // both markers to -1 so the next bind shows the start icon.
                                previewState.addDevice(file, false);
                                file.startTime = -1;
                                file.endTime = -1;
                                finalHolder.downloadIcon.setImageResource(R.drawable.file_download_start);
                                finalHolder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else
            {
                holder.progressBar.setVisibility(GONE);
                holder.downloadIcon.setImageResource(AppConfig.quickShare ? R.drawable.file_quick_share : R.drawable.folder_btn_share);
                holder.downloadIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        fileManager.share(activity, file);
                    }
                });
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }

            // The click listener is replaced on every bind so a recycled row opens its current
            // position.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setItemClick(position);
                }
            });

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return !isHeader(position);
        }
    }


    /**
     * The adapter is created before the null check so refreshAdapter and marker clicks have one
     * even if mapView is missing. Click listeners are registered only when attachController left a
     * controller in place.
     */
    private void setupMap()
    {
        adapter = new MarkerAdapter();
        if (mapView != null)
        {
            MapContainer.MapBuilder mapBuilder = new MapContainer.MapBuilder(getContext(), ((FragmentActivity) activity).getSupportFragmentManager()).setMode(mapType);

            mapView.attachController(mapBuilder, new ActivateCallback()
            {

                @Override
                public void onReady()
                {
                    // Readiness is recorded before the listener runs, so a listener calling
                    // isMapReady or addMarker sees the map as ready.
                    mapReady = true;
                    if (mapReadyListener != null)
                        mapReadyListener.onMapReady(MapFileView.this);
                }

            });
            mapView.setPopwindowDisplayListener(MapFileView.this);
            setOnMarkerClickListener(markerClickListener);
            setOnMapClickListener(mapClickListener);
        }
    }

    public boolean isMapReady()
    {
        return mapReady;
    }

    /**
     * Redraws the visible rows from the current selectedFileData without replacing the adapter.
     */
    public void refreshAdapter()
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void setItemClick(int position)
    {
        // While the list is in selection mode row taps are ignored; otherwise the tapped file
        // opens in PreviewFragment along with the whole selectedFiles list, previewState and this
        // view as delete callback.
        if (mapView.videoList.selectMode)
            return;
        else
        {
            PreviewFragment.show(fileMap.get(mapView.selectedFileData.get(position).getName()), selectedFiles, previewState, this, true, false);
        }
    }

    /**
     * Both setters do nothing if the controller was not created.
     */
    private void setOnMapClickListener(MapController.MapClickListener listener)
    {
        if (mapView.controller != null)
            mapView.controller.setMapClickListener(listener);
    }

    private void setOnMarkerClickListener(MapController.DataFilter<FileInfo> listener)
    {
        if (mapView.controller != null)
            mapView.controller.setDataFilter(listener);
    }

    /**
     * Clears every marker, then places one per file at its first GPS point; files without points
     * get no marker and stay out of markerFiles. The map is then centered at zoom 15 on the point
     * with the largest time.
     */
    private void setupMapMarkers(List<FileInfo> files)
    {
        TrackPoint lastPoint = null;
        markerFiles.clear();
        mapView.clearMap();

        for (FileInfo info : files)
        {
            if (info.gpsPoints != null && info.gpsPoints.size() > 0)
            {
                TrackPoint point = info.gpsPoints.get(0);
                double lat = point.getLatitude();
                double lng = point.getLongitude();
                mapView.selectItem(lat, lng, info);

                markerFiles.add(info);

                // keep the most recent point to center the map on
                if (lastPoint == null || lastPoint.getTime() < point.getTime())
                {
                    lastPoint = point;
                }
            }
        }
        mapView.isTracking();

        // Fixed fallback position used when no file had a GPS point.
        if (lastPoint == null)
            mapView.moveTo(25.030, 121.300, 15);
        else
            mapView.moveTo(lastPoint.getLatitude(), lastPoint.getLongitude(), 15);
    }

    /**
     * Must be called before camera-mode rows are bound or previews opened, since both use
     * previewState and viewMode. For mapType 1 the popup display listener is registered again.
     */
    public void setDevice(CameraDevice device, FolderFragment.LocationType type)
    {
        this.viewMode = type;
        this.previewState = device;
        if (mapType == 1)
            mapView.setPopwindowDisplayListener(this);
    }

    /**
     * Adds a single marker as files arrive, ignoring calls before the map is ready, files without
     * points and files already in markerFiles (checked with equals). The first addition of a burst
     * refreshes at once and schedules a check after 2000 ms; later additions inside that window
     * only add markers.
     */
    public void addMarker(FileInfo file)
    {
        if (!mapReady)
            return;

        if (file.gpsPoints == null || file.gpsPoints.size() <= 0 || markerFiles.contains(file))
            return;

        TrackPoint pt = file.gpsPoints.get(0);
        double lat = pt.getLatitude();
        double lng = pt.getLongitude();
        mapView.selectItem(lat, lng, file);
        markerFiles.add(file);

        if (refreshPending)
            return;	// will refresh after last one
        refreshPending = true;

        // The count is captured now so the delayed check refreshes again only if markers were
        // added meanwhile, for example 1 at scheduling and 5 after the window.
        int size = markerFiles.size();
        mapView.isTracking();

        MyApplication.runDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshPending = false;
                if (markerFiles.size() != size)
                    mapView.isTracking();
            }
        }, 2000);
    }

    /**
     * Gathers the files at the points findPoints returns near the route start, one per name,
     * sorted by name, and publishes them as the selected list with indexes in that order; names B,
     * A give A index 0 and B index 1.
     */
    @Override
    public void onRouteStart(double lat, double lng)
    {
        ArrayList<MediaItem> downloaded = new ArrayList<>();

        if (fileMap != null)
            fileMap.clear();

        fileMap = new HashMap<>();

        for (Pair<Double, Double> p : mapView.findPoints(lat, lng))
        {
            FileInfo fi = findFileAt(p.first, p.second);
            if (fi != null)
                fileMap.put(fi.name, fi);
        }

        List<FileInfo> mapValues = new ArrayList<FileInfo>(fileMap.values());

        Collections.sort(mapValues, new Comparator<FileInfo>()
        {
            @Override
            public int compare(FileInfo o1, FileInfo o2)
            {
                return o1.name.compareTo(o2.name);
            }
        });

        int idx = 0;
        for (FileInfo fileInfo : mapValues)
        {
            // Videos and photos missing a thumbnail are queued through fileManager.addItem;
            // otherwise, with maps enabled, files still waiting on GPS data are queued as pending.
            if (fileInfo != null && (fileInfo.fileType == FileInfo.FileType.TYPE_VIDEO || fileInfo.fileType == FileInfo.FileType.TYPE_PHOTO))
            {
                if (fileInfo.needsThumb())
                    fileManager.addItem(previewState, fileInfo, false, 0);
                else if (AppConfig.mapEnabled && fileInfo.isGpsPending())
                    fileManager.enqueuePending(fileInfo, false);
            }

            fileInfo.fileType.ordinal();
            downloaded.add(new MediaItem(idx, fileInfo.name, fileInfo.fileType.ordinal(), fileInfo.date, fileInfo.gpsPoints.get(0), fileInfo.duration, fileInfo.getThumbFile().getAbsolutePath()));
            idx++;
        }

        mapView.setSelectedFileData(downloaded);
    }

    /**
     * Same gathering as onRouteStart, but photos and videos are published as two separate lists.
     * The index counts every sorted file, so the lists share one sequence: photo, video, photo
     * gives photos 0 and 2 and the video 1, and other types use an index without being added.
     */
    @Override
    public void onPopupPositionChanged(MediaPopup popup, double lat, double lng)
    {
        ArrayList<MediaItem> downloadedPhoto = new ArrayList<>();
        ArrayList<MediaItem> downloadedVideo = new ArrayList<>();

        if (fileMap != null)
            fileMap.clear();

        fileMap = new HashMap<>();

        for (Pair<Double, Double> p : mapView.findPoints(lat, lng))
        {
            FileInfo fi = findFileAt(p.first, p.second);
            if (fi != null)
                fileMap.put(fi.name, fi);
        }

        List<FileInfo> mapValues = new ArrayList<FileInfo>(fileMap.values());

        Collections.sort(mapValues, new Comparator<FileInfo>()
        {
            @Override
            public int compare(FileInfo o1, FileInfo o2)
            {
                return o1.name.compareTo(o2.name);
            }
        });
        int idx = 0;
        for (FileInfo fileInfo : mapValues)
        {
            int i = fileInfo.fileType.ordinal();
            MediaItem mItem = new MediaItem(idx, fileInfo.name, fileInfo.fileType.ordinal(), fileInfo.date, fileInfo.gpsPoints.get(0), fileInfo.duration, fileInfo.getThumbFile().getAbsolutePath());
            if (i == FileInfo.FileType.TYPE_PHOTO.ordinal())
                downloadedPhoto.add(mItem);
            else if (i == FileInfo.FileType.TYPE_VIDEO.ordinal())
                downloadedVideo.add(mItem);
            idx++;
        }

        mapView.setSelectedPhotoData(downloadedPhoto);
        mapView.setSelectedVideoData(downloadedVideo);
    }

    /**
     * Same as setFilesWithLocations without a track.
     */
    public void setFiles(ArrayList<FileInfo> files)
    {
        setFilesWithLocations(files, null);
    }

    /**
     * selectedFiles is stored at once for previews, while folder expansion runs off the main
     * thread. Marked entries are replaced by the files listFiles2 returns for their path; other
     * entries are kept only if video or photo. A null list leaves the map as it was.
     */
    public void setFilesWithLocations(final ArrayList<FileInfo> files, final ArrayList<Location> locs)
    {
        this.selectedFiles = files;
        mapView.setVisibility(VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (files != null)
                {
                    final ArrayList<FileInfo> fileList = new ArrayList<>();
                    for (FileInfo fileInfo : files)
                    {
                        if (fileInfo.marked)
                            fileList.addAll(fileManager.listFiles2(null, fileInfo.path, null, false, true, true));
                        else if (fileInfo.fileType == FileInfo.FileType.TYPE_VIDEO || fileInfo.fileType == FileInfo.FileType.TYPE_PHOTO)
                            fileList.add(fileInfo);
                    }

                    // Map changes are posted to the main looper; the track, if any locations were
                    // given, is drawn after the markers.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setupMapMarkers(fileList);

                            if (locs != null && locs.size() != 0)
                                showTrack(locs);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onDelete(FileInfo... files)
    {

    }

    /**
     * Rows are rebuilt on every status except DOWNLOADING, so in-progress updates do not redraw
     * the list.
     */
    public void onDownloadStateChanged(FileInfo file, long done, long total, TransferStatus status)
    {
        if (status != TransferStatus.DOWNLOADING)
            mapView.videoList.setAdapter(adapter);
    }

    /**
     * Passes the locations to the map for drawing when the map exists.
     */
    public void showTrack(ArrayList<Location> locs)
    {
        if (mapView != null)
            mapView.drawTrack(locs);
    }

    /**
     * Uses the same zoom level 15 as marker setup.
     */
    public void moveTo(double lat, double lng)
    {
        mapView.moveTo(lat, lng, 15);
    }

    /**
     * The listener is called only from the map's onReady callback, so one set after the map is
     * ready is not notified; check isMapReady for that case.
     */
    public void setOnMapReadyListener(OnMapReadyListener listener)
    {
        this.mapReadyListener = listener;
    }
}
