/*
 * Renames three FNNumberPicker setters so the text panel can size, colour and select the typeface
 * wheel; setSelectedValue passes its index to setValue unchanged.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zenlavik.fnmulticam.widget.FNNumberPicker;

/**
 * The text panel's wheel of typeface names; the chosen value indexes EditingFragment's typefaces.
 */
public class FNTypefacePicker extends FNNumberPicker {

    public FNTypefacePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemTextSize(int size) {
        setWheelTextSize(size);
    }

    public void setItemTextColor(int color) {
        setTextColor(color);
    }

    public void setSelectedValue(int value) {
        setValue(value);
    }
}
