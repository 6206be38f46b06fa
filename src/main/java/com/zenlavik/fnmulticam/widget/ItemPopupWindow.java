package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.zenlavik.fnmulticam.R;

/**
 * This class implements a float window for selecting the menu items.
 */
public class ItemPopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Tracks the window on screen, so that showing a new one dismisses the previous one.
     */
    private static ItemPopupWindow current;

    private WindowManager windowManager;
    private int anchorX;
    private int anchorY;
    private View anchorView;
    private LinearLayout itemContainer;
    private OnItemSelectedListener listener;
    private boolean layoutDone;

    /**
     * Defines a listener for detecting the selcting event of the existed item.
     */
    public interface  OnItemSelectedListener {
        /**
         * Invoked when the item is selected or pressed.
         * @param window The reference of the item window.
         * @param itemView The view of selected item.
         * @param index The index of selected item.
         */
        void onItemSelected(ItemPopupWindow window, View itemView, int index);
    }

    /**
     * Constructure of the {@link ItemPopupWindow}.
     * @param context The context of caller component.
     * @param itemAlignLeft Set the gravity of the item in the window should be align left.
     */
    @SuppressWarnings("deprecation")
    public ItemPopupWindow(Context context, boolean itemAlignLeft) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimation);

        // Get the window manager of app.
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        LinearLayout baseBox = new LinearLayout(context) {

            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                // Resizes the shown window when the orientation changes, so it still covers the
                // area from the anchor to the screen edge.
                ItemPopupWindow.this.updateSize(newConfig.orientation, true);
            }

        };
        // Clicked on the base will dismiss the window.
        baseBox.setOnClickListener(this);
        baseBox.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);

        // Animated the item after the layout updated.
        this.layoutDone = false;
        this.itemContainer = new LinearLayout(context) {

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                // The layoutDone flag limits the drop-in animation to the first changed layout.
                // The container lays out more than once, and each later layout would restart the
                // animation.
                if (changed) {
                    // Walkaround for that this view will relayout it self for more then one time.
                    if (!ItemPopupWindow.this.layoutDone) {
                        ItemPopupWindow.this.layoutDone = true;
                        int numItem = ItemPopupWindow.this.itemContainer.getChildCount();
                        // Each item starts one item height per index higher. With 3 items in 300
                        // pixels, the offsets are -100, -200 and -300.
                        int offset = numItem > 0 ? (b - t) / numItem : 0;

                        // Play the animation of the item view.
                        for (int i = 0; i < numItem; ++i) {
                            View itemView = ItemPopupWindow.this.itemContainer.getChildAt(i);
                            TranslateAnimation anim = new TranslateAnimation(0, 0, offset * (-i - 1), 0);
                            anim.setDuration(200);
                            itemView.startAnimation(anim);
                        }
                    }

                }
            }

        };
        this.itemContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.itemContainer.setOrientation(LinearLayout.VERTICAL);

        if (!itemAlignLeft) {
            baseBox.setGravity(Gravity.END);
        }

        // Stack the item views up.
        baseBox.addView(this.itemContainer);

        // A non-null background drawable is set alongside focusable.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setContentView(baseBox);
    }

    @SuppressWarnings("deprecation")
    private void updateSize(int orientation, boolean forceUpdate) {
        if (this.anchorView != null) {
            // The size is computed only on this one API level; on other levels the window keeps
            // the MATCH_PARENT size set in the constructor.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                Point size = new Point();
                Display d = this.windowManager.getDefaultDisplay();

                d.getSize(size);

                int x = size.x;
                int y = size.y;

                // Fit the window to the screen size of the given orientation.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (x < y) {
                        x = size.x;
                        y = size.y;
                    } else {
                        x = size.y;
                        y = size.x;
                    }
                } else {
                    if (x > y) {
                        x = size.x;
                        y = size.y;
                    } else {
                        x = size.y;
                        y = size.x;
                    }
                }

                if (forceUpdate) {
                    // The window spans from the anchor point to the bottom-right screen edge.
                    update(this.anchorView, x - this.anchorX, y - this.anchorY);
                } else {
                    setWidth(x - this.anchorX);
                    setHeight(y - this.anchorY);
                }
            }
        }
    }

    /**
     * Append the item views of the adapter to the container, or remove all items if the adapter is null.
     * @param adapter The adapter of item view.
     */
    public void populateItems(ListAdapter adapter) {
        // A non-null adapter appends items and does not clear earlier ones; only null clears the
        // container.
        if (adapter != null) {
            // Insert the items into list view.
            int numItem = adapter.getCount();
            for (int i = 0; i < numItem; ++i) {
                View v = adapter.getView(i, null, null);
                if (v != null) {
                    // The position tag marks a view as an item. The base box has no tag, so
                    // clicking it only dismisses.
                    v.setTag(R.id.position, i);
                    v.setOnClickListener(this);

                    this.itemContainer.addView(v);
                }
            }
        } else {
            this.itemContainer.removeAllViews();
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The shared reference is cleared even when this window was not the one recorded.
        ItemPopupWindow.current = null;
    }

    @Override
    public void onClick(View view) {
        // The view is selected?
        Object position = view.getTag(R.id.position);
        if (position != null && this.listener != null) {
            this.listener.onItemSelected(this, view, (int)position);
        }

        // Close window.
        this.dismiss();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showAsDropDown(View anchor) {
        // Get the x/y offset of the anchor view.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        this.anchorX = location[0];
        // The window opens right below the anchor, in screen coordinates.
        this.anchorY = location[1] + anchor.getHeight();
        this.anchorView = anchor;

        this.updateSize(anchor.getResources().getConfiguration().orientation, false);

        // On API level N the window is shown through showAtLocation, which handles the dismiss of
        // the current window and sets it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            // Dismiss on other window.
            if (ItemPopupWindow.current != null && ItemPopupWindow.current.isShowing()) {
                ItemPopupWindow.current.dismiss();
            }

            super.showAsDropDown(anchor);
            ItemPopupWindow.current = this;
        } else {
            // Android 7.0: show the window at the computed location.
            showAtLocation(anchor, Gravity.NO_GRAVITY, this.anchorX, this.anchorY);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // Get the x/y offset of the anchor view.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        this.anchorX = location[0] + xoff;
        this.anchorY = location[1] + anchor.getHeight() + yoff;
        this.anchorView = anchor;

        this.updateSize(anchor.getResources().getConfiguration().orientation, false);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            // Dismiss on other window.
            if (ItemPopupWindow.current != null && ItemPopupWindow.current.isShowing()) {
                ItemPopupWindow.current.dismiss();
            }

            super.showAsDropDown(anchor, xoff, yoff);
            ItemPopupWindow.current = this;
        } else {
            // Android 7.0: show the window at the computed location.
            showAtLocation(anchor, Gravity.NO_GRAVITY, this.anchorX, this.anchorY);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // Get the x/y offset of the anchor view.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        this.anchorX = location[0] + xoff;
        this.anchorY = location[1] + anchor.getHeight() + yoff;
        this.anchorView = anchor;

        this.updateSize(anchor.getResources().getConfiguration().orientation, false);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            // Dismiss on other window.
            if (ItemPopupWindow.current != null && ItemPopupWindow.current.isShowing()) {
                ItemPopupWindow.current.dismiss();
            }

            super.showAsDropDown(anchor, xoff, yoff, gravity);
            ItemPopupWindow.current = this;
        } else {
            // Android 7.0: show the window at the computed location.
            showAtLocation(anchor, gravity, this.anchorX, this.anchorY);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // This records the same anchor fields that the showAsDropDown overloads set.
        this.anchorX = x;
        this.anchorY = y;
        this.anchorView = parent;

        // Dismiss on other window.
        if (ItemPopupWindow.current != null && ItemPopupWindow.current.isShowing()) {
            ItemPopupWindow.current.dismiss();
        }

        super.showAtLocation(parent, gravity, x, y);

        ItemPopupWindow.current = this;
    }

}
