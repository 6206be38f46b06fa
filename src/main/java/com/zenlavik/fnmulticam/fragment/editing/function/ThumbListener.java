/*
 * Callbacks from ThumbSeekBar when a dragged thumb's integer progress changes, carrying both
 * current progress values.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public interface ThumbListener {
	void onStartThumbChanged(ThumbSeekBar v, int startProgress, int endProgress);
	void onEndThumbChanged(ThumbSeekBar v, int startProgress, int endProgress);
}
