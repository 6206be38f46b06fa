package com.zenlavik.analysis.FNCalendar.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Value type for a year, month and day. Equality uses only those three fields. The Calendar and
 * Date are transient caches that are rebuilt lazily after deserialization.
 */
public final class CalendarDay implements Serializable {

	/**
	 * Not serialized. Both caches are built on first use, and because the three fields are final
	 * they never go stale.
	 */
	private transient Calendar calendar;
	private transient Date date;

	private final int year;
	private final int month;
	private final int day;

	/**
	 * @see #of(int, int, int)
	 */
	@Deprecated public CalendarDay(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@NonNull
	public static CalendarDay of(int year, int month, int day) {
		return new CalendarDay(year, month, day);
	}


	/**
	 * Creates a {@linkplain CalendarDay} using a {@linkplain Calendar} instance.
	 *
	 * @return a CalendarDay using the given Calendar. If the Calendar is null, then Null is returned.
	 */
	public static CalendarDay from(@Nullable Calendar calendar) {
		return calendar == null ? null : CalendarDay.of(CalendarUtils.getYear(calendar), CalendarUtils.getMonth(calendar), CalendarUtils.getDayOfMonth(calendar));
	}

	/**
	 * Creates a {@linkplain CalendarDay} using a {@link Date} instance.
	 *
	 * @return a CalendarDay using the given Date. If the date is null, then Null is returned.
	 */
	public static CalendarDay from(@Nullable Date date) {
		return date == null ? null : CalendarDay.from(CalendarUtils.toCalendar(date));
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/**
	 * Copies this CalendarDay into a {@linkplain Calendar} instance.
	 *
	 * @param calendar a calendar to copy values into
	 */
	public void copyTo(@NonNull Calendar calendar) {
		calendar.clear();
		calendar.set(year, month, day);
	}

	public int getDay() {
		return day;
	}

	/**
	 * Define this object as a Date object, created once and then reused.
	 */
	@NonNull
	public Date getDate() {
		// Derived from the cached Calendar, so both views describe the same instant.
		if (date == null) {
			date = getCalendar().getTime();
		}
		return date;
	}

	/**
	 * Define this instance as a Calendar instance, created once and then reused.
	 *
	 * @return a Calendar set to the date represented by this instance
	 */
	@NonNull
	public Calendar getCalendar() {
		if (calendar == null) {
			// Starts from today with the time fields cleared, then copyTo clears it again and sets
			// this instance's values.
			calendar = CalendarUtils.getToday();
			copyTo(calendar);
		}
		return calendar;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An exact class match is required, although the class is final anyway.
		if (o == null || getClass() != o.getClass()){
			return false;
		}
		final CalendarDay that = (CalendarDay) o;
		return year == that.year
				&& month == that.month
				&& day == that.day;
	}

	@Override
	public int hashCode() {
		int result = year;
		result = 31 * result + month;
		result = 31 * result + day;
		return result;
	}

	@Override
	public String toString() {
		return "CalendarDay [" + year + "-" + month + "-" + day + "]";
	}
}
