package com.alrivel.fnediting.clips;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

//
// PhotoClip for FNEditingManager
//
public class PhotoClip extends Clip {

    // 檔案路徑
    private String path;

    // 圖片寬
    private int width;

    // 圖片高
    private int height;

    // 圖片
    private Bitmap bitmap;

    /**
     * 設定圖片檔案路徑並載入圖片。
     * @param input A photo file path; null returns null.
     * @return return self
     *
     */
    public PhotoClip setSource(String input) {

        if (input != null) {

            path = input;
            // An undecodable file gives a null bitmap and getWidth then throws.
            bitmap = BitmapFactory.decodeFile(path);
            width = bitmap.getWidth();
            height = bitmap.getHeight();

        } else
            return null;
        return this;
    }

    /**
     * 取得圖片路徑。
     * @return path The file path of current setting source.
     */
    public String getPath() {
        return this.path;
    }


    /**
     * The base getBitmap is not overridden, so it still returns null; this is the accessor that
     * returns the photo.
     */
    public Bitmap getBitmap2() { // 回傳 bitmap
        return this.bitmap;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

}
