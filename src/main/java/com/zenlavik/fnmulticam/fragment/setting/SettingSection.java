/*
 * One settings page: its title, rows and CameraDevice. The device may be null, in which case
 * switch writes go through AppSettings.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.util.ArrayList;

public class SettingSection {
	public int id;
	public String title;
	public ArrayList<SettingRow> rows;
	public CameraDevice controller;
	
	public SettingSection(final int id, final String title, final ArrayList<SettingRow> rows, final CameraDevice controller) {
		this.id = id;
		this.title = title;
		this.rows = rows;
		this.controller = controller;
	}
}
