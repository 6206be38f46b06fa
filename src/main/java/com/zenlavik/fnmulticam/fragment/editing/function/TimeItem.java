/*
 * Immutable pair of a thumbnail bitmap and a caption; ThumbAdapter shows the caption only when
 * there is no bitmap.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.graphics.Bitmap;

public class TimeItem {
	private Bitmap bitmap;
	private String caption;

	public TimeItem(Bitmap bitmap, String caption) {
		this.bitmap = bitmap;
		this.caption = caption;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getCaption() {
		return caption;
	}
}
