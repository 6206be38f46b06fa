/*
 * Draggable on/off switch: a thumb view sits on a background that changes with the checked state.
 * Touches on the thumb drag it between 0 and thumbTravel. On release, or on a tap anywhere on the
 * switch, animHandler slides the thumb toward one end in step-sized moves every 30 ms. If the
 * state flips when the thumb arrives, it plays a click and calls the listener. onMeasure must
 * receive exact sizes before thumbTravel and step are set; until then both are 0.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.media.TouchTracker;

public class FNSwitch extends LinearLayout implements View.OnTouchListener, Checkable
{
	private OnCheckedChangeListener listener;

	private View thumb;
	private boolean checked = false;
	private int touchState = 0;

	private TouchTracker tracker;

	private float downX;
	private float thumbTravel;
	private int step;

	public FNSwitch(Context context)
	{
		super(context);
		initView();
	}

	public FNSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		setLayoutDirection(View.LAYOUT_DIRECTION_LTR);   // Always lay out left to right
		setFocusableInTouchMode(true);

		setOnTouchListener(this);

		thumb = new View(getContext());
		thumb.setBackgroundResource(R.drawable.switch_thumb);
		thumb.setOnTouchListener(this);
		addView(thumb);
	}

	private void applyChecked(boolean isChecked, boolean isAnim)
	{
		checked = isChecked;
		// Pending slides in both directions are dropped, so an old animation can't keep moving the
		// thumb after the state is set.
		animHandler.removeMessages(1);
		animHandler.removeMessages(0);
		if (isAnim)
			animHandler.sendEmptyMessage((!checked ? 0 : 1));
		else
			updateThumb();
	}

	private void updateThumb()
	{
		setBackgroundResource((checked ? R.drawable.switch_bg_on : R.drawable.switch_bg_off));
		thumb.setTranslationX((checked ? thumbTravel : 0));
	}

	public boolean isChecked()
	{
		return checked;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Sizes are computed only when both dimensions are exact. Otherwise thumbTravel and step
		// keep their last values, which are 0 before the first exact pass.
		if (View.MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				&& View.MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thumb.getLayoutParams();
			// The thumb takes a fixed fraction of the width; for example, w = 100 gives a width of
			// 60, a thumbTravel of 40 and a step of 25.
			int width = (int) (w * 0.60952380952380952380952380952381f);

			// The params are reapplied only when the size changed, because setLayoutParams
			// requests another layout pass.
			if (lp.height != h || lp.width != width)
			{
				lp.height = h;
				lp.width = width;

				thumbTravel = (w - width);
				step = w / 4;
				thumb.setLayoutParams(lp);
				updateThumb();
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			// A new tracker is made for each gesture; its isMoved result on release chooses
			// between tap and drag handling.
			tracker = new TouchTracker(view.getContext());
			tracker.trackTouch(event);
			if (view == thumb)
			{
				touchState = 1;
				// downX holds the finger's offset from the thumb's current translation, so the
				// point gripped stays under the finger while dragging.
				downX = event.getRawX() - view.getTranslationX();
			}
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			tracker.trackTouch(event);

			if (touchState == 1)
			{
				// On the first move the parent is told not to intercept, so a scrolling container
				// can't take over the drag; only later moves shift the thumb.
				getParent().requestDisallowInterceptTouchEvent(true);
				touchState = 2;
			}
			else if (touchState == 2)
			{
				float newX = event.getRawX() - downX;
				if (newX < 0)
					view.setTranslationX(0);
				else if (newX > thumbTravel)
					view.setTranslationX(thumbTravel);
				else
					view.setTranslationX(newX);
			}
		}
			break;
		case MotionEvent.ACTION_UP:
		{
			int w = getWidth();
			int tw = thumb.getWidth();

			// After a tap the switch toggles: a thumb past the midpoint slides closed, otherwise
			// it slides open. After a drag the thumb goes to the nearer end. The midpoint is w/2 -
			// tw/2, the left-edge position that centers the thumb.
			if (!tracker.isMoved())
				animHandler.sendEmptyMessage((thumb.getX() > w / 2 - tw / 2 ? 0 : 1));
			else
				animHandler.sendEmptyMessage((thumb.getX() < w / 2 - tw / 2 ? 0 : 1));
			touchState = 0;
		}
			break;
		}

		// Every event is consumed so that MOVE and UP keep arriving at this listener.
		return true;
	}

	private Handler animHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			float x = thumb.getTranslationX();

			switch (msg.what)
			{
			case 0:     // Close
			{
				// Example with thumbTravel 40 and step 25: closing from 40 moves the thumb to 15.
				// Since 15 is not above 25, it then snaps to 0 and finishes.
				if (x > step)
				{
					thumb.setTranslationX(x - step);
					removeMessages(1);
					removeMessages(0);
					sendEmptyMessageDelayed(0, 30);
				}
				else
				{
					// The click and the listener run only when checked changes here. setChecked
					// and toggle set checked before sending, so they finish without a callback or
					// sound.
					if (checked)
					{
						checked = false;
						playSoundEffect(SoundEffectConstants.CLICK);
						if (listener != null) listener.onCheckedChanged(FNSwitch.this, false);
					}
					updateThumb();
				}
			}
				break;
			case 1:     // Open
			{
				if (x < (thumbTravel - step))
				{
					thumb.setTranslationX(x + step);
					removeMessages(1);
					removeMessages(0);
					sendEmptyMessageDelayed(1, 30);
				}
				else
				{
					if (!checked)
					{
						checked = true;
						playSoundEffect(SoundEffectConstants.CLICK);
						if (listener != null) listener.onCheckedChanged(FNSwitch.this, true);
					}
					updateThumb();
				}
			}
				break;
			}
		}
	};

	@Override
	public void setChecked(boolean isChecked)
	{
		applyChecked(isChecked, false);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void toggle()
	{
		applyChecked(!checked, true);
	}

	public interface OnCheckedChangeListener
	{
		void onCheckedChanged(FNSwitch view, boolean isChecked);
	}
}
