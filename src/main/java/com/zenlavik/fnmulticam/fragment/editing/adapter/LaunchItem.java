package com.zenlavik.fnmulticam.fragment.editing.adapter;

/**
 * Holds a drawable resource id and a title, which LaunchItemAdapter binds into each row.
 */
public class LaunchItem {
	private String title;
	private int iconRes;

	public LaunchItem(int iconRes, String title) {
		this.iconRes = iconRes;
		this.title = title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getTitle() {
		return title;
	}
}
