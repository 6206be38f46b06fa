package com.zenlavik.fnmulticam.fragment.editing.function;

/**
 * Progress arguments are floats; onRangeSelected reports pixel positions instead.
 */
public interface RangeSeekBarListener {
	void onProgressStart(HorizontalRangeSeekBar v, float progress);
	void onRangeChanged(HorizontalRangeSeekBar v, int indexPressed, float startProgress, float endProgress);
	void onRangeSelected(HorizontalRangeSeekBar v, int startPixel, int endPixel);
	void onProgressEnd(HorizontalRangeSeekBar v, float progress);
}
