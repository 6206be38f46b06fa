/*
 * An ImageView whose measured size comes only from its padding and the parent's constraints, with
 * a helper that fills it with a solid background colour.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorBarPreview extends ImageView {
    public ColorBarPreview(Context context) {
        super(context);
    }

    public ColorBarPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorBarPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    /**
     * super.onMeasure's result is overwritten. With wrap_content the view shrinks to its padding
     * alone, ignoring the image. With an exact spec it takes the spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int minw = getPaddingLeft() + getPaddingRight();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 1);

        int minh = getPaddingBottom() + getPaddingTop();
        int h = resolveSizeAndState(minh, heightMeasureSpec, 1);

        setMeasuredDimension(w, h);
    }

    /**
     * Redraws immediately after the background colour changes.
     */
    public void setImageBackgroundColor(int color){
        setBackgroundColor(color);
        invalidate();
    }
}
