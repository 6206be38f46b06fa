/*
 * Computes one factor at construction, then scaleView applies it recursively to a view and its
 * children. Nothing records which views were already scaled.
 */
package com.zenlavik.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view tree laid out for a design screen (1080 x 1920 px at xxhdpi, i.e. 360 x 640 dp) to
 * the real screen: fixed sizes, margins, paddings and text sizes are multiplied by the ratio of the
 * real screen's shorter side to the design's, both in dp, so rotating does not change it.
 */
public class ScreenScaler {
    private final float factor;

    /**
     * mode 0 (the only one used) scales by the shorter side.
     */
    public ScreenScaler(Activity activity, int designWidth, int designHeight, int mode) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // e.g. 1080 x 2340 px at density 2.75 gives 1080/2.75 = 392.7 dp; over the design's 1080/3
        // = 360 dp that is a factor of 1.091.
        factor = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density
                / (Math.min(designWidth, designHeight) / 3f);
    }

    /**
     * Scales the view and all its children once; calling it again on the same views scales them
     * again.
     */
    public void scaleView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only positive sizes are scaled, because MATCH_PARENT and WRAP_CONTENT are negative
            // constants that must keep their meaning.
            if (params.width > 0) params.width = scale(params.width);
            if (params.height > 0) params.height = scale(params.height);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(scale(margins.leftMargin), scale(margins.topMargin),
                        scale(margins.rightMargin), scale(margins.bottomMargin));
            }
            // Set again so the parent lays the view out with the new values.
            view.setLayoutParams(params);
        }
        view.setPadding(scale(view.getPaddingLeft()), scale(view.getPaddingTop()),
                scale(view.getPaddingRight()), scale(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize already returns px, so the result is set in px to avoid a second sp
            // conversion.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                scaleView(group.getChildAt(i));
        }
    }

    private int scale(int size) {
        // Rounds to whole px, e.g. 15 px at 1.091 becomes 16.
        return Math.round(size * factor);
    }
}
