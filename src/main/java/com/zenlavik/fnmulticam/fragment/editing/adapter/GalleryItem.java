/*
 * Pairs a thumbnail Bitmap with its path; ChooseImageAdapter reads both fields directly.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.graphics.Bitmap;

public class GalleryItem {
	public String path;
	public Bitmap thumbnail;

	public GalleryItem(Bitmap thumbnail, String path) {
		this.path = path;
		this.thumbnail = thumbnail;
	}
}
