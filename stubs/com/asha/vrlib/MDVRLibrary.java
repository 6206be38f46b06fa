package com.asha.vrlib;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Stand-in for the MD360 VR library's MDVRLibrary (GL 360 rendering is not rebuilt here): the mode
 * switches change nothing; it hands a tap from the view it serves to the gesture listener.
 */
public class MDVRLibrary {
    public static final int INTERACTIVE_MODE_TOUCH = 2;
    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int DISPLAY_MODE_GLASS = 102;

    public interface IGestureListener {
        void onClick(MotionEvent e);
    }

    private IGestureListener gestureListener;
    private float downX, downY;

    public void setGestureListener(IGestureListener listener) {
        gestureListener = listener;
    }

    public void switchInteractiveMode(Activity activity, int mode) {
    }

    public void switchDisplayMode(Activity activity, int mode) {
    }

    public void switchProjectionMode(Activity activity, int mode) {
    }

    /** A touch that ends where it began (within 10 px) is a tap for the gesture listener. */
    public boolean handleTouchEvent(MotionEvent event) {
        // Only taps are picked out here, and drags and pinches are taken without effect; in touch
        // mode the real library turns and zooms the view with them.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && gestureListener != null
                && Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
            gestureListener.onClick(event);
        }
        return true;
    }
}
