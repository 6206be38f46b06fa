// Stands in for the vendor media SDK's ImageDecoder (com.zenlavik.media.decoder.util): the SDK turns a
// thumbnail that the camera sends as a raw H.264 IDR frame into a picture in place. No H.264 decoder runs
// here, so a file counts as decoded only when it already holds a picture that Android can read.
package com.zenlavik.media.decoder.util;

import android.graphics.BitmapFactory;

import java.io.File;

public class ImageDecoder {
    public static boolean decodeIdr(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
