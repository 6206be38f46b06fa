/*
 * A list row that is either a titled header or a setting entry; isHeader records which constructor
 * built it.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import com.zenlavik.fnmulticam.prefs.SettingItem;

public class SettingRow {
	public final boolean isHeader;
	public String title;
	public SettingItem setting;
	
	public SettingRow(final SettingItem setting) {
		this.isHeader = false;
		this.setting = setting;
	}

	public SettingRow(final String title) {
		this.isHeader = true;
		this.title = title;
	}
}
