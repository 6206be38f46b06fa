/*
 * Hosts an image child in a FrameLayout and, while selected, draws an outline through four
 * caller-set corner points, with a delete icon centred on the top-left corner and a turn icon on
 * the bottom-right. Callers update the public corner fields and pass a matrix to setMatrix. onDraw
 * draws the outline in plain view coordinates and only then concatenates that matrix, so drawing
 * that follows on the same canvas, such as the children, is transformed while the frame is not.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.R;

public class ImageItemView extends FrameLayout {

	private int iconHalfSize;
	private Paint borderPaint;
	private Bitmap deleteIcon = null, turnIcon = null;

	public PointF topLeft = new PointF(), topRight = new PointF(), bottomLeft = new PointF(), bottomRight = new PointF();
	private Matrix matrix = new Matrix();
	private boolean selected = false;

	public ImageItemView(Context context) {
		super(context);
		init();
		// FrameLayout skips onDraw by default; without this the frame and icons would never be
		// drawn.
		setWillNotDraw(false);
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
		// Both icons are scaled to 96 px, so this is 48; a corner at (100, 200) puts the icon's
		// top-left at (52, 152), which centres it on the corner.
		iconHalfSize = deleteIcon.getHeight() / 2;
	}

	/**
	 * Add Image view to self(FrameLayout)
	 *
	 * @param imageView
	 *            ImageView
	 */
	public void addImageView(ImageView imageView, int width, int height) {
		imageView.setLayoutParams((new ViewGroup.LayoutParams(width, height)));
		addView(imageView);
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw frame and button
		if (selected) {
			canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, borderPaint);
			canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, borderPaint);
			canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, borderPaint);
			canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, borderPaint);

			canvas.drawBitmap(deleteIcon, topLeft.x - iconHalfSize, topLeft.y - iconHalfSize, borderPaint);
			canvas.drawBitmap(turnIcon, bottomRight.x - iconHalfSize, bottomRight.y - iconHalfSize, borderPaint);
		}

		canvas.concat(matrix);
	}

	/**
	 * Set the matrix that is concatenated when drawing
	 */
	public void setMatrix(Matrix m) {
		// The caller's Matrix object itself is kept, so later changes the caller makes to it show
		// on the next draw.
		matrix = m;
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one; the redraw is queued rather than done at once.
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

	/**
	 * set visibility
	 */
	public void setVisible(boolean visibility) {
		// GONE rather than INVISIBLE, so a hidden item takes no layout space.
		this.setVisibility(visibility ? VISIBLE : GONE);
	}

}
