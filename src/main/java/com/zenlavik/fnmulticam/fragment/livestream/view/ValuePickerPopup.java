/*
 * A bottom-anchored popup that wraps a single number-picker wheel, shows a caller-supplied list of
 * strings and passes each wheel change to one listener. A static reference tracks the popup that
 * is showing, so showing another one first dismisses the previous one. The wheel has nothing to
 * display until setValues is called. setValue and getValue only store and read a string in the
 * picker's tag and never move the wheel.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.FNNumberPicker;

public class ValuePickerPopup extends PopupWindow {
    public interface OnValueChangedListener {
        void onValueChanged(ValuePickerPopup popup, NumberPicker picker, int oldVal, int newVal);
    }

    // Only one picker popup is shown at a time.
    private static ValuePickerPopup currentPopup;

    private OnValueChangedListener valueChangedListener;

    private Context context;

    private FNNumberPicker picker;

    public ValuePickerPopup(Context context) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupAnimationFromBottomToTop);

        this.context = context;
        setBackgroundDrawable(new PaintDrawable(0));

        picker = new FNNumberPicker(this.context);
        picker.setMinValue(0);
        picker.setWheelTextSize(50);
        picker.setWheelTextColor(Color.BLACK);
        // Blocking descendant focus keeps the picker's inner edit field from taking focus, so the
        // wheel is driven only by scrolling and the soft keyboard does not open.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        picker.setDividerDrawable(android.R.color.transparent);
        picker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        picker.setOnValueChangedListener(pickerValueListener);

        setFocusable(true);

        setContentView(picker);
    }

    public String getValue() {
        // Returns whatever string setValue last stored, or null if none was stored; it does not
        // depend on the wheel's position.
        return picker != null ? (String) picker.getTag() : null;
    }

    public void setValueChangedListener(OnValueChangedListener listener) {
        valueChangedListener = listener;
    }

    public void setValue(String value) {
        if (picker != null) {
            picker.setTag(value);
        }
    }

    public void setValues(String[] values) {
        if (values != null) {
            // Displayed values are cleared before the maximum changes because NumberPicker checks
            // the attached array against the range. For example, going from 3 to 5 entries would
            // otherwise set max 4 while the old 3-entry array is still attached. A null array is
            // ignored, and an empty one gives a max of -1, which NumberPicker rejects.
            picker.setDisplayedValues(null);
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the static reference tells showAtLocation that no picker popup is showing.
        currentPopup = null;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // A different popup that is still showing is dismissed first; its dismiss sets
        // currentPopup to null, and it is set to this popup only after the show call.
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
        }
        super.showAtLocation(parent, gravity, x, y);
        currentPopup = this;
    }

    private NumberPicker.OnValueChangeListener pickerValueListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // With no listener set, wheel changes are simply dropped.
                    if (valueChangedListener != null) {
                        valueChangedListener.onValueChanged(ValuePickerPopup.this, numberPicker, oldVal, newVal);
                    }
                }
            };
}
