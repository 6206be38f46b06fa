/*
 * Models the two drag handles of a range bar. createThumbs builds them in order: index 0 with the
 * left-handle drawable and index 1 with the right-handle one, each decoded and scaled to
 * THUMB_WIDTH by THUMB_HEIGHT. The bitmap fixes the width and height each thumb reports. Position,
 * percent, scale, start and end offsets and last touch x are plain mutable values that callers set
 * and read.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlavik.fnmulticam.R;

import java.util.List;
import java.util.Vector;

public class RangeThumb {
	private static final int THUMB_WIDTH = 30;
	private static final int THUMB_HEIGHT = 100;
	private Bitmap bitmap;
	private int width, height;
	private int index;
	private float scale;
	private float startOffset = 0;
	private float endOffset = 0;
	private float position, percent, lastTouchX;

	/**
	 * Private, so instances come only from createThumbs.
	 */
	private RangeThumb() {
	}

	/**
	 * Reads the first thumb, so the list must not be empty; both thumbs are scaled to the same
	 * size, so either would give the same width.
	 */
	public static int getFirstThumbWidth(List<RangeThumb> thumbs) {
		return thumbs.get(0).getWidth();
	}

	/**
	 * Loads a drawable resource and scales it to the thumb size.
	 */
	private static Bitmap loadScaledBitmap(Resources resources, int resId) {
		final Bitmap bmp = BitmapFactory.decodeResource(resources, resId);
		// Scaling with filtering to a fixed size makes every thumb 30 by 100 pixels, whatever the
		// size of the source drawable.
		return Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, THUMB_HEIGHT, true);
	}

	public static List<RangeThumb> createThumbs(Resources resources) {
		List<RangeThumb> thumbs = new Vector<>();
		for (int i = 0; i < 2; i++) {
			RangeThumb thumb = new RangeThumb();
			thumb.setIndex(i);
			if (i == 0) {
				thumb.setBitmap(loadScaledBitmap(resources, R.drawable.editing_rangeseekbar_left));
			} else
				thumb.setBitmap(loadScaledBitmap(resources, R.drawable.editing_rangeseekbar_right));
			thumbs.add(thumb);
		}
		return thumbs;
	}

	private void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Width and height are taken from the bitmap here, so they always match it.
	 */
	private void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	public static int getFirstThumbHeight(List<RangeThumb> thumbs) {
		return thumbs.get(0).getHeight();
	}

	private int getHeight() {
		return height;
	}

	public int getIndex() {
		return index;
	}

	public void setStartOffset(float startOffset) {
		this.startOffset = startOffset;
	}

	public float getStartOffset() {
		return startOffset;
	}

	public void setEndOffset(float endOffset) {
		this.endOffset = endOffset;
	}

	public float getEndOffset() {
		return endOffset;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public float getScale() {
		return scale;
	}

	public int getWidth() {
		return width;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		this.position = position;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public float getLastTouchX() {
		return lastTouchX;
	}

	public void setLastTouchX(float lastTouchX) {
		this.lastTouchX = lastTouchX;
	}
}
