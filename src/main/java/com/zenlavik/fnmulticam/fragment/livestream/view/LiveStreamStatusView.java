/*
 * Shows a blinking "Live" icon and label while a camera is streaming and hides them otherwise.
 * updateStatus decides from the device, a global flag and the camera's rtmp_status setting whether
 * to call startBlink or stopBlink; both only set the live flag and post message 0 to a main-looper
 * handler, which makes every view change. While live, the handler reposts itself every 1000 ms to
 * toggle the children, so the loop runs until stopBlink or detaching removes the pending message.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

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

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;

public class LiveStreamStatusView extends LinearLayout {
    private ImageView statusIcon;
    private TextView statusText;

    /**
     * live decides whether the handler keeps blinking; blinkOn is true while the icon and text are
     * hidden in the current phase.
     */
    private boolean live = false;
    private boolean blinkOn = false;

    /**
     * Last non-null device passed to updateStatus; a null device stops the blink but leaves this
     * reference as it was.
     */
    private CameraDevice controller;

    public LiveStreamStatusView(Context context) {
        super(context);
        initViews(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ui_live_streaming, this, true);
        statusIcon = (ImageView) view.findViewById(R.id.img_live_streaming_status);
        statusText = (TextView) view.findViewById(R.id.txt_live_streaming);

        // Starts hidden; nothing shows until the handler processes a message.
        statusIcon.setVisibility(GONE);
        statusText.setVisibility(GONE);
    }

    public void startBlink() {
        // Clearing any pending tick first leaves one one-second chain; without it, repeated calls
        // would start several chains and the toggling would speed up.
        blinkHandler.removeMessages(0);
        // blinkOn is not reset, so a restarted blink continues from the phase it stopped in.
        live = true;
        blinkHandler.sendEmptyMessage(0);
    }

    public void updateStatus(CameraDevice device, boolean liveStream2On) {
        if (device == null) {
            stopBlink();
        } else {
            controller = device;
            // With the global flag on, the caller's liveStream2On alone decides.
            if (AppConfig.useLiveStream2 == true) {
                if (liveStream2On)
                    startBlink();
                else
                    stopBlink();
            } else {
                // Otherwise rtmp_status must exist, its state part must not be "disconnect", and
                // liveStream2On must also be true; e.g. "a|disconnect" yields state "disconnect"
                // and stops the blink.
                if (controller.connection.settings.get("rtmp_status") != null) {
                    // The status value has the form "type|state"
                    String status = controller.connection.settings.get("rtmp_status").status;
                    // split takes a regular expression, so the bar is escaped to split on the
                    // literal character.
                    String[] array = status.split("\\|");
                    String type = array[0];

                    if (!array[1].equals("disconnect") && liveStream2On)
                        startBlink();
                    else
                        stopBlink();
                } else stopBlink();
            }
        }
    }

    public void stopBlink() {
        // Removes the pending one-second tick, then posts one message that sees live false and
        // hides everything.
        blinkHandler.removeMessages(0);
        live = false;
        blinkHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the self-reposting loop so the handler no longer touches this view after it leaves
        // the window.
        stopBlink();
    }

    // Toggles the live indicator once a second while live, hides it otherwise
    private Handler blinkHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick flips blinkOn and switches the children between VISIBLE and
                    // INVISIBLE; INVISIBLE keeps their space, so the layout does not shift. The
                    // first tick after a fresh start, with blinkOn false, hides them.
                    if (live) {
                        if (blinkOn) {
                            blinkOn = false;
                            statusIcon.setVisibility(VISIBLE);
                            statusText.setVisibility(VISIBLE);
                        } else {
                            blinkOn = true;
                            statusIcon.setVisibility(INVISIBLE);
                            statusText.setVisibility(INVISIBLE);
                        }
                        statusText.setText("Live");
                        // The container is made visible on every live tick because a stop leaves
                        // it INVISIBLE.
                        setVisibility(VISIBLE);
                        // This repost is what keeps the loop alive; removing message 0 elsewhere
                        // ends it.
                        sendEmptyMessageDelayed(0, 1000);
                    } else {
                        // Not live: children become GONE, the container INVISIBLE, and no tick is
                        // reposted, so the loop ends here.
                        statusIcon.setVisibility(GONE);
                        statusText.setVisibility(GONE);
                        setVisibility(INVISIBLE);
                    }
                    break;
            }
        }
    };
}
