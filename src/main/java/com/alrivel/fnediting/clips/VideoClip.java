/*
 * Video clip that reads a file's metadata to set its duration, display size and thumbnail, then
 * tracks the trim range through the inherited start and end times. setSource must run first,
 * because every other value is filled in there. It sets the clip to span the whole file, from 0 to
 * the full duration, and clears mute. Later changes to the start or end time are reflected by
 * getTrimDuration, but not by the trimDuration field that toString prints. A null path returns
 * null and leaves the clip unchanged.
 */
package com.alrivel.fnediting.clips;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.alrivel.fnediting.util.VideoThumbnails;

import java.io.IOException;

//
// VideoClip for FNEditingManager
//
public class VideoClip extends Clip {

    // 檔案路徑
    private String path;

    // thumbnail
    private Bitmap bitmap;

    // 檔案時間長度
    private int originalDuration;

    // 剪輯時間長度
    private int trimDuration;

    // 影片寬
    private int width;

    // 影片高
    private int height;

    // 影片是否靜音
    private boolean mute;

    /**
     * 設定影片檔案路徑，初始開始時間為 0，結束時間為原始影片長度。設定該路徑資訊為錄影檔案內容。
     * @param input A video file path, null the source via null.
     * @return return self
     *
     */
    public VideoClip setSource(String input) {

        if (input != null) {
            // The retriever is opened only for the metadata reads below and is released before the
            // method returns.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(input);

            path = input;

            bitmap = VideoThumbnails.getThumbnail(this.path);
            startTime = 0;
            // The duration metadata is in milliseconds, so the start and end times share that
            // unit. The duration is read twice, once for endTime and once for originalDuration, so
            // both start equal.
            endTime = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            originalDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // This is a snapshot taken while startTime is 0, so it equals the full duration. Only
            // toString reads this field.
            trimDuration = endTime - startTime;

            String rotation = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            // 直向影片 (90 / 270 度) 的寬高互換
            int videoRotation = Integer.parseInt(rotation);
            // For example, a video stored as 1920x1080 with rotation 90 gets a width of 1080 and a
            // height of 1920, so the reported size matches how it displays. Rotations of 0 or 180
            // keep the stored order.
            if(videoRotation == 90 || videoRotation == 270)
            {
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            }
            else
            {
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }


            Log.d("FNVideo", "mWidth : " + String.valueOf(width));
            Log.d("FNVideo", "mHeight : " + String.valueOf(height));

            // setSource always resets mute to false, so a setMute call made before it is
            // overwritten.
            mute = false;
            try {
                // The try block is needed because release declares IOException on newer platform
                // versions; a failure here is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            return null;

        return this;
    }

    /**
     * 取得影片路徑。
     * @return path The file path of current setting source.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * 影片是否靜音，預設 false。
     * @param Mute true: mute, false: unmute
     */
    public void setMute(boolean Mute) {
        this.mute = Mute;
    }

    @Override
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getOriginalDuration() {
        return originalDuration;
    }

    /**
     * The trim duration is computed from the current start and end times. For example, start 2000
     * and end 5000 give 3000 ms.
     */
    public int getTrimDuration() {
        return endTime - startTime;
    }

    public boolean isMute() {
        return mute;
    }

    @Override
    public String toString() {

        String description = "";
        description += "input : " + path + "\n";
        description += "startTime : " + String.valueOf(startTime) + "\n";
        description += "endTime : " + String.valueOf(endTime) + "\n";
        description += "originalDuration : " + String.valueOf(originalDuration) + "\n";
        description += "trimDuration : " + String.valueOf(trimDuration) + "\n";
        description += "width : " + String.valueOf(width) + "\n";
        description += "height : " + String.valueOf(height) + "\n";
        description += "mute : " + String.valueOf(mute);

        return description;
    }

}
