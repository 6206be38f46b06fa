/*
 * Draws a horizontal colour gradient through nine fixed stops and reports the colour under the
 * finger. onMeasure sizes the bar and onDraw paints the gradient across it. onTouchEvent stores
 * the clamped touch x and passes to the listener the colour that getCurrentColor interpolates
 * between the two neighbouring stops. setOnColorChangeListener must be called before touches
 * arrive, because onTouchEvent calls the listener without a check.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmulticam.R;

public class ColorBar extends View {

	/**
	 * Nine stops give eight equal segments; with null positions the LinearGradient spaces them
	 * evenly, matching the segment math in getCurrentColor.
	 */
	private static final int gradientColors[];

	private static int activeSwatch;

	private int defaultColor;
	private int barHeight;
	private int barWidth;
	private int originX;
	private int originY;
	private int touchX = 0;
	private OnColorChangeListener listener;


	static {
		gradientColors = new int[]{
				0xFFFF0000,
				0xFFFFFF00,
				0xFF00FF00,
				0xFF00FFFF,
				0xFF0000FF,
				0xFFFF00FF,
				0xFFFF0000,
				0xFFFFFFFF,
				0xFF000000};
	}


	public ColorBar(Context context) {
		super(context);
		defaultColor = gradientColors[0];
		activeSwatch = 0;
		invalidate();
	}

	public ColorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultColor = gradientColors[0];
		activeSwatch = 0;
		invalidate();
	}

	public ColorBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		defaultColor = gradientColors[0];
		activeSwatch = 0;
		invalidate();
	}

	private int interpolate(int start, int end, int steps, int position) {
		// Integer linear blend; position runs from 0 to steps - 1, so the end value itself is only
		// reached at the start of the next segment.
		return start + ((end - start) * position / steps);
	}

	private void drawGradient(Canvas canvas) {
		Paint gradientPaint = new Paint();
		gradientPaint.setShader(new LinearGradient(originX, originY + barHeight, originX + barWidth, originY + barHeight,
				gradientColors, null, Shader.TileMode.CLAMP));
		canvas.drawRect(new Rect(originX, originY, originX + barWidth, originY + barHeight), gradientPaint);
	}

	public int getCurrentColor() {
		int color;
		try {
			// With barWidth 800 each segment is 100 px; touchX 250 gives index 2 and offset 50,
			// halfway from 0xFF00FF00 to 0xFF00FFFF, so blue = 255 * 50 / 100 = 127. A bar
			// narrower than 8 px makes this 0, the division below throws, and the catch falls back
			// to defaultColor.
			int colorWidth = (barWidth / (gradientColors.length - 1));
			int offX = touchX;
			int colorIndex = offX / colorWidth;
			int position = offX % colorWidth;
			// Reached when touchX sits at the right end, for example 800 / 100 = 8, and returns
			// the last stop.
			if (colorIndex >= gradientColors.length - 1) {
				color = gradientColors[gradientColors.length - 1];
			} else {
				// Interpolate between the two gradient stops around the touch position
				int color1 = gradientColors[colorIndex];
				int color2 = gradientColors[colorIndex + 1];
				int a = interpolate(Color.alpha(color1), Color.alpha(color2), colorWidth, position);
				int r = interpolate(Color.red(color1), Color.red(color2), colorWidth, position);
				int g = interpolate(Color.green(color1), Color.green(color2), colorWidth, position);
				int b = interpolate(Color.blue(color1), Color.blue(color2), colorWidth, position);
				color = Color.argb(a, r, g, b);
			}
		} catch (Exception e) {
			color = defaultColor;
		}
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawGradient(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = 0;
		int h = 0;
		// Width is only the padding sum resolved against the parent's spec, so an exact width spec
		// decides it; height adds the editing_color_bar_height dimension to the padding.
		w = resolveSizeAndState(getPaddingLeft() + getPaddingRight(), widthMeasureSpec, 1);
		h = resolveSizeAndState(getPaddingBottom() + getPaddingTop() +
				getContext().getResources().getDimensionPixelOffset(R.dimen.editing_color_bar_height), heightMeasureSpec, 1);

		setMeasuredDimension(w, h);
		// The bar fills the whole measured box, padding included; originX stays 0.
		barWidth = w;
		barHeight = h;
		originY = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = (int) event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Clamping keeps touchX in 0..barWidth, so getCurrentColor never sees a negative
			// offset.
			if (touchX <= 0)
				touchX = 0;
			else if (touchX >= barWidth)
				touchX = barWidth;

			listener.onColorChanged(getCurrentColor());
			break;
		}
		// Returning true for every action keeps the following MOVE and UP events coming to this
		// view.
		return true;
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangeListener {
		void onColorChanged(int color);
	}

}
