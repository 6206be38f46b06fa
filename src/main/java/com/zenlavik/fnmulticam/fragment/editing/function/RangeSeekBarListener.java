package com.zenlavik.fnmulticam.fragment.editing.function;

/**
 * Times are floats; onThumbnailsRequested passes the number of thumbnail cells and the time per cell.
 */
public interface RangeSeekBarListener {
	void onStartTimeChanged(HorizontalRangeSeekBar v, float progress);
	void onRangeScrolled(HorizontalRangeSeekBar v, int indexPressed, float startProgress, float endProgress);
	void onThumbnailsRequested(HorizontalRangeSeekBar v, int unitCount, int msPerUnit);
	void onEndTimeChanged(HorizontalRangeSeekBar v, float progress);
}
