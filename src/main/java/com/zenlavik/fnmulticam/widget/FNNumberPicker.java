/*
 * A NumberPicker subclass that finds its inner EditText and restyles the wheel by reaching the
 * superclass's private paint and divider fields through reflection. Each setter returns true on
 * success and false when any step throws, for example when the field is not present.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class FNNumberPicker extends NumberPicker {

	private EditText editText;

	public FNNumberPicker(Context context) {
		super(context);
		findEditText();
	}

	public FNNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		findEditText();
	}

	public FNNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		findEditText();
	}

	/**
	 * If more than one child is an EditText, the last one found is kept.
	 */
	private void findEditText() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child instanceof EditText) {
				editText = (EditText) child;
			}
		}
	}

	// the wheel paint is private in NumberPicker, so it is reached by reflection
	public boolean setWheelTextSize(float textsize) {
		try {
			Field field = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
			field.setAccessible(true);
			Paint paint = (Paint) field.get(this);
			paint.setTextSize(textsize);
			// The size is in pixels and is applied to both the wheel paint and the edit field, so
			// the selected value matches the rows around it.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	public boolean setDividerDrawable(int id) {
		try {
			Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
			field.setAccessible(true);
			// id is a drawable resource, loaded through ContextCompat.
			field.set(this, ContextCompat.getDrawable(getContext(), id));
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean setWheelTextColor(int color) {
		try {
			Field field = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
			field.setAccessible(true);
			Paint paint = (Paint) field.get(this);
			paint.setColor(color);
			// Colors both the wheel paint and the edit field, so the selected value matches the
			// wheel rows.
			editText.setTextColor(color);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
