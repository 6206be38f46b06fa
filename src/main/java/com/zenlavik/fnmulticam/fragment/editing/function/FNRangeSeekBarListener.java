package com.zenlavik.fnmulticam.fragment.editing.function;

/**
 * onTouchEnd carries no values, so the last onProgressChanged call holds the final progress.
 */
public interface FNRangeSeekBarListener {

	/**
	 * @param v FNRangeSeekBar instance
	 * @param indexPressed index of the pressed thumb
	 * @param progress the progress value
	 */
	void onProgressChanged(FNRangeSeekBar v, int indexPressed, float progress);

	void onTouchEnd();
}
