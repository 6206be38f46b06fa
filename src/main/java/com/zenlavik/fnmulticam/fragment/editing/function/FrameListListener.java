/*
 * Callback that receives a FrameListView's visible horizontal span as start and end x-offsets.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public interface FrameListListener {
	void onScrollChanged(FrameListView v, int startX, int endX);
}
