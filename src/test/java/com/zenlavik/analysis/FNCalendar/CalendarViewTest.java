package com.zenlavik.analysis.FNCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.zenlavik.analysis.FNCalendar.callback.OnDateChangedListener;
import com.zenlavik.analysis.FNCalendar.util.CalendarConstants;
import com.zenlavik.analysis.FNCalendar.util.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /** The calendar's cell of this day of the month (zero-based month, as CalendarDay counts). */
    public static DayView day(CalendarView calendar, int month, int dayOfMonth) {
        for (int i = 0; i < calendar.getChildCount(); i++) {
            CalendarPagerView page = (CalendarPagerView) calendar.getChildAt(i);
            for (int j = 0; page.getCalendarDay().getMonth() == month && j < page.getChildCount(); j++) {
                if (page.getChildAt(j) instanceof DayView && ((DayView) page.getChildAt(j)).getDay().getDay() == dayOfMonth) {
                    return (DayView) page.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    /** A marked day as MapLauncher makes it from a "yyyy-MM-dd" key. */
    private CalendarDay marked(String date) throws Exception {
        CalendarDay day = CalendarDay.from(format.parse(date));
        return CalendarDay.of(day.getYear(), day.getMonth() + 1, day.getDay());
    }

    @Test
    public void calendarMarksGivenDaysAndReportsTheSelectedDate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as MapLauncher keeps its date: day, zero-based month, year
        CalendarConstants.minYear = 14;
        CalendarConstants.maxYear = 2;
        CalendarConstants.defaultYear = 2024;
        CalendarView calendar = new CalendarView(activity, null);
        activity.setContentView(calendar, new ViewGroup.LayoutParams(700, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();

        calendar.setIndicatorsVisibility(true);
        Set<CalendarDay> days = new HashSet<>();
        days.add(marked("2024-03-05"));
        days.add(marked("2024-03-20"));
        calendar.setSelectedDays(days);
        assertTrue(day(calendar, 2, 5).isIndicatorVisible());
        assertTrue(day(calendar, 2, 20).isIndicatorVisible());
        assertFalse(day(calendar, 2, 6).isIndicatorVisible());
        assertEquals(format.parse("2024-03-14"), calendar.getDateSelected());
        assertTrue(day(calendar, 2, 14).isSelected());

        day(calendar, 2, 20).performClick();
        assertEquals(format.parse("2024-03-20"), calendar.getDateSelected());
        assertTrue(day(calendar, 2, 20).isSelected());
        assertFalse(day(calendar, 2, 14).isSelected());

        final List<Date> months = new ArrayList<>();
        calendar.setOnMonthChangedListener(new OnDateChangedListener() {
            @Override
            public void onDateChanged(Date date) {
                months.add(date);
            }
        });
        calendar.setCurrentItem(calendar.getCurrentItem() + 1, false);
        assertEquals(format.parse("2024-04-01"), months.get(0));
    }
}
