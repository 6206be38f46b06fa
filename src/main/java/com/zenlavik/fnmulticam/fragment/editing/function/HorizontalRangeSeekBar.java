/*
 * Lets the user pick a time range of a clip in milliseconds. Three text labels for start, length
 * and end sit above a thumbnail list, with a two-thumb seek bar laid over the list. Each setter
 * stores a value and calls refreshRange, which clamps the range, splits the strip into ten visible
 * units and turns times into seek bar progress. Dragging a thumb or scrolling the list goes the
 * other way, turning progress and list offset back into times rounded to 100 ms. A clip no longer
 * than scrollableTime fits the strip; a longer one scrolls, and the bar then covers only the
 * visible window.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrivel.fnediting.util.TimeUtil;

import java.util.ArrayList;

/**
 *
 * RangeSeekBar with multiple thumbnails, scrollable.
 *
 */

public class HorizontalRangeSeekBar extends LinearLayout {
	
	/**
	 * Set by every refreshRange and cleared by the next onLayout, which then scrolls the list to
	 * xPosition.
	 */
	private boolean pendingLayout;
	/**
	 * True when duration exceeds scrollableTime; the seek bar then spans one window of the clip
	 * instead of all of it.
	 */
	private boolean longDuration;
	/**
	 * Becomes true on the first onLayout; until then setDuration leaves the thumbnail items alone.
	 */
	private boolean laidOut;
	private float duration;
	private float startTime;
	private float endTime;
	private float trackTime;
	/**
	 * Length in ms of the window the bar covers for a long clip; split over ten units this gives
	 * 6000 ms per unit.
	 */
	private float scrollableTime = 60.0f * 1000.0f;
	/**
	 * Shortest and longest span in ms; refreshRange converts both into seek bar progress units.
	 */
	private float minTimeLimit = 5.0f * 1000.0f;
	private float maxTimeLimit = 30.0f * 1000.0f;
	/**
	 * Length of the selection, kept while the list scrolls so the range moves without changing
	 * size.
	 */
	private float selectedTime;
	/**
	 * Pixel width of one thumbnail unit: a tenth of the measured width, so ten units fill the
	 * view.
	 */
	private float unitWidth;
	private float timePerUnit;
	/**
	 * Pixel offset of the thumbnail list; divided by the list's full width (unitWidth times
	 * unitCount) and multiplied by duration it gives the time at the left edge.
	 */
	private int xPosition;
	private int unitCount;
	private int measuredWidth;
	private int measuredHeight;
	private boolean trackThumbVisible;
	private Context context;
	private ArrayList<TimeItem> items;
	private ThumbAdapter thumbAdapter;
	private FrameListView frameList;
	private RelativeLayout listContainer;
	private ThumbSeekBar thumbSeekBar;
	private LinearLayout timeLabels;
	private RangeSeekBarListener rangeListener;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView durationText;
	
