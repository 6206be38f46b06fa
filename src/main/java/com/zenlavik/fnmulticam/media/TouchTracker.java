/*
 * Follows one touch gesture from its down event and reports whether it has moved beyond the system
 * touch slop and which side of the start point it is on. It also hands out fresh view ids.
 * trackTouch must see every event of the gesture, starting with ACTION_DOWN, which resets all
 * flags. The query methods then read the state left by the latest move.
 */
package com.zenlavik.fnmulticam.media;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

public class TouchTracker {
    private int touchSlop;
    /**
     * Shared counter for the pre-API 17 id path, starting at 1.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);
    private float downX;
    private float downY;
    private boolean movedHorizontally;
    private boolean movedVertically;
    private boolean movedLeft;
    private boolean movedRight;
    private boolean movedUp;
    private boolean movedDown;

    public TouchTracker(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * On API 17 and later this delegates to View.generateViewId. Earlier versions run a
     * compare-and-set loop, so concurrent callers cannot take the same value before wrap-around.
     * Ids stay in 1..0x00FFFFFF, wrapping from 0x00FFFFFF back to 1.
     */
    public static int generateId() {
        if (Build.VERSION.SDK_INT < 17) {
            while (true) {
                final int result = idGenerator.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF)
                    newValue = 1; // Roll over to 1, not 0.
                if (idGenerator.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
        return View.generateViewId();
    }

    public void trackTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen positions, so the start point stays valid even if the
                // view itself moves during the drag.
                downX = event.getRawX();
                downY = event.getRawY();
                movedHorizontally = false;
                movedVertically = false;
                movedLeft = false;
                movedRight = false;
                movedUp = false;
                movedDown = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // The axis flags latch: once the distance from the start exceeds the slop they
                // stay true until the next ACTION_DOWN, even if the finger comes back.
                if (!movedHorizontally) {
                    movedHorizontally = Math.abs(event.getRawX() - downX) > touchSlop;
                }
                if (!movedVertically) {
                    movedVertically = Math.abs(event.getRawY() - downY) > touchSlop;
                }

                // Direction flags have no slop threshold and follow the latest side of the start
                // point. With downX 100, a move to 90 sets left, a later move to 110 sets right
                // and clears left, and a move back to exactly 100 changes neither.
                if (!movedLeft) {
                    movedLeft = rawX < downX;
                    if (movedLeft) {
                        movedRight = false;
                    }
                }
                if (!movedRight) {
                    movedRight = rawX > downX;
                    if (movedRight) {
                        movedLeft = false;
                    }
                }
                if (!movedUp) {
                    movedUp = rawY < downY;
                    if (movedUp) {
                        movedDown = false;
                    }
                }
                if (!movedDown) {
                    movedDown = rawY > downY;
                    if (movedDown) {
                        movedUp = false;
                    }
                }

                break;
            // Up leaves the state untouched, so the flags can still be read after the gesture
            // ends.
            case MotionEvent.ACTION_UP:
                break;
        }
    }

    public int getTouchSlop() {
        return touchSlop;
    }

    public boolean isMoved() {
        return movedHorizontally || movedVertically;
    }

    public boolean isHorizontalMoved() {
        return movedHorizontally;
    }

    public boolean isLeft() {
        return movedLeft;
    }

    public boolean isRight() {
        return movedRight;
    }
}
