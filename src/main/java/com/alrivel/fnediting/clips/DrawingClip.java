package com.alrivel.fnediting.clips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import com.alrivel.fnediting.view.DrawView;

//
// DrawingClip for FNEditingManager
//
public class DrawingClip extends Clip {

    // Drawing Data
    private Bitmap bitmap;

    /**
     * Position values are stored only; this class never applies them to the bitmap or the view.
     */
    private float positionX;
    private float positionY;

    private int width;
    private int height;

    // Draw line color
    private int drawLineColor;
    // Draw line thickness (unit is pixel)
    private int drawLineThickness;

    private DrawView view;

    /**
     * 設定繪圖物件相關屬性。
     * 寬高值為儲存繪圖資料的圖片建立大小，所以寬高值會影響繪圖資料儲存大小
     * @param StartTime obviously, the clip will be started to present at the start time
     * @param EndTime obviously, the clip will be stopped to present at the end time
     * @param Width the drawing clip width
     * @param Height the drawing clip height
     * @param DrawLineColor the color of the line
     * @param DrawLineThickness the thickness of the line
     */
    public DrawingClip(int StartTime, int EndTime, int DrawLineColor, int DrawLineThickness, int Width, int Height) {

        this.startTime = StartTime;
        this.endTime = EndTime;

        this.positionX = 0.0f;
        this.positionY = 0.0f;

        this.width = Width;
        this.height = Height;

        this.drawLineColor = DrawLineColor;
        this.drawLineThickness = DrawLineThickness;

        // The bitmap is created once at construction; zero or negative width or height makes
        // createBitmap throw.
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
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

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int Width) {
        this.width = Width;
        // Rescales the existing bitmap, so drawn content is stretched instead of cleared; each
        // call resamples again and may lose detail.
        this.resize(this.width, this.height);
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int Height) {
        this.height = Height;
        this.resize(this.width, this.height);
    }

    private void resize(int Width, int Height) {
        Matrix resizeMatrix = new Matrix();
        resizeMatrix.reset();
        // Scale factors are target over current size, e.g. 200 to 400 wide gives 2.0.
        resizeMatrix.postScale((float) Width / (float) this.bitmap.getWidth(), (float) Height / (float) this.bitmap.getHeight());
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), resizeMatrix, true);
    }

    @Override
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * 取得繪圖 View 物件，needed to addView into the target view.
     * @param context The context args.
     * @return view The view containing the drawing data.
     */
    public View createView(Context context) {

        // Must be called before any line or setter method that uses view, or they throw
        // NullPointerException.
        this.view = new DrawView(context, this);
        return this.view;
    }

    public void setDrawLineColor(int DrawLineColor) {
        // The view is updated first; before createView this throws before the stored colour
        // changes.
        this.view.setDrawLineColor(DrawLineColor);
        this.drawLineColor = DrawLineColor;
    }

    public int getDrawLineColor() {
        return this.drawLineColor;
    }

    public void setDrawLineThickness(int DrawLineThickness) {
        // Same ordering as the colour setter: it throws before createView without changing the
        // stored value.
        this.view.setDrawLineThickness(DrawLineThickness);
        this.drawLineThickness = DrawLineThickness;
    }

    public int getDrawLineThickness() {
        return this.drawLineThickness;
    }

    /**
     * 開始繪圖。在使用 createView 取得 View 物件後呼叫。
     */
    public void startLine() {
        view.resetPaint();
    }

    /**
     * 繪圖暫停。在使用 createView 取得 View 物件後呼叫。
     */
    public void pauseLine() {
        view.useEraser();
    }

    /**
     * 繪圖停止。在使用 createView 取得 View 物件後呼叫。
     */
    public void stopLine() {
        view.clear();
    }

    /**
     * 取得繪圖狀態。
     * @return true 繪圖中; false 目前停止。
     */
    public boolean isLineDrawing() {
        return view.isDrawn();
    }

    @Override
    public String toString() {

        String description = "";
        description += "StartTime : " + String.valueOf(startTime) + "\n";
        description += "EndTime : " + String.valueOf(endTime) + "\n";
        description += "PositionX : " + String.valueOf(positionX) + "\n";
        description += "PositionY : " + String.valueOf(positionY) + "\n";
        description += "Width : " + String.valueOf(width) + "\n";
        description += "Height : " + String.valueOf(height) + "\n";
        description += "DrawLineColor : " + String.valueOf(drawLineColor) + "\n";
        description += "DrawLineThickness : " + String.valueOf(drawLineThickness);

        return description;
    }

}
