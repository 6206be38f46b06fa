/*
 * Text overlay clip whose text, size, color and typeface are turned into a TextView and a rendered
 * bitmap by createView. createView must run before getBitmap, getWidth or getHeight, because all
 * three use the TextView or the bitmap that it creates. The setters only change the clip's fields,
 * while the TextView keeps the values it was given in createView. getBitmap therefore draws the
 * text as configured at that moment, and a new createView call is needed to pick up changes.
 * Position, rotation and scale are stored and printed by toString but are not applied by the shown
 * code.
 */
package com.alrivel.fnediting.clips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

//
// TextClip for FNEditingManager
//
public class TextClip extends Clip {

    // Text Data
    private Bitmap bitmap;

    /**
     * Position, rotation and scale start at 0, 0, 0 and 1 and are plain properties used only by
     * their accessors and toString.
     */
    private float positionX;
    private float positionY;
    private float rotate;
    private float scale;

    /**
     * The constructor's width and height are only stored and printed by toString; getWidth and
     * getHeight report the rendered bitmap's size instead.
     */
    private int width;
    private int height;

    private String text;
    private int textSize;
    private int textColor;
    private Typeface typeface;

    private TextView textView;

    /**
     * 設定文字相關屬性。
     *
     * @param Text      文字內容
     * @param Width     寬
     * @param Height    高
     * @param TextSize  字型大小
     * @param TextColor 字型顏色
     * @param Typeface  字型物件
     */
    public TextClip(String Text, int StartTime, int EndTime, int TextSize, int TextColor, Typeface Typeface, int Width, int Height) {

        this.startTime = StartTime;
        this.endTime = EndTime;

        this.positionX = 0.0f;
        this.positionY = 0.0f;
        this.rotate = 0.0f;
        this.scale = 1.0f;

        this.width = Width;
        this.height = Height;

        this.text = Text;
        this.textSize = TextSize;
        this.textColor = TextColor;
        this.typeface = Typeface;

    }

    public float getPositionX() {
        return this.positionX;
    }

    public void setPositionX(float PositionX) {
        this.positionX = PositionX;
    }

    public float getPositionY() {
        return this.positionY;
    }

    public void setPositionY(float PositionY) {
        this.positionY = PositionY;
    }

    public float getRotate() {
        return this.rotate;
    }

    public void setRotate(float Rotate) {
        this.rotate = Rotate;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float Scale) {
        this.scale = Scale;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String Text) {
        this.text = Text;
    }


    public int getTextSize() {
        return this.textSize;
    }

    public void setTextSize(int TextSize) {
        this.textSize = TextSize;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int TextColor) {
        this.textColor = TextColor;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public void setTypeface(Typeface Typeface) {
        this.typeface = Typeface;
    }

    /**
     * This reads the bitmap that renderBitmap made during createView, so it reflects the measured
     * text size rather than the constructor's Width.
     */
    public int getWidth() {
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }

    /**
     * This relies on the measure call made just before it in createView for getMeasuredWidth and
     * getMeasuredHeight. layout sets the view's bounds to that size so draw paints the whole text
     * onto the canvas at its origin.
     */
    private void renderBitmap() {

        this.bitmap = Bitmap.createBitmap(this.textView.getMeasuredWidth(), this.textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        this.textView.layout(0, 0, this.textView.getMeasuredWidth(), this.textView.getMeasuredHeight());
        this.textView.draw(canvas);
    }

    @Override
    public Bitmap getBitmap() {
        // 依目前文字內容輸出新的 bitmap
        this.textView.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Each call re-measures the view and allocates a fresh bitmap rather than returning the
        // cached field, so every caller gets its own copy sized to the current text.
        Bitmap output = Bitmap.createBitmap(this.textView.getMeasuredWidth(), this.textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        this.textView.layout(0, 0, this.textView.getMeasuredWidth(), this.textView.getMeasuredHeight());
        this.textView.draw(canvas);

        return output;
    }

    /**
     * 取得文字內容，needed to addView into the target view.
     *
     * @param context The context args.
     * @return view The view containing the text data.
     */
    public View createView(Context context) {
        this.textView = new TextView(context);
        this.textView.setText(this.text);
        // TextView.setTextSize with a single argument treats the value as scaled pixels (sp), so
        // the drawn size depends on the display density and the user's font scale.
        this.textView.setTextSize(this.textSize);
        this.textView.setTextColor(this.textColor);
        this.textView.setTypeface(this.typeface);
        // A fully transparent background leaves only the glyph pixels opaque in the ARGB_8888
        // bitmap, which lets the text be composited over other layers.
        this.textView.setBackgroundColor(0x00000000);
        // Measuring must come before renderBitmap, which sizes its bitmap from the measured
        // dimensions.
        this.textView.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.renderBitmap();

        return this.textView;
    }

    @Override
    public String toString() {

        String description = "";
        description += "StartTime : " + String.valueOf(startTime) + "\n";
        description += "EndTime : " + String.valueOf(endTime) + "\n";
        description += "PositionX : " + String.valueOf(positionX) + "\n";
        description += "PositionY : " + String.valueOf(positionY) + "\n";
        description += "Rotate : " + String.valueOf(rotate) + "\n";
        // These print the constructor's width and height fields, which can differ from getWidth
        // and getHeight after rendering.
        description += "Width : " + String.valueOf(width) + "\n";
        description += "Height : " + String.valueOf(height) + "\n";
        description += "Text : " + this.text + "\n";
        description += "TextSize : " + String.valueOf(this.textSize) + "\n";
        description += "TextColor : " + String.valueOf(this.textColor) + "\n";
        description += "Typeface : " + String.valueOf(this.typeface);

        return description;
    }

}
