/*
 * Single-method callback that is handed a Date through onDateSelected.
 */
package com.zenlavik.analysis.FNCalendar.callback;

import java.util.Date;

public interface OnDateSelectedListener {
    void onDateSelected(Date date);
}
