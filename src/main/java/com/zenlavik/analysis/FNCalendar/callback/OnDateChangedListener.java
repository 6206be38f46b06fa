/*
 * Single-method callback that is handed a Date through onDateChanged.
 */
package com.zenlavik.analysis.FNCalendar.callback;

import java.util.Date;

public interface OnDateChangedListener {
    void onDateChanged(Date date);
}
