/*
 * An overlay that plays capture feedback: a countdown number with a beep about every second, then
 * one shutter flash or a burst of flashes, each with a shutter sound. The steps are driven by
 * messages on CaptureHandler, which read and update the static countdown, shotIndex and shotCount,
 * so every instance shares that state. startShutter and startCountdown each replace handler with a
 * new instance, so later removeMessages and send calls go to the newest handler.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

import java.util.HashMap;

public class FNCaptureAni extends FrameLayout {

	private static final int SHOT_INDEX = 161;
	private static final int INTERVAL_SHOT = 162;
	private static final int COUNT_DOWN = 163;
	private static final int COUNT_DOWN_GONE = 164;

	class CaptureHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOT_INDEX:
				hideShutter();
				break;
			case INTERVAL_SHOT:
				// INTERVAL_SHOT repeats every INTERVAL ms until shotIndex reaches shotCount. With
				// shotCount 3 it fires shots at indexes 1, 2 and 3, then resets shotIndex to 0.
				if (shotIndex >= shotCount) {
					handler.removeMessages(INTERVAL_SHOT);
					shotIndex = 0;
				} else {
					shotIndex++;
					handler.removeMessages(INTERVAL_SHOT);
					handler.sendEmptyMessageDelayed(INTERVAL_SHOT, INTERVAL);
					startShutter();
				}
				break;
			case COUNT_DOWN:
				// tickCountdown shows the current value and then decrements it. A countdown of 3
				// shows 3, 2 and 1 about 980 ms apart, and the next message, at 0, starts the
				// shot.
				if (countdown > 0) {
					tickCountdown();
					handler.removeMessages(COUNT_DOWN);
					handler.sendEmptyMessageDelayed(COUNT_DOWN, 980);
				} else {
					// A shotCount of one or less fires a single shutter; a larger count starts the
					// burst.
					if (shotCount <= 1) {
						startShutter();
					} else {
						handler.sendEmptyMessage(INTERVAL_SHOT);
					}
					handler.removeMessages(COUNT_DOWN);
				}
				break;
			case COUNT_DOWN_GONE:
				hideTimer();
				break;
			}
			super.handleMessage(msg);
		}
	}

	Context context;

	private CaptureHandler handler;

	private static long INTERVAL = 350;
	private TextView timerText;
	private ImageView shutterIcon;
	private static int shotIndex = 0;
	private static int shotCount = 0;
	private static int countdown = 0;
	private static int extraCount = 0;

	private SoundPool soundPool;
	private HashMap<String, Integer> soundIds;

	public FNCaptureAni(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.ui_capture_ani, this, true);
		bindViews(view);
		initSounds();
	}

	public FNCaptureAni(Context context, int defStyleRes) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.ui_capture_ani, this, true);
		bindViews(view);
		initSounds();
	}

	private void bindViews(View view) {
		shutterIcon = (ImageView) view.findViewById(R.id.img_take_photo);
		timerText = (TextView) view.findViewById(R.id.text_photo_timer);
	}

	private void initSounds() {
		if (!isInEditMode()) {
			soundIds = new HashMap<String, Integer>();
			// Skipped in the layout editor, where soundPool stays null. Up to 10 streams can play
			// on the music stream.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
			soundIds.put("beep", soundPool.load(getContext(), R.raw.beep, 1));
			soundIds.put("shutter", soundPool.load(getContext(), R.raw.shutter, 1));
		}
	}

	private void hideShutter() {
		shutterIcon.setVisibility(View.GONE);
	}

	private void hideTimer() {
		timerText.setVisibility(View.GONE);
	}

	public void startShutter() {
		handler = new CaptureHandler();
		shutterIcon.setVisibility(View.VISIBLE);
		Animation zoomin = AnimationUtils.loadAnimation(context, R.anim.zoomin);
		shutterIcon.startAnimation(zoomin);
		
		Message msg = new Message();
		msg.what = SHOT_INDEX;
		// The shutter icon is hidden 300 ms after its zoom starts.
		handler.sendMessageDelayed(msg, 300);
		soundPool.play(soundIds.get("shutter"), 1, 1, 0, 0, 1);
	}

	public void startCountdown(int sec) {
		handler = new CaptureHandler();
		timerText.setText(Integer.toString(sec));
		timerText.setVisibility(View.VISIBLE);
		Animation zoominLarge = AnimationUtils.loadAnimation(context, R.anim.zoomin_large);
		timerText.startAnimation(zoominLarge);
		
		Message msg = new Message();
		msg.what = COUNT_DOWN_GONE;
		// The number is hidden after 300 ms, so the rest of each second shows nothing.
		handler.sendMessageDelayed(msg, 300);
		soundPool.play(soundIds.get("beep"), 1, 1, 0, 0, 1);
	}

	public void tickCountdown() {
		startCountdown(countdown);
		countdown--;
	}

}
