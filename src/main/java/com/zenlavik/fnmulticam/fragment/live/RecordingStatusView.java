/*
 * Shows a blinking record icon and an elapsed "REC" time for a bound camera, driven by a
 * one-second tick on a main-thread handler. startFrom starts or restarts the count at a given
 * second, and stopTimer hides the view. bindCamera chooses between the two by reading the camera's
 * record time on a background thread. Each tick also calls checkCyclic, which rebinds the camera
 * for a few seconds after a cyclic-recording boundary or after markSkip, so the count can follow a
 * camera that restarts its clock.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.prefs.SettingItem;

public class RecordingStatusView extends LinearLayout {

    private ImageView recordIcon;
    private TextView timeText;
    private CameraDevice camera;
    private SettingItem cyclicSetting;
    /**
     * The second to display on the next tick; -1 means stopped, and the next tick then hides the
     * view instead of rescheduling.
     */
    private int seconds = -1;
    /**
     * The on-screen second recorded by markSkip; -1 when no skip window is open.
     */
    private int skipUntil = -1;
    /**
     * Only message 0 is used, and each running tick posts the next one, so removing pending 0
     * messages is what halts the chain.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (seconds > -1) {
                        // The icon shows on even seconds and hides on odd ones, giving a
                        // one-second blink.
                        recordIcon.setVisibility(seconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
                        timeText.setText("REC " + formatTime(seconds));
                        timeText.setVisibility(View.VISIBLE);
                        setVisibility(View.VISIBLE);

                        sendEmptyMessageDelayed(0, 1000);

                        // seconds is advanced first, so a stop from checkCyclic's bindCamera keeps
                        // it at -1; a restart from the camera's record time is posted here.
                        seconds += 1;
                        // Passes the value just displayed, for example 300 while the text reads
                        // 05:00.
                        checkCyclic(seconds - 1);
                    } else {
                        recordIcon.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };

    public RecordingStatusView(Context context) {
        super(context);
        initView(context);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecordingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ui_recording, this, true);

        recordIcon = (ImageView) view.findViewById(R.id.img_record_status);
        timeText = (TextView) view.findViewById(R.id.txt_record_time);

        recordIcon.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
    }

    // Re-syncs with the camera when the elapsed time reaches the cyclic recording length
    private void checkCyclic(int seconds) {
        // A skip window overrides the cyclic check: with skipUntil 120, ticks showing 120 to 125
        // rebind the camera each second, and any other value closes the window.
        if (skipUntil > -1) {
            if (seconds >= skipUntil && seconds - skipUntil <= 5) {
                bindCamera(camera);
            } else {
                skipUntil = -1;
            }
        } else if (cyclicSetting != null) {
            String cyclic = cyclicSetting.status;
            // Parsed as minutes, seconds or bare seconds: "5 min" gives 300, "30sec" gives 30,
            // "45" gives 45; unparsable text is logged and ignored.
            if (!cyclic.equals("off")) {
                try {
                    int limit;
                    if (cyclic.contains("min")) {
                        limit = Integer.parseInt(cyclic.replace(" ", "").replace("min", "")) * 60;
                    } else if (cyclic.contains("sec")) {
                        limit = Integer.parseInt(cyclic.replace(" ", "").replace("sec", ""));
                    } else {
                        limit = Integer.parseInt(cyclic.replace(" ", ""));
                    }

                    // Rebinds on each of the six ticks showing limit to limit+5, for example 300
                    // through 305, so the camera has time to report its restarted record time.
                    if (seconds >= limit && seconds - limit <= 5) {
                        bindCamera(camera);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String formatTime(int value) {
        // 3725 gives 01:02:05; under an hour the hour field is dropped, so 125 gives 02:05.
        int hour = value / 3600;
        int min = (value % 3600) / 60;
        int sec = value % 60;

        if (hour > 0)
            return String.format("%02d:%02d:%02d", hour, min, sec);
        else
            return String.format("%02d:%02d", min, sec);
    }

    public void stopTimer() {
        handler.removeMessages(0);
        seconds = -1;
        handler.sendEmptyMessage(0);
    }

    public void startFrom(int value) {
        // Removing pending ticks first keeps a single one-second chain; two chains would each
        // advance seconds.
        handler.removeMessages(0);
        seconds = value;
        handler.sendEmptyMessage(0);
    }

    public void bindCamera(final CameraDevice camera) {
        if (null == camera) {
            stopTimer();
        } else {
            this.camera = camera;
            // Read on every bind so the cyclic length follows the camera's current setting; null
            // disables the cyclic check.
            cyclicSetting = camera.connection.settings.get("video_cyclic");
            if (camera.isTimelapseRunning()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final CommandResult ret = camera.getSettings();
                        if (ret.success) {
                            // seconds - 1 is the value on screen, and a one-second drift is
                            // tolerated; showing 300 while recordTime is 2 restarts the count at
                            // 2.
                            if (Math.abs(seconds - 1 - ret.recordTime) > 1)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the restart once the view has left the window,
                                        // since detaching already stopped the timer.
                                        if (getWindowToken() != null)
                                            startFrom(ret.recordTime);
                                    }
                                });
                        } else {
                            stopTimer();
                        }
                    }
                }).start();
            } else {
                stopTimer();
            }
        }
    }

    public void markSkip() {
        // seconds has already advanced past the shown value, so this records the second on screen;
        // while stopped it yields -2 and opens no window.
        skipUntil = seconds - 1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
    }
}
