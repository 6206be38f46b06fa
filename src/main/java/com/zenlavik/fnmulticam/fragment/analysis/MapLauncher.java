/*
 * Shows a map of one day's GPS track with the recorded files linked to it, plus a calendar dialog
 * for switching days. open() builds the fragment and sets its fields directly, so the per-day
 * locations, camera source, record path and starting date must be passed there before the fragment
 * is shown. onCreate asks FileManager to list files for that source and path. onFlaggedItems
 * groups a loaded file list per day into recordsByDate. The map view, when enabled, draws the
 * current date once ready, and showDate and refreshMap redraw it later. All three read the same
 * two per-day maps, keyed by yyyy-MM-dd strings.
 */
package com.zenlavik.fnmulticam.fragment.analysis;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.analysis.FNCalendar.CalendarView;
import com.zenlavik.analysis.FNCalendar.callback.OnDateChangedListener;
import com.zenlavik.analysis.FNCalendar.util.CalendarConstants;
import com.zenlavik.analysis.FNCalendar.util.CalendarDay;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.folder.MapFileView;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MapLauncher extends BaseFragment{

    private Context context;
    private String recordPath;
    private String date;
    private Calendar calendar;

    private CameraDevice source;
    private FileManager trackingManager;

    private MapFileView mapView;

    /**
     * Keys are yyyy-MM-dd day strings. Each list's first point is used as the camera target, so
     * point order matters.
     */
    private HashMap<String, ArrayList<Location>> locationsByDate = new HashMap<String, ArrayList<Location>>();
    /**
     * Uses the same day keys as locationsByDate and is rebuilt from scratch in onFlaggedItems from
     * each file's date.
     */
    private HashMap<String, ArrayList<FileInfo>> recordsByDate = new HashMap<String, ArrayList<FileInfo>>();

    /**
     * Holds epoch milliseconds for each key of locationsByDate, sorted ascending in onCreateView.
     */
    private ArrayList<Long> sortedDates = new ArrayList<Long>();

    private View rootView;

    private ScreenScaler screenScaler;

    private String logTag = "AnalysisTrackingMap";

    /**
     * date must be a yyyy-MM-dd key of locationsByDate. It picks the first day drawn on the map
     * and shown in the title.
     */
    public static void open(boolean isActivity, Context context, HashMap<String, ArrayList<Location>> locationsByDate, CameraDevice source, String recordPath, String date) {
        MapLauncher trackingMap = new MapLauncher();

        trackingMap.context = context;
        trackingMap.locationsByDate = locationsByDate;
        trackingMap.source = source;
        trackingMap.recordPath = recordPath;
        trackingMap.date = date;

        FNFragmentManager.showFragment(trackingMap, isActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1080x1920 is the design size that ScreenScaler scales the inflated layout from.
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        trackingManager = FileManager.getInstance();
        trackingManager.listFiles(source, recordPath, null, false, false, true);

        calendar = Calendar.getInstance();
        try {
            // Uses the same pattern as the map keys. If parsing fails, calendar keeps the current
            // time set by getInstance.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //초기화
        CalendarConstants.minYear = calendar.get(5);
        CalendarConstants.maxYear = calendar.get(2);
        CalendarConstants.defaultYear = calendar.get(1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_analysis_map, container, false);
        screenScaler.scaleView(rootView);

        // Each day key becomes the epoch time of local midnight in the default time zone.
        for (Map.Entry mEntry : locationsByDate.entrySet()) {
            String currentDate = (String) mEntry.getKey();
            long dateLong = parseTime(currentDate, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
            sortedDates.add(dateLong);
        }

        Collections.sort(sortedDates);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setCoverMode(false);
        getActionBar().hideAll();

        getActionBar().setTitle("Tracking Map" + "  " + date);
        // The calendar icon opens a dialog that cannot be dismissed by tapping outside, only
        // through its OK or cancel buttons.
        getActionBar().setRightIcon1(R.drawable.analysis_btn_calendar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder dialog = new DialogBuilder(getActivity());
                dialog.setTitleText("Date");
                dialog.setCancelableState(false);
                View calendarLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_calendar, null);
                dialog.setCustomView(calendarLayout);
                final CalendarView calendarView = (CalendarView) calendarLayout
                        .findViewById(R.id.calendarView);
                final TextView nowDateView = (TextView) calendarLayout
                        .findViewById(R.id.calendarNowDate);

                calendarView.setIndicatorsVisibility(true);
                // Keeps the month header text in step with the month shown in the calendar.
                calendarView.setOnMonthChangedListener(new OnDateChangedListener() {
                    @Override
                    public void onDateChanged(Date date) {
                        String setData = new SimpleDateFormat("yyy MMMM").format(date);
                        nowDateView.setText(setData);
                    }
                });
                nowDateView.setText(new SimpleDateFormat("yyyy MMMM").format(calendarView.getDateSelected()));


                // Marks only days that have at least one location, so days with an empty list are
                // not highlighted.
                Set<CalendarDay> dates = new HashSet<CalendarDay>();
                for (Map.Entry mEntry : locationsByDate.entrySet()) {
                    ArrayList<Location> locationList = new ArrayList<Location>();
                    String currentDate = (String) mEntry.getKey();
                    locationList = (ArrayList<Location>) mEntry.getValue();
                    if (locationList.size() != 0) {
                        long dateLong = parseTime(currentDate, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                        CalendarDay calendarDay = CalendarDay.from(new Date(dateLong));
                        // The month from CalendarDay.from is increased by one before
                        // CalendarDay.of builds the marked day.
                        CalendarDay redCalendarDay = CalendarDay.of(calendarDay.getYear(), calendarDay.getMonth() + 1, calendarDay.getDay());
                        dates.add(redCalendarDay);
                    }
                }
                calendarView.setSelectedDays(dates);


                dialog.setPositiveAction(getString(R.string.fn_dialog_text_add_change_btn_ok), new DialogBuilder.ButtonListener() {
                    @Override
                    public void onButtonClicked(DialogBuilder builder, int buttonIndex) {
                        // OK copies the picked day into calendar, refreshes CalendarConstants,
                        // formats the day as a key and hands it to showDate.
                        calendar.setTime(calendarView.getDateSelected());
                        //초기화
                        CalendarConstants.minYear = calendar.get(5);
                        CalendarConstants.maxYear = calendar.get(2);
                        CalendarConstants.defaultYear = calendar.get(1);
                        String date = formatDate(calendarView.getDateSelected().getTime());
                        showDate(date);
                    }
                }, true);
                dialog.setNegativeAction(getString(R.string.fn_dialog_text_add_change_btn_cancel), null, true);
                dialog.show();
            }
        });

        // The map is added only when AppConfig.mapEnabled is set. Otherwise mapView stays null,
        // and showDate and refreshMap draw nothing.
        if (AppConfig.mapEnabled) {

            mapView = new MapFileView(getContext());
            mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            ((RelativeLayout) rootView).addView(mapView);

            if (mapView != null) {
                mapView.setOnMapReadyListener(new MapFileView.OnMapReadyListener() {
                    @Override
                    public void onMapReady(MapFileView mapView) {

                        // Uses the day set in open(). recordsByDate has files here only if
                        // onFlaggedItems has already grouped them; if the files come later,
                        // refreshMap passes them.
                        ArrayList<Location> locations = locationsByDate.get(date);
                        if (locations.size() != 0) {
                            mapView.setFilesWithLocations(recordsByDate.get(date), locations);
                            MapLauncher.this.mapView.showTrack(locations);
                            MapLauncher.this.mapView.moveTo(locations.get(0).getLatitude(), locations.get(0).getLongitude());
                        } else {
                            showMessage("No GPS Data...");
                        }
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * 時間轉換 取得EPOCH時間差
     */
    private long parseTime(String dateStr, SimpleDateFormat sdf) {
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Uses the same pattern as the map keys, so any time within a key's local day formats back to
     * that key and can look up both maps.
     */
    private String formatDate(long time) {
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return mFormat.format(new Date(time));
    }

    /**
     * The title always changes. The date field and the track change only when the chosen day has a
     * non-empty list and mapView exists; for a day without points the previous track stays on
     * screen.
     */
    private void showDate(String date) {
        getActionBar().setTitle("Tracking Map" + "  " + date);
        ArrayList<Location> locations = locationsByDate.get(date);

        if (locations != null) {
            if (locations.size() != 0) {
                if (mapView != null) {
                    this.date = date;
                    mapView.showTrack(locations);
                    mapView.moveTo(locations.get(0).getLatitude(), locations.get(0).getLongitude());
                    mapView.setFilesWithLocations(recordsByDate.get(this.date), locations);
                } else {
                    showMessage("No GPS Data...");
                }
            }
        }
    }


    /**
     * Shows a blocking dialog with one OK button whose listener does nothing beyond the dialog's
     * own handling.
     */
    private void showMessage(String message) {
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setTitleText(getString(R.string.fn_dialog_title));
        dialog.setMessageLeft(message);
        dialog.setCancelableState(false);
        dialog.setNeutralAction(getString(R.string.fn_btn_ok), new DialogBuilder.ButtonListener() {
            @Override
            public void onButtonClicked(DialogBuilder builder, int buttonIndex) {
            }
        }, true);
        dialog.show();
    }

    @Override
    public void onFlaggedItems(boolean isLoad, ArrayList<FileInfo> files) {
        if (isLoad) {
            recordsByDate.clear();
            if (files.size() != 0) {
                //把檔案依目前的日期分群
                for (int i = 0; i < files.size(); i++) {
                    FileInfo file = files.get(i);
                    String currentDate = formatDate(files.get(i).date);
                    ArrayList<FileInfo> fileInfos = recordsByDate.get(currentDate);
                    if (fileInfos == null) {
                        fileInfos = new ArrayList<FileInfo>();
                        fileInfos.add(file);
                        recordsByDate.put(currentDate, fileInfos);
                    } else {
                        fileInfos.add(file);
                    }
                }
                // Only the group for the currently shown day is sent to the map.
                refreshMap(recordsByDate.get(date));
            }
        }
    }

    private void refreshMap(ArrayList<FileInfo> files) {

        // Needs both a map view and files for the day, and passes the current day's locations
        // along with them.
        if (mapView != null && files != null) {
            mapView.setFilesWithLocations(files, locationsByDate.get(date));
        }
    }
}