	/**
	 * Turns a thumb drag into a time: the thumb's share of the list's x span becomes time, the
	 * time at the list's left edge is added, and the sum is rounded to 100 ms. The result is then
	 * replaced by a fixed value when the thumb is at either end of the bar or the span reaches a
	 * seek bar limit.
	 */
	private ThumbListener thumbListener = new ThumbListener() {
		
		@Override
		public void onEndThumbChanged(ThumbSeekBar seekBar, int startProgress, int endProgress) {
			// With getMax() 1000, endProgress 500, an x span of 1000 px, a list 1500 px wide and
			// duration 90000, this is 1000 * 0.5 / 1500 * 90000 = 30000 ms.
			float progressTime = (frameList.getEndX() - frameList.getStartX()) * ((float) endProgress / thumbSeekBar.getMax()) / (unitWidth * unitCount) * duration;
			float offsetTime = frameList.getStartX() / (unitWidth * unitCount) * duration;
			// Times 10 over 1000 counts tenths of a second; rounding and multiplying by 100 snaps
			// to 100 ms, so 30049 becomes 30000 and 30051 becomes 30100.
			endTime = Math.round(((progressTime + offsetTime) * 10) / 1000) * 100;

			if (longDuration) {

				// At the list's left edge the bar runs from 0 to scrollableTime, so the bar's ends
				// map to those values.
				if (frameList.isAtStart()) {
					if (endProgress <= 0) {
						endTime = 0;
					} else if (endProgress >= seekBar.getMax()) {
						endTime = scrollableTime;
					} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
						endTime = Math.round(((startTime + minTimeLimit) * 10) / 1000) * 100;
					} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
						endTime = Math.round(((startTime + maxTimeLimit) * 10) / 1000) * 100;
					}
				} else if (frameList.isAtEnd()) {
					if (endProgress <= 0) {
						endTime = duration - scrollableTime;
					} else if (endProgress >= seekBar.getMax()) {
						endTime = duration;
					} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
						endTime = Math.round(((startTime + minTimeLimit) * 10) / 1000) * 100;
					} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
						endTime = Math.round(((startTime + maxTimeLimit) * 10) / 1000) * 100;
					}
				} else {
					// Between the edges, the bar runs from the offset time to the offset plus
					// scrollableTime.
					if (endProgress <= 0) {
						endTime = offsetTime;
					} else if (endProgress >= seekBar.getMax()) {
						endTime = offsetTime + scrollableTime;
					} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
						endTime = Math.round(((startTime + minTimeLimit) * 10) / 1000) * 100;
					} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
						endTime = Math.round(((startTime + maxTimeLimit) * 10) / 1000) * 100;
					}
				}
			} else {
				// A short clip fits the whole bar, so the bar's ends are 0 and duration.
				if (endProgress <= 0) {
					endTime = 0;
				} else if (endProgress >= seekBar.getMax()) {
					endTime = duration;
				} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
					endTime = Math.round(((startTime + minTimeLimit) * 10) / 1000) * 100;
				} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
					endTime = Math.round(((startTime + maxTimeLimit) * 10) / 1000) * 100;
				}
			}

			// Refreshed here so later scrolls keep the newly dragged length.
			selectedTime = endTime - startTime;
			endTimeText.setText(TimeUtil.formatTime(toSeconds(endTime)));
			durationText.setText(TimeUtil.formatTime(toSeconds(endTime - startTime)));

			if (rangeListener != null) {
				rangeListener.onEndTimeChanged(HorizontalRangeSeekBar.this, endTime);
			}
		}
		
		// Mirror of onEndThumbChanged for the start thumb; at a span limit the start is placed
		// relative to endTime.
		@Override
		public void onStartThumbChanged(ThumbSeekBar seekBar, int startProgress, int endProgress) {
			float progressTime = (frameList.getEndX() - frameList.getStartX()) * ((float) startProgress / thumbSeekBar.getMax()) / (unitWidth * unitCount) * duration;
			float offsetTime = frameList.getStartX() / (unitWidth * unitCount) * duration;
			startTime = Math.round(((progressTime + offsetTime) * 10) / 1000) * 100;

			if (longDuration) {

				if (frameList.isAtStart()) {

					if (startProgress <= 0) {
						startTime = 0;
					} else if (startProgress >= seekBar.getMax()) {
						startTime = scrollableTime;
					} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
						startTime = Math.round(((endTime - minTimeLimit) * 10) / 1000) * 100;
					} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
						startTime = Math.round(((endTime - maxTimeLimit) * 10) / 1000) * 100;
					}
				} else if (frameList.isAtEnd()) {
					if (startProgress <= 0) {
						startTime = duration - scrollableTime;
					} else if (startProgress >= seekBar.getMax()) {
						startTime = duration;
					} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
						startTime = Math.round(((endTime - minTimeLimit) * 10) / 1000) * 100;
					} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
						startTime = Math.round(((endTime - maxTimeLimit) * 10) / 1000) * 100;
					}
				} else {
					if (startProgress <= 0) {
						startTime = offsetTime;
					} else if (startProgress >= seekBar.getMax()) {
						startTime = offsetTime + scrollableTime;
					} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
						startTime = Math.round(((endTime - minTimeLimit) * 10) / 1000) * 100;
					} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
						startTime = Math.round(((endTime - maxTimeLimit) * 10) / 1000) * 100;
					}
				}
			} else {
				if (startProgress <= 0) {
					startTime = 0;
				} else if (startProgress >= seekBar.getMax()) {
					startTime = duration;
				} else if (endProgress - startProgress <= seekBar.getMinLimit()) {
					startTime = Math.round(((endTime - minTimeLimit) * 10) / 1000) * 100;
				} else if (endProgress - startProgress >= seekBar.getMaxLimit()) {
					startTime = Math.round(((endTime - maxTimeLimit) * 10) / 1000) * 100;
				}
			}

			selectedTime = endTime - startTime;
			startTimeText.setText(TimeUtil.formatTime(toSeconds(startTime)));
			durationText.setText(TimeUtil.formatTime(toSeconds(endTime - startTime)));

			if (rangeListener != null) {
				rangeListener.onStartTimeChanged(HorizontalRangeSeekBar.this, startTime);
			}
		}
	};
	
	/**
	 * Acts only on long clips. It recomputes both times from the unchanged thumb progress and the
	 * new list offset, then reapplies selectedTime so the range keeps its length.
	 */
	private FrameListListener listListener = new FrameListListener() {
		@Override
		public void onScrollChanged(FrameListView view, int startX, int endX) {

			if (longDuration) {
				// The list's start x is stored as the position; refreshRange and onLayout later
				// read it back as the list offset.
				xPosition = startX;
				float progressStartTime = (view.getEndX() - view.getStartX()) * ((float) thumbSeekBar.getStartThumbProgress() / thumbSeekBar.getMax()) / (unitWidth * unitCount) * duration;
				float progressEndTime = (view.getEndX() - view.getStartX()) * ((float) thumbSeekBar.getEndThumbProgress() / thumbSeekBar.getMax()) / (unitWidth * unitCount) * duration;
				float offsetTime = view.getStartX() / (unitWidth * unitCount) * duration;
				startTime = Math.round(((progressStartTime + offsetTime) * 10) / 1000) * 100;
				endTime = Math.round(((progressEndTime + offsetTime) * 10) / 1000) * 100;

				// At the left edge the start is clamped first, and the end follows it at the
				// stored length.
				if (view.isAtStart()) {
					if (thumbSeekBar.getStartThumbProgress() <= 0) {
						startTime = 0;
					} else if (thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMax()) {
						startTime = scrollableTime;
					} else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
						startTime = Math.round(((endTime - minTimeLimit) * 10) / 1000) * 100;
					} else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
						startTime = Math.round(((endTime - maxTimeLimit) * 10) / 1000) * 100;
					}

					endTime = Math.round(((startTime + selectedTime) * 10) / 1000) * 100;
				} else if (view.isAtEnd()) {
					if (thumbSeekBar.getEndThumbProgress() <= 0) {
						endTime = duration - scrollableTime;
					} else if (thumbSeekBar.getEndThumbProgress() >= thumbSeekBar.getMax()) {
						endTime = duration;
					} else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
						endTime = Math.round(((startTime + minTimeLimit) * 10) / 1000) * 100;
					} else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
						endTime = Math.round(((startTime + maxTimeLimit) * 10) / 1000) * 100;
					}

					startTime = Math.round(((endTime - selectedTime) * 10) / 1000) * 100;
				} else {
					// Between the edges the start follows the offset and the end follows the
					// start, as at the left edge.
					if (thumbSeekBar.getStartThumbProgress() <= 0) {
						startTime = offsetTime;
					} else if (thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMax()) {
						startTime = offsetTime + scrollableTime;
					} else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
						startTime = Math.round(((endTime - minTimeLimit) * 10) / 1000) * 100;
					} else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
						startTime = Math.round(((endTime - maxTimeLimit) * 10) / 1000) * 100;
					}

					endTime = Math.round(((startTime + selectedTime) * 10) / 1000) * 100;
				}

				startTimeText.setText(TimeUtil.formatTime(toSeconds(startTime)));
				durationText.setText(TimeUtil.formatTime(toSeconds(endTime - startTime)));
				endTimeText.setText(TimeUtil.formatTime(toSeconds(endTime)));

				if (rangeListener != null) {
					rangeListener.onRangeScrolled(HorizontalRangeSeekBar.this, xPosition, startTime, endTime);
				}
			}
		}
	};
	
	/**
	 * Each constructor creates the items list before initViews, which passes it to the thumbnail
	 * adapter.
	 */
	public HorizontalRangeSeekBar(Context context) {
		super(context);
		this.context = context;
		this.items = new ArrayList<TimeItem>();
		setOrientation(VERTICAL);
		initViews();
	}
	
	public HorizontalRangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.items = new ArrayList<TimeItem>();
		setOrientation(VERTICAL);
		initViews();
	}
	
	public HorizontalRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.items = new ArrayList<TimeItem>();
		setOrientation(VERTICAL);
		initViews();
	}
	
	/**
	 * Converts ms to seconds with one decimal: 12345 becomes round(123.45) = 123, then 12.3.
	 */
	private float toSeconds(float time) {
		return Math.round((time * 10) / 1000) / 10.0f;
	}
	
	/**
	 * The labels are added first, so in this vertical layout they sit above the strip. The seek
	 * bar is added to the RelativeLayout after the list, so it is drawn on top of the thumbnails.
	 */
	private void initViews() {
		timeLabels = new LinearLayout(context);
		timeLabels.setOrientation(HORIZONTAL);
		timeLabels.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		startTimeText = new TextView(context);
		endTimeText = new TextView(context);
		durationText = new TextView(context);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.weight = 1;
		layoutParams1.gravity = Gravity.START;
		startTimeText.setLayoutParams(layoutParams1);
		startTimeText.setGravity(Gravity.START);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.weight = 1;
		layoutParams2.gravity = Gravity.CENTER;
		durationText.setLayoutParams(layoutParams2);
		durationText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.weight = 1;
		layoutParams3.gravity = Gravity.END;
		endTimeText.setLayoutParams(layoutParams3);
		endTimeText.setGravity(Gravity.END);
		timeLabels.addView(startTimeText);
		timeLabels.addView(durationText);
		timeLabels.addView(endTimeText);
		listContainer = new RelativeLayout(context);
		thumbSeekBar = new ThumbSeekBar(context);
		thumbSeekBar.setOnHorizontalRangeSeekBarThumbListener(thumbListener);
		frameList = new FrameListView(context);
		thumbAdapter = new ThumbAdapter(context, items);
		frameList.setAdapter(thumbAdapter);
		frameList.setOnHorizontalRangeSeekBarListViewListener(listListener);
		listContainer.addView(frameList);
		listContainer.addView(thumbSeekBar);
		addView(timeLabels);
		addView(listContainer);
	}
	
	/**
	 * Reapplies all state to the children and runs after every setter. It first caps the selection
	 * at maxTimeLimit by moving endTime, never startTime.
	 */
	private void refreshRange() {
		selectedTime = endTime - startTime;

		if (selectedTime > maxTimeLimit) {
			endTime = startTime + maxTimeLimit;
			selectedTime = endTime - startTime;
		}

		// In this branch the whole clip spans ten units, and progress is a plain share of
		// duration. A 20000 ms clip gives 2000 ms per unit; with getMax() 1000, a start at 5000 ms
		// becomes progress 250.
		if (duration <= scrollableTime) {
			longDuration = false;
			timePerUnit = duration / 10.0f;
			unitWidth = (float) measuredWidth / 10.00f;
			unitCount = (int) Math.ceil(duration / timePerUnit);
			int startProgress = Math.round((startTime / duration) * thumbSeekBar.getMax());
			int endProgress = Math.round((endTime / duration) * thumbSeekBar.getMax());
			int trackProgress = Math.round((trackTime / duration) * thumbSeekBar.getMax());
			frameList.setVisibleCount(10);
			frameList.setTotalCount(unitCount);
			pendingLayout = true;
			thumbSeekBar.setStartThumbProgress(startProgress);
			thumbSeekBar.setEndThumbProgress(endProgress);
			thumbSeekBar.setTrackThumbProgress(trackProgress);
			thumbSeekBar.setTrackThumbVisible(trackThumbVisible);
			// Limits scale with duration: minTimeLimit 5000 on a 20000 ms clip is 250 progress
			// units.
			thumbSeekBar.setMinLimit(Math.round((minTimeLimit / duration) * thumbSeekBar.getMax()));
			thumbSeekBar.setMaxLimit(Math.round((maxTimeLimit / duration) * thumbSeekBar.getMax()));
			// While the track thumb is shown, the start label shows the track time instead of the
			// start time.
			startTimeText.setText(TimeUtil.formatTime(trackThumbVisible ? toSeconds(trackTime) : toSeconds(startTime)));
			durationText.setText(TimeUtil.formatTime(toSeconds(endTime - startTime)));
			endTimeText.setText(TimeUtil.formatTime(toSeconds(endTime)));

		} else {
			longDuration = true;
			// Each unit is a tenth of scrollableTime, 6000 ms, and unitCount covers the whole
			// clip: 90000 ms gives 15 units.
			timePerUnit = scrollableTime / 10.00f;
			unitWidth = (float) measuredWidth / 10.00f;
			unitCount = (int) Math.ceil(duration / timePerUnit);
			// Progress is measured from the time at the list offset, over one window. With width
			// 1000, 15 units and xPosition 500, the offset is 500 / 1500 * 90000 = 30000 ms. A
			// start at 40000 ms with getMax() 1000 is then round(166.7) = 167.
			int startProgress = Math.round(((startTime - (float) xPosition / (unitWidth * unitCount) * duration) / scrollableTime) * thumbSeekBar.getMax());
			int endProgress = Math.round(((endTime - (float) xPosition / (unitWidth * unitCount) * duration) / scrollableTime) * thumbSeekBar.getMax());
			int trackProgress = Math.round(((trackTime - (float) xPosition / (unitWidth * unitCount) * duration) / scrollableTime) * thumbSeekBar.getMax());
			frameList.setVisibleCount(10);
			frameList.setTotalCount(unitCount);
			pendingLayout = true;
			thumbSeekBar.setStartThumbProgress(startProgress);
			thumbSeekBar.setEndThumbProgress(endProgress);
			thumbSeekBar.setTrackThumbProgress(trackProgress);
			thumbSeekBar.setTrackThumbVisible(trackThumbVisible);
			// Limits are relative to the visible window, not the clip: 5000 ms of 60000 with
			// getMax() 1000 is 83.
			thumbSeekBar.setMinLimit(Math.round((minTimeLimit * thumbSeekBar.getMax()) / scrollableTime));
			thumbSeekBar.setMaxLimit(Math.round((maxTimeLimit * thumbSeekBar.getMax()) / scrollableTime));
			startTimeText.setText(TimeUtil.formatTime(trackThumbVisible ? toSeconds(trackTime) : toSeconds(startTime)));
			durationText.setText(TimeUtil.formatTime(toSeconds(endTime - startTime)));
			endTimeText.setText(TimeUtil.formatTime(toSeconds(endTime)));
		}
	}
	
	public float getDuration() {
		return duration;
	}
	
	public float getEndTime() {
		return endTime;
	}
	
	public float getMaxTimeLimit() {
		return maxTimeLimit;
	}
	
	public float getMinTimeLimit() {
		return minTimeLimit;
	}
	
	public float getScrollableTime() {
		return scrollableTime;
	}
	
	public float getStartTime() {
		return startTime;
	}
	
	public float getTrackTime() {
		return trackTime;
	}
	
	public int getXPosition() {
		return xPosition;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		laidOut = true;
		
		// On a size change each setter is called again with its current value. This makes
		// refreshRange recompute unitWidth from the new measured width, and setDuration, with
		// laidOut now true, rebuilds the thumbnail items.
		if (changed) {
			setDuration(duration);
			setMinTimeLimit(minTimeLimit);
			setMaxTimeLimit(maxTimeLimit);
			setStartTime(startTime);
			setEndTime(endTime);
			setXPosition(xPosition);
		}
		
		// Since each refreshRange sets this flag, the list scrolls to xPosition at the next layout
		// after any setter.
		if (pendingLayout) {
			frameList.smoothScrollTo(xPosition);
			pendingLayout = false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as given, whatever the measure mode, and replaces the size
		// LinearLayout measured; measuredWidth feeds unitWidth in refreshRange.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	/**
	 * Set total time of clip media
	 * @param time
	 */
	public void setDuration(float time) {
		// refreshRange runs first, so unitCount and timePerUnit match the new duration before
		// items are built.
		this.duration = time;
		refreshRange();
		
		// Before the first layout the item list is left as it is.
		if (laidOut) {
			this.items.clear();
			
			if (rangeListener != null) {
				// With a listener, the list stays empty here, and the listener is asked for
				// unitCount thumbnails spaced timePerUnit ms apart.
				rangeListener.onThumbnailsRequested(this, unitCount, Math.round(timePerUnit));
			} else {
				for (int i = 0; i < unitCount; i++) {
					// The caption is the unit's start in whole seconds: unit 3 at 6000 ms per unit
					// reads 18.
					TimeItem timeItem = new TimeItem(null, String.valueOf(Math.round(i * timePerUnit / 1000)));
					items.add(timeItem);
				}
			}
		}
		
		// The adapter is notified in every case, including before layout.
		thumbAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Set ending position of clip media
	 * @param time
	 */
	public void setEndTime(float time) {
		// refreshRange may pull this back to startTime plus maxTimeLimit.
		this.endTime = time;
		refreshRange();
	}

	/**
	 * Set maximum time limit of clip media
	 * @param time
	 */
	public void setMaxTimeLimit(float time) {
		// Also rescales the seek bar's max limit; a lower value can shorten the current range by
		// moving endTime.
		this.maxTimeLimit = time;
		refreshRange();
	}
	
	/**
	 * Set minimum time limit of clip media
	 * @param time
	 */
	public void setMinTimeLimit(float time) {
		this.minTimeLimit = time;
		refreshRange();
	}
	
	/**
	 * Set RangeSeekBar listener
	 * @param listener
	 */
	public void setOnHorizontalRangeSeekBarListener(RangeSeekBarListener listener) {
		this.rangeListener = listener;
	}
	
	/**
	 * Add content thumbnail of clip media
	 * @param item - item that contains clip thumbnail and caption
	 */
	public void setSourceThumb(TimeItem item) {
		// Appends in call order; only setDuration clears the list, and only after layout.
		this.items.add(item);
		thumbAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Set starting position of clip media
	 * @param time
	 */
	public void setStartTime(float time) {
		// The start is kept as given; if the span now exceeds maxTimeLimit, refreshRange pulls the
		// end in.
		this.startTime = time;
		refreshRange();
	}
	
	/**
	 * Set status of RangeSeekBar.
	 * 
	 * If status is false, hide the track thumb, else show it.
	 *
	 * @param status
	 */
	public void setStatus(boolean status) {
		// While visible, the start label shows the track time.
		this.trackThumbVisible = status;
		refreshRange();
	}
	
	/**
	 * Set position of the track thumb
	 * @param time
	 */
	public void setTrackTime(float time) {
		this.trackTime = time;
		refreshRange();
	}
	
	/**
	 * Set the position of FrameListView according to xPosition
	 * @param xPosition
	 */
	public void setXPosition(int xPosition) {
		// refreshRange recomputes thumb progress against this offset and flags a scroll to it for
		// the next layout.
		this.xPosition = xPosition;
		refreshRange();
	}
}
