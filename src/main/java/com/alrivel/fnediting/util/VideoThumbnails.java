/*
 * Builds a small thumbnail from a video file path at the platform's MICRO_KIND size.
 */
package com.alrivel.fnediting.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoThumbnails {

    public static Bitmap getThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

}
