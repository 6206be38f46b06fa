/*
 * Image overlay clip that decodes a file into a bitmap when it is constructed and keeps a
 * position, rotation, scale and target width and height. createView builds an ImageView after
 * resampling the stored bitmap to the target size. As a result, getBitmap returns the image as
 * decoded before createView runs and the resized image after it. The width and height setters only
 * record values, which take effect on the next createView call. Position, rotation and scale are
 * stored and printed by toString, but no shown method applies them to the view or the bitmap.
 */
package com.alrivel.fnediting.clips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

//
// ImageClip for FNEditingManager
//
public class ImageClip extends Clip {

    // Image Data
    private Bitmap bitmap;

    private float positionX;
    private float positionY;
    /**
     * Rotation and scale start at 0 and 1 and are only stored; neither createView nor resize reads
     * them.
     */
    private float rotate;
    private float scale;

    private int width;
    private int height;

    private ImageView imageView;

    /**
     * 設定圖片檔案路徑、開始與結束時間及顯示寬高。
     * @param ImageFilePath A image file path
     */
    public ImageClip(String ImageFilePath, int StartTime, int EndTime, int Width, int Height) {

        this.startTime = StartTime;
        this.endTime = EndTime;

        this.positionX = 0.0f;
        this.positionY = 0.0f;
        this.rotate = 0.0f;
        this.scale = 1.0f;

        this.width = Width;
        this.height = Height;

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the
        // constructor keeps whatever it returns.
        this.bitmap = BitmapFactory.decodeFile(ImageFilePath);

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

    public int getWidth() {
        return this.width;
    }

    /**
     * This only stores the value; the bitmap is not resampled until createView calls resize.
     */
    public void setWidth(int Width) {
        this.width = Width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int Height) {
        this.height = Height;
    }

    /**
     * The scale factors come from the bitmap's current size, so the result always lands on the
     * requested size. For example, a 400x200 bitmap resized to 200x200 gets factors 0.5 and 1.0
     * and becomes 200x200. The new bitmap replaces the field, so later calls start from the
     * resized image.
     */
    private void resize(int Width, int Height) {
        Matrix resizeMatrix = new Matrix();
        resizeMatrix.reset();
        resizeMatrix.postScale((float) Width / (float) this.bitmap.getWidth(), (float) Height / (float) this.bitmap.getHeight());
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), resizeMatrix, true);
    }

    @Override
    public Bitmap getBitmap() {
        return this.bitmap;
    }



    /**
     *  取得圖片內容，needed to addView into the target view.
     * @param context The context args.
     * @return view The view containing the image data.
     */
    public View createView(Context context) {

        this.imageView = new ImageView(context);
        // Resizing must happen before setImageBitmap so the view shows the target-sized image, and
        // so getBitmap then returns that same image.
        this.resize(width, height);
        this.imageView.setImageBitmap(this.bitmap);

        return this.imageView;
    }

    @Override
    public String toString() {

        String description = "";
        description += "StartTime : " + String.valueOf(startTime) + "\n";
        description += "EndTime : " + String.valueOf(endTime) + "\n";
        description += "PositionX : " + String.valueOf(positionX) + "\n";
        description += "PositionY : " + String.valueOf(positionY) + "\n";
        description += "Rotate : " + String.valueOf(rotate) + "\n";
        description += "Scale : " + String.valueOf(scale) + "\n";
        description += "Width : " + String.valueOf(width) + "\n";
        description += "Height : " + String.valueOf(height);

        return description;
    }

}
