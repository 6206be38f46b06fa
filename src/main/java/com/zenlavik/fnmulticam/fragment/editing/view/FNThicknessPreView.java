/*
 * Previews a stroke thickness as a horizontal bar in the chosen colour, centred vertically and
 * inset 5 pixels from each side. setColor and setThickness write into thicknessPaint and redraw.
 * measurePaint is never drawn; its 60-pixel stroke width only sets a minimum height in onMeasure.
 * onMeasure caches the measured size for onDraw.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FNThicknessPreView extends View {
    private Paint measurePaint = new Paint();
    /**
     * Starts as a default Paint, black with stroke width 0, so the bar has zero height until
     * setThickness is called.
     */
    private Paint thicknessPaint = new Paint();

    private int viewWidth;
    private int viewHeight;

    public FNThicknessPreView(Context context) {
        super(context);
        initPaints();;
    }

    public FNThicknessPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FNThicknessPreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints(){
        measurePaint.setAntiAlias(true);
        measurePaint.setColor(Color.WHITE);
        measurePaint.setStrokeWidth(60);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar spans half the thickness above and below viewHeight/2, with integer division on
        // the height. For example, a height of 100 and thickness 20 draw from y 40 to 60.
        canvas.drawRect(5, viewHeight/2 - thicknessPaint.getStrokeWidth() / 2.0f, viewWidth-5, viewHeight/2 + thicknessPaint.getStrokeWidth() / 2.0f,thicknessPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int minw = getPaddingLeft() + getPaddingRight();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 1);

        int minh = getPaddingBottom() + getPaddingTop();
        // Reserves room for a 60-pixel bar beyond the padding when the parent leaves the height
        // open.
        minh += (int)measurePaint.getStrokeWidth();
        int h = resolveSizeAndState(minh, heightMeasureSpec, 1);

        setMeasuredDimension(w, h);

        // The resolved sizes are cached for onDraw, with the state flag bits from
        // resolveSizeAndState masked off.
        this.viewWidth = w & MEASURED_SIZE_MASK;
        this.viewHeight = h & MEASURED_SIZE_MASK;
    }

    public void setColor(int color){
        thicknessPaint.setColor(color);
        invalidate();
    }

    public void setThickness(int thickness){
        thicknessPaint.setStrokeWidth(thickness);
        invalidate();
    }
}
