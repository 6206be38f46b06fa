/*
 * Wraps a TextView in a FrameLayout that, like the image item, draws a selection outline through
 * four caller-set corners, with icons on two of them, and concatenates a caller-supplied matrix
 * after drawing the frame. addTextView must run before the setters or size getters, because they
 * all dereference the stored TextView. Each setter changes the text, colour or typeface, measures
 * the text box, and then resizes the TextView to exactly that box.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

/**
 * Create a text, which can be rotate and scale
 *
 */
public class TextItemView extends FrameLayout {
	private int iconHalfSize;
	private Paint borderPaint;
	private Bitmap deleteIcon = null, turnIcon = null;

	public PointF topLeft = new PointF(), topRight = new PointF(), bottomLeft = new PointF(), bottomRight = new PointF();
	private Matrix matrix = new Matrix();
    private boolean selected = false;

	private TextView textView;

	private int textWidth;
	private int textHeight;

	public TextItemView(Context context) {
		super(context);
		init();
		// Needed so that FrameLayout calls onDraw for the frame.
		setWillNotDraw(false);
	}

	// Sum of the rounded-up widths of each character
	private int measureLineWidth(Paint paint, String s) {
		int w = 0;
		if (s != null && s.length() > 0) {
			int l = s.length();

			float[] widths = new float[l];
			paint.getTextWidths(s, widths);
			for (int index = 0; index < l; index++) {
				// Rounding each glyph up means widths 10.2 and 7.5 add to 11 + 8 = 19, never less
				// than the summed glyph widths.
				w += (int) Math.ceil(widths[index]);
			}
		}
		return w;
	}

	private void init() {
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(getResources().getColor(R.color.text_image_border));
		borderPaint.setStrokeWidth(5);

		if (deleteIcon == null)
			deleteIcon = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(), R.drawable.editing_sticker_delete), 96, 96,
					true);
		if (turnIcon == null)
			turnIcon = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(), R.drawable.editing_sticker_turn), 96, 96,
					true);
		// 48 px, half of the 96 px icons, used to centre them on the corners.
		iconHalfSize = deleteIcon.getHeight() / 2;
	}

	private void measureTextBox() {
		textWidth = getTextViewWidth();
		textHeight = getTextViewHeight();
	}

	/**
	 * Add TextView to self(FrameLayout)
	 *
	 * @param tv
	 *            TextView
	 */
	public void addTextView(TextView tv, int width, int height) {
		textView = tv;
		textView.setLayoutParams(new LayoutParams(width, height));
		addView(textView);
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	public int getTextViewHeight() {
		// Falls back to the view's current height when the TextView has no Layout yet.
		int height = textView.getHeight();

		Layout layout = textView.getLayout();
		if (layout != null) {
			// Bottom of the last line: with three 40 px lines getLineTop(3) is 120, and the top
			// and bottom compound padding are added to that.
			height = layout.getLineTop(textView.getLineCount());
			height += textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
		}
		return height;
	}

	public int getTextViewWidth() {
		int maxLineWidth = 0;
		// Blank lines split into empty strings, so they add no width. Empty
		// text yields one empty line and a width of 0.
		String[] s = textView.getText().toString().split("\n", -1);
		Rect bound = new Rect();
		Paint paint = textView.getPaint();
		paint.getTextBounds(s[0], 0, s[0].length(), bound);
		int current_width = measureLineWidth(paint, s[0]);
		// Keeps the widest line; unlike the height, no padding is added.
		for (int i = 1; i < s.length; i++) {
			int measureWidth = measureLineWidth(paint, s[i]);
			if (measureWidth >= current_width)
				current_width = measureWidth;
		}
		maxLineWidth = current_width;

		return maxLineWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw button frame and button
		if (selected) {
			canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, borderPaint);
			canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, borderPaint);
			canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, borderPaint);
			canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, borderPaint);

			canvas.drawBitmap(deleteIcon, topLeft.x - iconHalfSize, topLeft.y - iconHalfSize, borderPaint);
			canvas.drawBitmap(turnIcon, bottomRight.x - iconHalfSize, bottomRight.y - iconHalfSize, borderPaint);
		}

		// Done last, so the outline above stays in plain view coordinates.
		canvas.concat(matrix);
	}

	/**
	 * Set the matrix that is concatenated when drawing
	 */
	public void setMatrix(Matrix m) {
		// The caller's Matrix is kept as is, and the redraw is posted through a Handler on the
		// calling thread's Looper.
		matrix = m;
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				postInvalidate();
			}
		});
	}

	/**
	 * set item is selected or not
	 */
	public void setSelect(boolean flag) {
		selected = flag;
		invalidate();
	}

	public void setText(String text) {
		// The text is set first so the width pass reads the new string.
		textView.setText(text);
		measureTextBox();
		// Replaces the layout params sized in addTextView with the measured box.
		LayoutParams params = new LayoutParams(textWidth, textHeight);
		textView.setLayoutParams(params);
		invalidate();
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
		measureTextBox();
		LayoutParams params = new LayoutParams(textWidth, textHeight);
		textView.setLayoutParams(params);
		invalidate();
	}

	public void setTextTypeface(Typeface t) {
		// A typeface change alters glyph widths, so the box is measured again.
		textView.setTypeface(t);
		measureTextBox();
		LayoutParams params = new LayoutParams(textWidth, textHeight);
		textView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * set visibility
	 */
	public void setVisible(boolean visibility) {
		this.setVisibility(visibility ? VISIBLE : GONE);
	}
}
