/*
 * Robolectric tests that log GPS fixes straight into LocationStore, open the trip statistics from
 * the live screen, and read the numbers the screens show. log writes one fix a second from 08:00
 * of tripDay, and drive uses it for a steady ten-minute run. openStatistics sets activity, which
 * text and click need, and returns the bar chart once its data has loaded. tapFirstBar then
 * selects the first period and waits for that period's load to finish. The last test also opens
 * the trip map's calendar and checks the drawn track.
 */
package com.zenlavik.fnmulticam.fragment.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.github.mikephil.charting.charts.BarChart;
import com.zenlavik.analysis.FNCalendar.CalendarView;
import com.zenlavik.analysis.FNCalendar.CalendarViewTest;
import com.zenlavik.analysis.FNCalendar.DayView;
import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.map.data.LocationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

/** Trip statistics and the trip map with its calendar, from the live screen's folder button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingHistoryFragmentTest {
    /**
     * Set by openStatistics; text and click read it, so each test must open the statistics first.
     */
    private MainActivity activity;
    /** Two days ago, the trip's day: the first bar of every period. */
    private final LocalDate tripDay = LocalDate.now(ZoneId.systemDefault()).minusDays(2);

    @Before
    @After
    public void newProcess() throws Exception {
        MapsHost.newProcess();
    }

    /**
     * Reads from the top fragment's view rather than the whole activity, so only that screen's
     * widgets are found.
     */
    private String text(int id) {
        return ((TextView) AppHost.top(activity).getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper, so the next lines see the new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone logged fixes at these speeds (m/s), one a second from 08:00 of the trip's day, heading east. */
    private void log(float... speeds) {
        Application app = RuntimeEnvironment.getApplication();
        // Local 08:00 of tripDay as epoch millis; fix i is stamped i seconds after it.
        long start = tripDay.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (int i = 0; i < speeds.length; i++) {
            // Only longitude grows, by 0.00027 degrees a fix, while latitude stays 48.85, so the
            // track runs east. Fix 600 lands at 2.35 + 600 × 0.00027, which the map test uses as
            // the track's end.
            LocationStore.getInstance(app).insertPoint(2.35 + i * 0.00027, 48.85, 90f, speeds[i], start + i * 1000L, null);
        }
    }

    /** A drive at 20 m/s (72 km/h) for ten minutes. */
    private void drive() {
        // 601 fixes span 600 one-second gaps: 600 × 20 m = 12 000 m in ten minutes, the 12.00 km
        // and 0 hr 10 min 0 sec the statistics test expects.
        float[] speeds = new float[601];
        Arrays.fill(speeds, 20f);
        log(speeds);
    }

    /** The live screen's folder button, then the launcher's analysis row, the statistics loaded. */
    private BarChart openStatistics() throws Exception {
        activity = AppHost.startAtLive();
        click(R.id.img_folder);
        ListView rows = AppHost.top(activity).getView().findViewById(R.id.lv);
        // Clicks every visible row that reads exactly "ANALYSIS". If none matches, nothing is
        // clicked and the await below never sees data.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txt)).getText().equals("ANALYSIS")) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        BarChart chart = activity.findViewById(R.id.tracking_bar_chart);
        // Chart data is set only once the statistics have loaded, so the caller gets a chart it
        // can already tap.
        AppHost.await(() -> chart.getData() != null);
        return chart;
    }

    /** Taps the first bar of a chart that shows slots bars. */
    private void tapFirstBar(BarChart chart, int slots) throws Exception {
        // The chart is drawn first so that it has a width and a height to tap against.
        MapsHost.draw(chart);
        // Taps the middle of the first of slots equal columns. With a 700 px chart and 7 slots
        // that is x = 50.
        MapsHost.tap(chart, chart.getWidth() / slots / 2f, chart.getHeight() / 2f);
        // The progress line chart goes to GONE when the tapped period's figures have loaded.
        AppHost.await(() -> activity.findViewById(R.id.progress_line_chart).getVisibility() == View.GONE);
    }

    @Test
    public void statisticsShowTheTripsDayAndWeek() throws Exception {
        drive();
        BarChart chart = openStatistics();
        // Before any tap, today is selected, and today has no trip, so the time reads zero.
        assertEquals(LocalDate.now(ZoneId.systemDefault()).toString(), text(R.id.msg_date));
        assertEquals("0 hr 0 min 0 sec", text(R.id.analysis_txt_time));
        // The trip day is the first bar's label, in MM-dd form.
        assertEquals(tripDay.format(DateTimeFormatter.ofPattern("MM-dd")), chart.getData().getXVals().get(0));

        tapFirstBar(chart, 7);
        assertEquals(tripDay.toString(), text(R.id.msg_date));
        // 600 s at 20 m/s gives 10 min, 12 km, and 20 × 3.6 = 72 km/h. 2.00 L over 12 km is 6 km a
        // litre, and $ 50.40 for 2 L is 25.20 a litre.
        assertEquals("0 hr 10 min 0 sec", text(R.id.analysis_txt_time));
        assertEquals("12.00 km", text(R.id.analysis_txt_distance));
        assertEquals("2.00 L", text(R.id.analysis_txt_fuel));
        assertEquals("$ 50.40", text(R.id.analysis_txt_cost));
        assertEquals("72.00 km/h", text(R.id.analysis_txt_info_speed));
        click(R.id.analysis_info_speed);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analysis_speed_line_chart).getVisibility());
        // the speed chart loads on a thread, again for the day when the info is picked; a load that another's end
        // stopped leaves the text to the next one
        AppHost.await(() -> text(R.id.analysis_max_speed).equals("Max Speed: 72.0"));

        // The week tab shows four bars, so the first of four columns is tapped.
        click(R.id.analysis_top_bar_week);
        tapFirstBar(chart, 4);
        // weeks start on Sunday
        LocalDate sunday = tripDay.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        assertTrue(text(R.id.msg_date).startsWith(sunday + " ~ "));
        assertTrue(chart.getData().getXVals().get(0).startsWith(sunday.format(DateTimeFormatter.ofPattern("MM-dd")) + " ~ "));
        // The week holds only the one drive, so its totals match the day's.
        assertEquals("0 hr 10 min 0 sec", text(R.id.analysis_txt_time));
        assertEquals("12.00 km", text(R.id.analysis_txt_distance));
        assertEquals("72.00 km/h", text(R.id.analysis_txt_info_speed));
    }

    /** The calendar's cell of this date. */
    private static DayView day(CalendarView calendar, LocalDate date) {
        // CalendarViewTest.day takes a zero-based month, so January is passed as 0.
        return CalendarViewTest.day(calendar, date.getMonthValue() - 1, date.getDayOfMonth());
    }

    @Test
    public void theCalendarOfTheTripMapMarksTheTripsDayAndPickingItShowsItsTrack() throws Exception {
        drive();
        openStatistics();
        // today is chosen: no track that day
        click(R.id.img_right1);
        // The first tap on img_right1 opens MapLauncher for today, which has no fixes, so it shows
        // the no-data message; btn2 is tapped on it.
        assertTrue(AppHost.top(activity) instanceof MapLauncher);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("No GPS Data...", ((TextView) message.findViewById(R.id.msg)).getText().toString());
        message.findViewById(R.id.btn2).performClick();

        // The second tap opens the dialog that holds the calendar.
        click(R.id.img_right1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CalendarView calendar = dialog.findViewById(R.id.calendarView);
        // The trip day is marked, and the day after it, which has no fixes, is not.
        assertTrue(day(calendar, tripDay).isIndicatorVisible());
        assertFalse(day(calendar, tripDay.plusDays(1)).isIndicatorVisible());
        // Picks the trip day, and btn3 confirms it.
        day(calendar, tripDay).performClick();
        dialog.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The title has two spaces before the ISO date.
        assertEquals("Tracking Map  " + tripDay, ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        TextureMapView map = MapsHost.find(AppHost.top(activity).getView(), TextureMapView.class);
        // The camera's longitude is the first fix's, 2.35.
        assertEquals(2.35, map.getMap().getCameraPosition().target.longitude, 1e-9);
        Point start = map.getMap().getProjection().toScreenLocation(new LatLng(48.85, 2.35));
        Point end = map.getMap().getProjection().toScreenLocation(new LatLng(48.85, 2.35 + 600 * 0.00027));
        // The midpoint between the first and last fixes' screen points, on the first fix's row,
        // lies on the track, which is drawn red.
        assertEquals(Color.RED, MapsHost.draw(map).getPixel((start.x + end.x) / 2, start.y));
    }

    @Test
    public void aTripStartsAfterTenFastSecondsKeepsShortStopsAndEndsAfterTwoStoppedMinutes() throws Exception {
        // 501 fixes span 500 s. Fixes 121 to 180 stay 0 (the one-minute stop), and 281 to 500 stay
        // 0: 220 s, over two minutes.
        float[] day = new float[501];
        // Indices 0 to 5 are six fixes, five one-second gaps.
        Arrays.fill(day, 0, 6, 20f);      // five fast seconds: no trip
        Arrays.fill(day, 6, 20, 1f);      // walking
        // Indices 20 to 120 are 101 fixes, 100 gaps × 20 m = 2000 m.
        Arrays.fill(day, 20, 121, 20f);   // the trip: 2000 m
        Arrays.fill(day, 181, 281, 20f);  // after a stop of a minute, which stays in it: 20 m + 1980 m
        log(day);                         // then stopped for good
        tapFirstBar(openStatistics(), 7);
        // The trip runs from the fix at second 20 to the last fast one at 280: 260 s, shown as 4
        // min 20 sec. Its distance is 2000 + 20 + 1980 m = 4.00 km.
        assertEquals("0 hr 4 min 20 sec", text(R.id.analysis_txt_time));
        assertEquals("4.00 km", text(R.id.analysis_txt_distance));
    }
}
