/*
 * Lighter video clip that reads only a file's duration and thumbnail, setting the trim range to
 * cover the whole file. setSource must run first to fill these values. Trimming works through the
 * inherited start and end times: getTrimDuration follows later changes to them, while the
 * trimDuration field printed by toString keeps its value from setSource.
 */
package com.alrivel.fnediting.clips;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alrivel.fnediting.util.VideoThumbnails;

import java.io.IOException;

//
// VideoTrimClip for FNEditingManager
//
public class VideoTrimClip extends Clip {

    // 檔案路徑
    private String path;

    // thumbnail
    private Bitmap thumbnail;

    // 檔案時間長度
    private int originalDuration;

    // 剪輯時間長度
    private int trimDuration;

    /**
     * 設定影片檔案路徑，初始開始時間為 0，結束時間為原始影片長度。
     * @param input A video file path
     * @return return self, or null if input is null
     */
    public VideoTrimClip setSource(String input) {

        // A null path returns null and leaves the existing fields untouched.
        if (input != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(input);

            path = input;
            thumbnail = VideoThumbnails.getThumbnail(this.path);
            startTime = 0;
            // The duration is in milliseconds. For example, a 10-second file gives endTime and
            // originalDuration of 10000 and a starting trim of 10000.
            endTime = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            originalDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            trimDuration = endTime - startTime;
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            return null;

        return this;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public Bitmap getBitmap() {
        return this.thumbnail;
    }

    public int getOriginalDuration() {
        return originalDuration;
    }

    /**
     * This is recalculated on each call, so setting start to 1000 on a 10000 ms clip returns 9000.
     */
    public int getTrimDuration() {
        return endTime - startTime;
    }

    @Override
    public String toString() {

        String description = "";
        description += "input : " + path + "\n";
        description += "startTime : " + String.valueOf(startTime) + "\n";
        description += "endTime : " + String.valueOf(endTime) + "\n";
        description += "originalDuration : " +  String.valueOf(originalDuration) + "\n";
        description += "trimDuration : " + String.valueOf(trimDuration);

        return description;
    }

}
