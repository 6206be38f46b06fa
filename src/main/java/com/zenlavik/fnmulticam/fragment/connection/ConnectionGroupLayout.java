/*
 * Shows up to four camera preview tiles in a grid and lets the user drag one tile onto another to
 * swap their slots, or tap a tile to report its camera. Each child carries a position tag (its
 * slot, 0 to count−1) and a camera tag. relayoutChildren turns the child count and the position
 * tags into margins and sizes, so slot order lives in the tags rather than in child order.
 * addCamera, removeCamera and the overridden addView and removeView keep the tags contiguous and
 * re-lay the grid, while the shared touch listener swaps tags during a drag. A placeholder tile
 * fills the layout when no camera is present and AppConfig.showDefaultCamera is set.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.TouchTracker;

import java.util.ArrayList;
import java.util.Arrays;

public class ConnectionGroupLayout extends RelativeLayout {
    /**
     * Its camera tag is a String rather than a CameraDevice, so tap handling and getCameraList
     * skip it.
     */
    private View placeholderView;
    /**
     * Together with dragOffsetX, the distance between the raw touch point and the tile's
     * translation at ACTION_DOWN, so the tile keeps the spot the finger grabbed instead of jumping
     * to the finger.
     */
    private float dragOffsetY;
    /**
     * Measured size seen on the last onMeasure, so a deferred relayout is posted only when the
     * size changes.
     */
    private int lastWidth, lastHeight;
    private float dragOffsetX;
    /**
     * Slot of the tile being dragged, or -1 when no drag is under way; relayoutChildren leaves the
     * tile in this slot where the finger put it.
     */
    private int draggedPosition = -1;
    private TouchTracker touchTracker;
    private CameraClickListener cameraClickListener;

    public ConnectionGroupLayout(Context context) {
        super(context);
        setupViews();
    }

    public ConnectionGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public ConnectionGroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    private void setupViews() {
        // Keeps a second finger from being routed to another tile as its own gesture, so only one
        // drag runs at a time.
        setMotionEventSplittingEnabled(false);
        // Inflated with no parent, so addView gives it default layout params, which
        // relayoutChildren then overwrites.
        placeholderView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_connectiongroupitem, null);
        TextView txtName = (TextView) placeholderView.findViewById(R.id.txt_name);
        txtName.setText(R.string.fn_title_no_live_view);
        txtName.setTextColor(Color.WHITE);
        txtName.setBackgroundResource(R.color.connection_default_preview_bg);
        txtName.setSelected(true);
        placeholderView.setTag(R.id.camera, "default_camera");
        if (AppConfig.showDefaultCamera)
            addView(placeholderView);
    }

    /**
     * Set on every tile in addView; returning true for every event keeps the whole gesture on the
     * touched tile.
     */
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float evX = event.getRawX();
            float evY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh tracker per gesture decides whether the gesture counts as a drag or
                    // a tap.
                    touchTracker = new TouchTracker(v.getContext());
                    touchTracker.trackTouch(event);
                    dragOffsetX = evX - v.getTranslationX();
                    dragOffsetY = evY - v.getTranslationY();
                    // Looks up the touched tile's slot by tag; child indices can't be used because
                    // bringToFront below reorders the children.
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (v == child)
                            draggedPosition = (Integer) child.getTag(R.id.position);
                    }
                    v.bringToFront();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchTracker.trackTouch(event);
                    if (touchTracker.isMoved()) {
                        v.setTranslationX(evX - dragOffsetX);
                        v.setTranslationY(evY - dragOffsetY);

                        // Swap positions with the child under the touch point
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            if (child == v)
                                continue;
                            // event.getX and getY are relative to the dragged tile, so adding its
                            // position gives the touch point in this layout's coordinates for the
                            // hit test.
                            float x = v.getX() + event.getX();
                            float y = v.getY() + event.getY();
                            if (x > child.getX() && x < child.getX() + child.getWidth() && y > child.getY() && y < child.getY() + child.getHeight()) {
                                int position = (Integer) child.getTag(R.id.position);
                                // The dragged tile takes the hovered slot and the hovered tile
                                // takes the old one; dragging slot 0 onto slot 3 tags the hovered
                                // tile 0 and sets draggedPosition to 3, so relayoutChildren moves
                                // the hovered tile to the top-left while the dragged tile stays
                                // under the finger.
                                v.setTag(R.id.position, position);
                                child.setTag(R.id.position, draggedPosition);
                                draggedPosition = position;

                                relayoutChildren();
                                // At most one swap per move event.
                                break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.setTranslationX(0);
                    v.setTranslationY(0);
                    // Cleared before the relayout so the dropped tile is also placed into its
                    // current slot.
                    draggedPosition = -1;
                    if (touchTracker.isMoved())
                        relayoutChildren();
                    else {
                        // No movement counts as a tap; only a CameraDevice tag reaches the
                        // listener.
                        Object tag = v.getTag(R.id.camera);
                        if (tag != null && cameraClickListener != null)
                            if (tag instanceof CameraDevice)
                                cameraClickListener.onCameraClick((CameraDevice) tag);
                    }
                    break;
            }
            return true;
        }
    };

    // Arranges up to four children by their position tag, skipping the one being dragged
    private void relayoutChildren() {
        // Every child needs a position tag, because unboxing a missing one throws. Before the
        // first layout getWidth and getHeight are 0, so onMeasure repeats this once the size is
        // known.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int position = (Integer) child.getTag(R.id.position);
            if (position == draggedPosition)
                continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (count == 1) {
                params.topMargin = 0;
                params.leftMargin = 0;
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
            } else if (count == 2) {
                if (position == 0) {
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    // Halves use integer division, so with a width of 1081 each half is 540 and
                    // one pixel column stays uncovered.
                    params.width = getWidth() / 2;
                    params.height = LayoutParams.MATCH_PARENT;
                } else if (position == 1) {
                    params.topMargin = 0;
                    params.leftMargin = getWidth() / 2;
                    params.width = getWidth() / 2;
                    params.height = LayoutParams.MATCH_PARENT;
                }
            } else if (count == 3) {
                // Slot 0 spans the top half and slots 1 and 2 split the bottom half; at 1080x1920
                // that is 1080x960 at (0,0), 540x960 at (0,960) and 540x960 at (540,960).
                if (position == 0) {
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = getHeight() / 2;
                } else if (position == 1) {
                    params.topMargin = getHeight() / 2;
                    params.leftMargin = 0;
                    params.width = getWidth() / 2;
                    params.height = getHeight() / 2;
                } else if (position == 2) {
                    params.topMargin = getHeight() / 2;
                    params.leftMargin = getWidth() / 2;
                    params.width = getWidth() / 2;
                    params.height = getHeight() / 2;
                }
            } else if (count == 4) {
                // Four tiles form a 2x2 grid in reading order.
                if (position == 0) {
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.width = getWidth() / 2;
                    params.height = getHeight() / 2;
                } else if (position == 1) {
                    params.topMargin = 0;
                    params.leftMargin = getWidth() / 2;
                    params.width = getWidth() / 2;
                    params.height = getHeight() / 2;
                } else if (position == 2) {
                    params.topMargin = getHeight() / 2;
                    params.leftMargin = 0;
                    params.width = getWidth() / 2;
                    params.height = getHeight() / 2;
                } else if (position == 3) {
                    params.topMargin = getHeight() / 2;
                    params.leftMargin = getWidth() / 2;
                    params.width = getWidth() / 2;
                    params.height = getHeight() / 2;
                }
            }
            // Reassigning the params requests a new layout with the new margins.
            child.setLayoutParams(params);
        }
    }

    /**
     * Removes the first tile whose camera tag equals the given camera, then brings back the
     * placeholder if the layout is left empty and the flag is set.
     */
    public void removeCamera(CameraDevice camera) {
        if (camera == null)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Tiles made by setupViews and addCamera all carry a camera tag, either the
            // placeholder String or a CameraDevice.
            if (child.getTag(R.id.camera).equals(camera)) {
                removeView(child);
                break;
            }
        }
        if (AppConfig.showDefaultCamera) {
            if (getChildCount() == 0)
                addView(placeholderView);
        }
    }

    /**
     * bg is a background resource for the name label. The context must be an Activity or the cast
     * fails; if four tiles already exist, the overridden addView drops the new one.
     */
    public void addCamera(CameraDevice camera, int bg) {
        if (camera == null)
            return;
        if (AppConfig.showDefaultCamera) {
            // When the placeholder is not a child, the overridden removeView leaves the positions
            // unchanged.
            removeView(placeholderView);
        }
        Activity activty = (Activity) getContext();
        ScreenScaler screeenScaler = new ScreenScaler(activty, 1080, 1920, 0);
        View child = LayoutInflater.from(activty).inflate(R.layout.adapter_connectiongroupitem, null);
        screeenScaler.scaleView(child);
        TextView txtName = (TextView) child.findViewById(R.id.txt_name);
        txtName.setText(camera.name);
        txtName.setBackgroundResource(bg);
        txtName.setSelected(true);
        child.setTag(R.id.camera, camera);
        addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 3)
            return;
        child.setOnTouchListener(touchListener);
        child.setTag(R.id.position, getChildCount());
        super.addView(child, index, params);
        relayoutChildren();
    }

    /**
     * Counts the placeholder too when it is shown.
     */
    public int getCameraCount() {
        return getChildCount();
    }

    public ArrayList<CameraDevice> getCameraList() {
        // Each camera is stored at its position tag, so the list is in on-screen slot order; when
        // the placeholder is the only child, the list holds a single null.
        CameraDevice cameras[] = new CameraDevice[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag(R.id.camera) instanceof CameraDevice)
                cameras[(Integer) child.getTag(R.id.position)] = (CameraDevice) child.getTag(R.id.camera);
        }
        return new ArrayList<CameraDevice>(Arrays.asList(cameras));
    }

    public interface CameraClickListener {
        void onCameraClick(CameraDevice camera);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
            post(new Runnable() {

                @Override
                public void run() {
                    int newWidth = getMeasuredWidth();
                    int newHeight = getMeasuredHeight();
                    // Relays out if at least one measured dimension still equals the size recorded
                    // above.
                    if (lastWidth == newWidth || lastHeight == newHeight)
                        relayoutChildren();
                }
            });
        }
    }

    @Override
    public void removeView(View view) {
        // A view that is not a child (the placeholder once a camera replaced it), or has no
        // position tag, leaves the other positions unchanged.
        int removedPosition = -1;
        // The slot is read before removal because super.removeView detaches the view.
        if (view != null && view.getParent() == this && view.getTag(R.id.position) != null)
            removedPosition = (Integer) view.getTag(R.id.position);
        super.removeView(view);
        // Close the gap left by the removed child
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = (Integer) child.getTag(R.id.position);
            // Shifts later slots down by one so the tags stay 0..count-1; removing slot 1 of four
            // turns tags 2 and 3 into 1 and 2.
            if (removedPosition != -1 && position > removedPosition)
                child.setTag(R.id.position, position - 1);
        }
        relayoutChildren();
    }

    /**
     * The listener is called on a tap of any tile whose camera tag is a CameraDevice; with null,
     * taps are ignored.
     */
    public void setOnCameraClickListener(CameraClickListener listener) {
        this.cameraClickListener = listener;
    }
}
