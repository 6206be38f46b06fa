/*
 * Builds ffmpeg command lines and runs them one at a time through the native run method to produce
 * an edited video or photo. startEditing sorts the given clips by type and picks a bitrate and
 * output size from the resolution index. In video mode it cuts each video clip, joins the parts,
 * does the same for music, mixes the two and then burns in overlays. In photo mode it scales the
 * first photo and overlays onto it. Overlays are rendered to PNG files first, and progress lives
 * in static fields that updateProgress turns into percentages.
 */
package com.alrivel.fnediting;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrivel.fnediting.clips.Clip;
import com.alrivel.fnediting.clips.DrawingClip;
import com.alrivel.fnediting.clips.ImageClip;
import com.alrivel.fnediting.clips.PhotoClip;
import com.alrivel.fnediting.clips.TextClip;
import com.alrivel.fnediting.clips.VideoClip;
import com.alrivel.fnediting.clips.VideoTrimClip;
import com.alrivel.fnediting.util.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class FNEditingManager {

    /**
     * Shared argument list that every command builder empties with clearArgs and refills, so only
     * one command can be built at a time.
     */
    private ArrayList ffmpegArgs;
    /**
     * These temp folders are set by startEditing as exportPath plus a fixed suffix, and
     * clearTmpDirs empties them before each run.
     */
    private File videoTmpDir;
    private File audioTmpDir;
    private File mergeTmpDir;
    private File overlayTmpDir;
    /**
     * Mode of the current startEditing call; it selects the final file extension and the filter
     * graph built in exportEditedMedia.
     */
    private EditingMode editingType;
    private ArrayList videoClips;
    private ArrayList photoClips;
    private ArrayList audioClips;
    private ArrayList overlayItems;
    /**
     * Number of progress stages, starting at 1 in resetState; each stage adds at most 100 /
     * totalStageWeight percent in updateProgress.
     */
    private static int totalStageWeight;
    /**
     * Percentage already reached when the current ffmpeg run started; after each run it is set to
     * the last stageProgress value.
     */
    private static float completedProgress;
    /**
     * Latest overall percentage computed by updateProgress.
     */
    private static float stageProgress;
    /**
     * Static, so the listener set through any instance receives the events of every instance.
     */
    private static EditingCallback progressListener;
    /**
     * Length of the work ffmpeg is doing in the current run, used as the divisor when
     * updateProgress turns elapsed time into a fraction.
     */
    private static int currentStageDuration;
    private static int totalVideoDuration;
    private static int totalAudioDuration;
    private int outputWidth;
    private int outputHeight;
    /**
     * Factor from editor coordinates to output pixels; it applies to clip positions, overlay sizes
     * and the output frame.
     */
    private float scaleRatio;
    /**
     * Size of the last overlay PNG written by saveOverlayPng, read right after that call to centre
     * the overlay.
     */
    private int overlayBitmapWidth;
    private int overlayBitmapHeight;
    private ArrayList resolutionList;
    private ArrayList bitrateList;
    /**
     * Taken from bitrateList by resolution index and passed to ffmpeg with -b.
     */
    private String bitrate;
    private int targetSize;
    private SimpleDateFormat dateFormat;
    /**
     * Stays true only when every cut video clip is muted; mergeAudioVideo chooses between mixing
     * and replacing audio with it.
     */
    private boolean allAudioMuted;

    /**
     * Native function
     */
    public native static int run(String[] cmd);

    /**
     * Renders an overlay clip, scales and rotates it into output pixels, writes it as a PNG named
     * resultPngName inside exportPath + "overlayTmp", and returns that path. It also records the
     * PNG's size in overlayBitmapWidth and overlayBitmapHeight for the caller.
     */
    private String saveOverlayPng(Clip src, String exportPath, final String resultPngName) {

        // Text and image clips get their own scale and rotation; drawing clips get only
        // scaleRatio. For any other clip type the matrix stays the identity.
        Matrix drawingTransMatrix = new Matrix();
        final Bitmap originalBitmap = renderOverlayBitmap(src);
        if (src instanceof TextClip) {
            drawingTransMatrix.postTranslate(scaleRatio * ((TextClip) src).getPositionX(), scaleRatio * ((TextClip) src).getPositionY());
            drawingTransMatrix.postScale(scaleRatio * ((TextClip) src).getScale(), scaleRatio * ((TextClip) src).getScale(), ((TextClip) src).getWidth() / 2.0F, ((TextClip) src).getHeight() / 2.0F);
            drawingTransMatrix.postRotate(((TextClip) src).getRotate(), ((TextClip) src).getWidth() / 2.0F, ((TextClip) src).getHeight() / 2.0F);

        } else if (src instanceof ImageClip) {
            drawingTransMatrix.postTranslate(scaleRatio * ((ImageClip) src).getPositionX(), scaleRatio * ((ImageClip) src).getPositionY());
            drawingTransMatrix.postScale(scaleRatio * ((ImageClip) src).getScale(), scaleRatio * ((ImageClip) src).getScale(), ((ImageClip) src).getWidth() / 2.0F, ((ImageClip) src).getHeight() / 2.0F);
            drawingTransMatrix.postRotate(((ImageClip) src).getRotate(), ((ImageClip) src).getWidth() / 2.0F, ((ImageClip) src).getHeight() / 2.0F);

        } else if (src instanceof DrawingClip) {
            drawingTransMatrix.postTranslate(scaleRatio * ((DrawingClip) src).getPositionX(), scaleRatio * ((DrawingClip) src).getPositionY());
            drawingTransMatrix.postScale(1 * scaleRatio, 1 * scaleRatio, ((DrawingClip) src).getWidth() / 2.0F, ((DrawingClip) src).getHeight() / 2.0F);
            drawingTransMatrix.postRotate(0f, ((DrawingClip) src).getWidth() / 2.0F, ((DrawingClip) src).getHeight() / 2.0F);
        }

        // Bitmap.createBitmap sizes the result to the bounds of the transformed source, so
        // rotation or scaling changes the PNG's width and height, which the centring in
        // exportEditedMedia relies on.
        Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), drawingTransMatrix, true);
        overlayBitmapWidth = resultBitmap.getWidth();
        overlayBitmapHeight = resultBitmap.getHeight();
        // exportPath is joined as plain text, so it must end with a separator for the folder to
        // land inside it; this matches overlayTmpDir as built in startEditing.
        String filePath = exportPath + "overlayTmp";
        File pngFolderFile = new File(filePath);
        if (!pngFolderFile.exists()) {
            pngFolderFile.mkdirs();
        }

        String resultPngPath = null;
        try {
            // The path is assigned before the stream opens, so after an IOException the trace is
            // printed and the path is still returned.
            resultPngPath = exportPath + "overlayTmp" + File.separator + resultPngName + ".png";
            FileOutputStream e = new FileOutputStream(resultPngPath);
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, e);
            e.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return resultPngPath;
    }

    /**
     * Blocks the calling thread until the posted BitmapFetchTask has run on the main looper, so it
     * must be called off the main thread; called on the main thread, the wait would hold the
     * thread the task needs.
     */
    private Bitmap renderOverlayBitmap(Clip clip) {
        final Bitmap[] bitmapHolder = new Bitmap[1];
        final boolean[] renderDone = new boolean[1];
        renderDone[0] = false;
        // The clip is drawn on the main thread; wait here until the bitmap is ready.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new BitmapFetchTask(this, bitmapHolder, clip, renderDone));

        try {
            // The flag is read under the holder's lock, so the wait is entered only while it is
            // still false.
            synchronized (bitmapHolder) {
                if (!renderDone[0]) {
                    bitmapHolder.wait();
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // After an interrupt the holder may still be empty, and that null reaches saveOverlayPng.
        return bitmapHolder[0];
    }

    /**
     * Joins the cut video parts listed in the concat list file into
     * videoTmpDir/combinationVideo.mp4 and returns that path whatever run returns.
     */
    private String concatVideoClips(String tmpListFilePath) {
        String targetPath = videoTmpDir + File.separator + "combinationVideo.mp4";
        clearArgs();
        ffmpegArgs.add("ffmpeg");
        ffmpegArgs.add("-f");
        ffmpegArgs.add("concat");
        ffmpegArgs.add("-safe");
        ffmpegArgs.add("0");
        ffmpegArgs.add("-i");
        ffmpegArgs.add(tmpListFilePath);
        // Stream copy works here because cutVideoClips encoded every part with the same bitrate
        // and frame size.
        ffmpegArgs.add("-c");
        ffmpegArgs.add("copy");
        ffmpegArgs.add(targetPath);
        final String[] ffmpegCmdArgs = (String[]) ffmpegArgs.toArray(new String[0]);
        String[] logArgs = ffmpegCmdArgs;
        int argCount = ffmpegCmdArgs.length;

        for(int argIndex = 0; argIndex < argCount; ++argIndex) {
            String arg = logArgs[argIndex];
            Log.d("FNEditingManager", arg);
        }

        // Progress for this run is measured against the sum of all video trim durations, matching
        // the joined length.
        currentStageDuration = totalVideoDuration;
        int result = run(ffmpegCmdArgs);
        // Whatever updateProgress last reported becomes the base for the next stage.
        completedProgress = stageProgress;

        return targetPath;
    }

    /**
     * Same concat step for the cut music parts, written to audioTmpDir/combinationAudio.mp4, with
     * progress measured against the total music duration.
     */
    private String concatAudioClips(String tmpListFilePath) {
        String targetPath = audioTmpDir + File.separator + "combinationAudio.mp4";
        clearArgs();
        ffmpegArgs.add("ffmpeg");
        ffmpegArgs.add("-f");
        ffmpegArgs.add("concat");
        ffmpegArgs.add("-safe");
        ffmpegArgs.add("0");
        ffmpegArgs.add("-i");
        ffmpegArgs.add(tmpListFilePath);
        ffmpegArgs.add("-c");
        ffmpegArgs.add("copy");
        ffmpegArgs.add(targetPath);
        final String[] ffmpegCmdArgs = (String[]) ffmpegArgs.toArray(new String[0]);
        String[] logArgs = ffmpegCmdArgs;
        int argCount = ffmpegCmdArgs.length;

        for(int argIndex = 0; argIndex < argCount; ++argIndex) {
            String arg = logArgs[argIndex];
            Log.d("FNEditingManager", arg);
        }

        currentStageDuration = totalAudioDuration;
        int result = run(ffmpegCmdArgs);
        completedProgress = stageProgress;
        return targetPath;
    }

    /**
     * Combines the joined video and joined music into mergeTmpDir/mergeResult.mp4. Either input
     * may be null; only the non-null ones become ffmpeg inputs, so input 0 is the video whenever
     * both exist.
     */
    private String mergeAudioVideo(String videoDirPath, String audioDirPath) {
        String exportPath = mergeTmpDir + File.separator + "mergeResult.mp4";
        clearArgs();
        ffmpegArgs.add("ffmpeg");
        if (videoDirPath != null) {
            ffmpegArgs.add("-i");
            ffmpegArgs.add(videoDirPath);
        }

        if (audioDirPath != null) {
            ffmpegArgs.add("-i");
            ffmpegArgs.add(audioDirPath);
        }

        // Video is always stream-copied. Audio is copied only when there is no music, because
        // mixing needs re-encoding.
        ffmpegArgs.add("-vcodec");
        ffmpegArgs.add("copy");
        if (audioDirPath == null) {
            ffmpegArgs.add("-acodec");
            ffmpegArgs.add("copy");
        }

        // With clip sound present, input 0's audio and the music are mixed by amix; duration=first
        // ends the mix with the video's audio, and -map keeps the video from input 0 plus the
        // mixed track.
        if (!allAudioMuted && videoDirPath != null && audioDirPath != null) {
            ffmpegArgs.add("-map");
            ffmpegArgs.add("0:v");
            ffmpegArgs.add("-map");
            ffmpegArgs.add("[audio]");
            ffmpegArgs.add("-filter_complex");
            ffmpegArgs.add("[0:a][1:a]amix=inputs=2:duration=first[audio]");
        } else if (allAudioMuted && videoDirPath != null && audioDirPath != null) {
            ffmpegArgs.add("-filter_complex");
            ffmpegArgs.add("[1:a]apad");
            ffmpegArgs.add("-shortest");
        }

        ffmpegArgs.add(exportPath);
        final String[] ffmpegCmdArgs = (String[]) ffmpegArgs.toArray(new String[0]);
        String[] logArgs = ffmpegCmdArgs;
        int argCount = ffmpegCmdArgs.length;

        for(int argIndex = 0; argIndex < argCount; ++argIndex) {
            String arg = logArgs[argIndex];
            Log.d("FNEditingManager", arg);
        }

        // This stage's progress is also measured against the total video duration.
        currentStageDuration = totalVideoDuration;
        int result = run(ffmpegCmdArgs);
        completedProgress = stageProgress;
        return exportPath;
    }

    /**
     * Writes the final file under exportPath with a timestamp name, burning in each overlay PNG
     * through a chained overlay filter graph. Returns null when ffmpeg returns non-zero.
     */
    private String exportEditedMedia(String videoDirPath, String exportPath) {
        Date date = new Date(System.currentTimeMillis());
        // The name uses the yyyy_MM_dd_HH_mm_ss format, so two exports in the same second get the
        // same name. Video gives .mp4 and photo gives .jpg; any other mode gets no extension.
        String baseName = exportPath + dateFormat.format(date);
        String targetPath;
        if (editingType == EditingMode.VIDEO_EDITING) {
            if (overlayItems.isEmpty()) {
                targetPath = baseName + ".mp4";
            } else {
                targetPath = baseName + ".mp4";
            }
        } else if (editingType == EditingMode.PHOTO_EDITING) {
            targetPath = baseName + ".jpg";
        } else {
            targetPath = baseName;
        }

        clearArgs();
        ffmpegArgs.add("ffmpeg");
        ffmpegArgs.add("-i");
        ffmpegArgs.add(videoDirPath);
        String filterGraph = "";
        // In photo mode the photo is first scaled to the output size and labelled [input], so the
        // first overlay reads the scaled frame.
        if (editingType == EditingMode.PHOTO_EDITING && !overlayItems.isEmpty()) {
            filterGraph = filterGraph + "[0]scale=w=" + String.valueOf(outputWidth) + ":h=" + String.valueOf(outputHeight) + "[input];";
        }

        // Overlay i is ffmpeg input i + 1 because input 0 is the base. For two overlays in video
        // mode the graph reads "[0][1]overlay=...[overlay0];[overlay0][2]overlay=...", each step
        // feeding the next.
        for(int i = 0; i < overlayItems.size(); ++i) {
            ffmpegArgs.add("-i");
            int center_x;
            int center_y;
            if (overlayItems.get(i) instanceof TextClip) {
                // The PNG must be saved before center_x and center_y are computed, since they read
                // the size saveOverlayPng just stored.
                ffmpegArgs.add(saveOverlayPng((Clip) overlayItems.get(i), exportPath, String.valueOf(i)));
                // Half of the growth from rotation and scaling is subtracted so the content stays
                // centred on its position. Example: width 200, scaleRatio 0.5 and a 140-pixel PNG
                // give center_x = (140 - 100) / 2 = 20, and a position of 300 gives x = 150 - 20 =
                // 130.
                center_x = (overlayBitmapWidth - ((int)(((TextClip)overlayItems.get(i)).getWidth() * scaleRatio))) / 2;
                center_y = (overlayBitmapHeight - ((int)(((TextClip)overlayItems.get(i)).getHeight() * scaleRatio))) / 2;
                // Only the first overlay reads the base image: [0] in video mode, [input] in photo
                // mode. Later ones read the previous overlay's label.
                if (i == 0) {
                    if (editingType == EditingMode.VIDEO_EDITING){
                        // between(t, start, end) shows the overlay only in its time window; the
                        // bounds are the clip's start and end times passed through TimeUtil.divide
                        // with 1000.
                        filterGraph = filterGraph + "[0][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((TextClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((TextClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                    } else if (editingType == EditingMode.PHOTO_EDITING){
                        filterGraph = filterGraph + "[input][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((TextClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((TextClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                    }
                } else {
                    filterGraph = filterGraph + "[overlay" + String.valueOf(i - 1) + "][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((TextClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((TextClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                }
            } else if (overlayItems.get(i) instanceof ImageClip) {
                ffmpegArgs.add(saveOverlayPng((Clip) overlayItems.get(i), exportPath, String.valueOf(i)));
                center_x = (overlayBitmapWidth - ((int)(((ImageClip)overlayItems.get(i)).getWidth() * scaleRatio))) / 2;
                center_y = (overlayBitmapHeight - ((int)(((ImageClip)overlayItems.get(i)).getHeight() * scaleRatio))) / 2;
                if (i == 0) {
                    if (editingType == EditingMode.VIDEO_EDITING){
                        filterGraph = filterGraph + "[0][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((ImageClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((ImageClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                    } else if (editingType == EditingMode.PHOTO_EDITING){
                        filterGraph = filterGraph + "[input][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((ImageClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((ImageClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                    }
                } else {
                    filterGraph = filterGraph + "[overlay" + String.valueOf(i - 1) + "][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((ImageClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((ImageClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                }
            } else if (overlayItems.get(i) instanceof DrawingClip) {
                ffmpegArgs.add(saveOverlayPng((Clip) overlayItems.get(i), exportPath, String.valueOf(i)));
                center_x = (overlayBitmapWidth - ((int)(((DrawingClip)overlayItems.get(i)).getWidth() * scaleRatio))) / 2;
                center_y = (overlayBitmapHeight - ((int)(((DrawingClip)overlayItems.get(i)).getHeight() * scaleRatio))) / 2;
                if (i == 0) {
                    if (editingType == EditingMode.VIDEO_EDITING){
                        filterGraph = filterGraph + "[0][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((DrawingClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((DrawingClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                    } else if (editingType == EditingMode.PHOTO_EDITING){
                        filterGraph = filterGraph + "[input][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((DrawingClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((DrawingClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                    }
                } else {
                    filterGraph = filterGraph + "[overlay" + String.valueOf(i - 1) + "][" + String.valueOf(i + 1) + "]overlay=x=" + String.valueOf((((DrawingClip)overlayItems.get(i)).getPositionX() * scaleRatio - (float)center_x)) + ":y=" + String.valueOf((((DrawingClip)overlayItems.get(i)).getPositionY() * scaleRatio - (float)center_y)) + ":enable='between(t," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getStartTime(), 1000.0F, 1)) + "," + String.valueOf(TimeUtil.divide(((Clip)overlayItems.get(i)).getEndTime(), 1000.0F, 1)) + ")'";
                }
            }

            // Every overlay but the last gets an [overlayN] label and a separator; the last stays
            // unlabelled and becomes the graph's output.
            if (i != overlayItems.size() - 1) {
                filterGraph = filterGraph + "[overlay" + String.valueOf(i) + "];";
            }
        }

        // Without overlays the merged video is only remuxed. With overlays the video must be
        // re-encoded, so the chosen bitrate is applied while audio is still copied.
        if (editingType == EditingMode.VIDEO_EDITING) {
            if (overlayItems.isEmpty()) {
                ffmpegArgs.add("-vcodec");
                ffmpegArgs.add("copy");
                ffmpegArgs.add("-acodec");
                ffmpegArgs.add("copy");
            } else {
                ffmpegArgs.add("-b");
                ffmpegArgs.add(String.valueOf(bitrate));
                ffmpegArgs.add("-acodec");
                ffmpegArgs.add("copy");
                ffmpegArgs.add("-filter_complex");
                ffmpegArgs.add(filterGraph);
            }
        } else if (editingType == EditingMode.PHOTO_EDITING) {
            // Photo mode always re-encodes through a filter: the overlay graph when there are
            // overlays, which already contains the scale, or a plain scale to the output size when
            // there are none.
            ffmpegArgs.add("-filter_complex");
            if (!overlayItems.isEmpty()) {
                ffmpegArgs.add(filterGraph);
            } else {
                ffmpegArgs.add("scale=w=" + String.valueOf(outputWidth) + ":h=" + String.valueOf(outputHeight));
            }
        }

        ffmpegArgs.add(targetPath);
        final String[] ffmpegCmdArgs = (String[]) ffmpegArgs.toArray(new String[0]);
        String[] logArgs = ffmpegCmdArgs;
        int argCount = ffmpegCmdArgs.length;

        for(int argIndex = 0; argIndex < argCount; ++argIndex) {
            String arg = logArgs[argIndex];
            Log.d("FNEditingManager", arg);
        }

        currentStageDuration = totalVideoDuration;
        int result = run(ffmpegCmdArgs);
        completedProgress = stageProgress;
        // A non-zero return from the native run is the only failure check in the pipeline, and it
        // turns into onCancel in startEditing.
        if (result != 0) {
            return null;
        }
        return targetPath;
    }

    /**
     * Empties the clip lists and zeroes the static progress counters. It must run before clips are
     * sorted, because startEditing adds to the duration totals with +=.
     */
    private void resetState() {
        this.videoClips.clear();
        this.photoClips.clear();
        this.audioClips.clear();
        this.overlayItems.clear();
        // The base weight of 1 is in addition to the per-stage weights added in startEditing.
        totalStageWeight = 1;
        completedProgress = 0.0F;
        stageProgress = 0.0F;
        currentStageDuration = 0;
        totalVideoDuration = 0;
        totalAudioDuration = 0;
    }

    /**
     * Makes sure each temp folder exists and deletes the files directly inside it; nested folders
     * are not descended into.
     */
    private void clearTmpDirs() {
        if (this.videoTmpDir != null) {
            if (!this.videoTmpDir.exists()) {
                this.videoTmpDir.mkdirs();
            } else {
                // listFiles covers only one level, so a subfolder that still holds files is not
                // removed by delete.
                for(File file : this.videoTmpDir.listFiles()) {
                    file.delete();
                }
            }
        }

        if (this.audioTmpDir != null) {
            if (!this.audioTmpDir.exists()) {
                this.audioTmpDir.mkdirs();
            } else {
                for(File file : this.audioTmpDir.listFiles()) {
                    file.delete();
                }
            }
        }

        if (this.mergeTmpDir != null) {
            if (!this.mergeTmpDir.exists()) {
                this.mergeTmpDir.mkdirs();
            } else {
                for(File file : this.mergeTmpDir.listFiles()) {
                    file.delete();
                }
            }
        }

        if (overlayTmpDir != null) {
            if (!this.overlayTmpDir.exists()) {
                this.overlayTmpDir.mkdirs();
            } else {
                for(File file : this.overlayTmpDir.listFiles()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Must be called before each command build, since all builders share ffmpegArgs.
     */
    private void clearArgs() {
        if (ffmpegArgs != null && !ffmpegArgs.isEmpty()) {
            ffmpegArgs.clear();
        }
    }

    /**
     * Writes a concat list file for ffmpeg's concat demuxer, one "file '...'" line per path in
     * list order, and returns its absolute path.
     */
    private String writeConcatListFile(ArrayList concatFiles) {
        File tmpListFile = null;
        BufferedWriter writer = null;

        try {
            // The list goes to the default temp directory, not to the export folders that
            // clearTmpDirs cleans.
            tmpListFile = File.createTempFile("ffmpeg-video-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpListFile)));

            int i;
            // Example: the path a'b.mp4 is written as file 'a'\''b.mp4', which closes the quote,
            // adds an escaped quote and reopens it.
            for(i = 0; i < concatFiles.size(); ++i) {
                // Quotes inside the path are escaped for the concat list syntax.
                writer.write("file '" + String.valueOf(concatFiles.get(i)).replace("'", "'\\''") + "'");
                // Lines are separated but the file does not end with a newline; an empty list
                // gives an empty file.
                if (i != concatFiles.size() - 1) {
                    writer.newLine();
                }

                Log.d("FNEditingManager", "Writing to list file: file '" + (String)concatFiles.get(i) + "'");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // On a write error "/" is returned in place of a list path.
            return "/";
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }

        }

        Log.d("FNEditingManager", "Wrote list file to " + tmpListFile.getAbsolutePath());
        return tmpListFile.getAbsolutePath();
    }

    /**
     * Cuts each video clip to its time range into videoTmpDir/0.mp4, 1.mp4 and so on, in timeline
     * order, and returns those paths for the concat list. It also works out allAudioMuted.
     */
    private ArrayList cutVideoClips() {
        ArrayList clipDirs = new ArrayList();
        // Starts true and becomes false as soon as one unmuted clip is cut; with no video clips it
        // stays true.
        allAudioMuted = true;

        for (int i = 0; i < videoClips.size(); ++i) {
            String outputName = videoTmpDir + File.separator + i + ".mp4";
            clearArgs();
            ffmpegArgs.add("ffmpeg");
            // -ss before -i makes ffmpeg seek in the input before decoding, and -t then limits the
            // length.
            ffmpegArgs.add("-ss");
            ffmpegArgs.add(String.valueOf(TimeUtil.divide(((Clip) videoClips.get(i)).getStartTime(), 1000.0F, 1)));
            ffmpegArgs.add("-t");
            // The length is end minus start. Example: a start of 2000 and an end of 5500, each
            // passed through TimeUtil.divide with 1000 and then subtracted, give the value for -t.
            ffmpegArgs.add(String.valueOf(TimeUtil.subtract(TimeUtil.divide(((Clip) videoClips.get(i)).getEndTime(), 1000.0F, 1), TimeUtil.divide(((Clip) videoClips.get(i)).getStartTime(), 1000.0F, 1))));
            ffmpegArgs.add("-i");
            ffmpegArgs.add(((VideoClip) videoClips.get(i)).getPath());
            // A muted clip keeps a silent audio stream, so the concat and the music mix still find one.
            if (((VideoClip) videoClips.get(i)).isMute()) {
                ffmpegArgs.add("-af");
                ffmpegArgs.add("volume=0");
            } else {
                allAudioMuted = false;
            }
            // Every part is re-encoded at the same bitrate and frame size so the later concat can
            // copy streams without mismatches.
            ffmpegArgs.add("-b");
            ffmpegArgs.add(String.valueOf(bitrate));
            ffmpegArgs.add("-s:v");
            ffmpegArgs.add(String.valueOf(outputWidth) + "x" + String.valueOf(outputHeight));

            ffmpegArgs.add(outputName);
            clipDirs.add(outputName);
            String[] ffmpegCmdArgs = (String[]) ffmpegArgs.toArray(new String[0]);
            String[] logArgs = ffmpegCmdArgs;
            int argCount = ffmpegCmdArgs.length;

            for (int argIndex = 0; argIndex < argCount; ++argIndex) {
                String arg = logArgs[argIndex];
                Log.d("FNEditingManager", arg);
            }

            // Progress for this cut is measured against this clip's own trim duration.
            currentStageDuration = ((VideoClip) videoClips.get(i)).getTrimDuration();
            int result = run(ffmpegCmdArgs);
            completedProgress = stageProgress;
        }

        return clipDirs;
    }

    /**
     * Cuts each music clip into audioTmpDir with stream copy, so no re-encoding happens, and
     * returns the part paths in list order.
     */
    private ArrayList cutAudioClips() {
        ArrayList clipDirs = new ArrayList();

        for(int i = 0; i < audioClips.size(); ++i) {
            String outputName = audioTmpDir + File.separator + i + ".mp4";
            clearArgs();
            ffmpegArgs.add("ffmpeg");
            ffmpegArgs.add("-ss");
            ffmpegArgs.add(String.valueOf(TimeUtil.divide(((Clip)audioClips.get(i)).getStartTime(), 1000.0F, 1)));
            ffmpegArgs.add("-t");
            ffmpegArgs.add(String.valueOf(TimeUtil.subtract(TimeUtil.divide(((Clip)audioClips.get(i)).getEndTime(), 1000.0F, 1), TimeUtil.divide(((Clip)audioClips.get(i)).getStartTime(), 1000.0F, 1))));
            ffmpegArgs.add("-i");
            ffmpegArgs.add(((VideoTrimClip)audioClips.get(i)).getPath());
            ffmpegArgs.add("-vcodec");
            ffmpegArgs.add("copy");
            ffmpegArgs.add("-acodec");
            ffmpegArgs.add("copy");
            ffmpegArgs.add(outputName);
            clipDirs.add(outputName);
            final String[] ffmpegCmdArgs = (String[]) ffmpegArgs.toArray(new String[0]);
            String[] logArgs = ffmpegCmdArgs;
            int argCount = ffmpegCmdArgs.length;

            for(int argIndex = 0; argIndex < argCount; ++argIndex) {
                String arg = logArgs[argIndex];
                Log.d("FNEditingManager", arg);
            }

            // Each music cut is one progress stage, measured against that clip's trim duration.
            currentStageDuration = ((VideoTrimClip)audioClips.get(i)).getTrimDuration();
            int result = run(ffmpegCmdArgs);
            completedProgress = stageProgress;
        }

        return clipDirs;
    }

    /**
     * Index i of resolutionList matches index i of bitrateList and the targetSize chosen in
     * startEditing: high is 6000k at 1080, medium 4000k at 720 and low 2000k at 480.
     */
    private void initResolutionLists() {
        resolutionList = new ArrayList();
        bitrateList = new ArrayList();
        resolutionList.add("high");
        resolutionList.add("medium");
        resolutionList.add("low");
        bitrateList.add("6000k");
        bitrateList.add("4000k");
        bitrateList.add("2000k");
    }

    /**
     * Turns an elapsed time into an overall percentage and reports it to the listener. Each unit
     * of the fourth value counts as 10 ms next to the millisecond sum, and non-numeric strings
     * throw from Integer.valueOf.
     */
    public static void updateProgress(String hour, String minutes, String seconds, String microSeconds) {
        Log.d("FNEditingManager", "Java time = Hour : " + hour + ", Min : " + minutes + ", Sec : " + seconds + ", us : " + microSeconds);
        // Example: 0 h, 0 min, 5 s and 0 give 5000. With currentStageDuration 10000,
        // totalStageWeight 4 and completedProgress 25, this is 5000 / 10000 * 100 / 4 + 25 = 37.5.
        // Float division by a zero duration yields Infinity or NaN instead of throwing.
        stageProgress = (float)(Integer.valueOf(hour) * 3600 * 1000 + Integer.valueOf(minutes) * 60 * 1000 + Integer.valueOf(seconds) * 1000 + Integer.valueOf(microSeconds) * 10) / currentStageDuration * 100.0F / totalStageWeight + completedProgress;
        Log.d("FNEditingManager", "mProgressTmp = " + String.valueOf(stageProgress));
        // Values at or above 100 are reported as exactly 100, since the summed stages can
        // overshoot.
        if (stageProgress >= 100.0F) {
            if (progressListener != null) {
                progressListener.onProgress(100.0F);
            }
        } else if (progressListener != null) {
            progressListener.onProgress(stageProgress);
        }
    }

    /**
     * public function
     */
    public FNEditingManager() {
        // All lists start empty, and the date format fixes the timestamp used in output file
        // names.
        this.videoClips = new ArrayList();
        this.photoClips = new ArrayList();
        this.audioClips = new ArrayList();
        this.overlayItems = new ArrayList();
        this.ffmpegArgs = new ArrayList();
        this.dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        this.initResolutionLists();
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this instance's list.
     */
    public ArrayList getResolutionSupportList() {
        return this.resolutionList;
    }

    public static String[] getImageSupportFileType() {
        return new String[]{".jpg", ".jpeg", ".png"};
    }

    public static String[] getVideoSupportFileType() {
        return new String[]{".mp4", ".mov"};
    }

    public static String[] getMusicSupportFileType() {
        return new String[]{".mp3"};
    }

    /**
     * Stored in a static field, so it replaces the listener of every instance.
     */
    public void setOnEditingProcessListener(EditingCallback listener) {
        progressListener = listener;
    }

    /**
     * Runs the whole edit synchronously on the calling thread and returns the output path, or null
     * on failure. onStart is sent only after the inputs pass the check, and onComplete or onCancel
     * is sent at the end.
     */
    public String startEditing(EditingMode editingMode, ArrayList list, int resolutionIndex, String exportPath, int videoWidth, int videoHeight) {
        String resultPath = null;
        // A null or empty clip list or export path skips all work and reports only onCancel.
        if (list != null && !list.isEmpty() && exportPath != null && !exportPath.isEmpty()) {
            if (progressListener != null) {
                progressListener.onStart();
            }

            this.editingType = editingMode;
            // Indexes 0 to 2 choose the preset at that index; any other index falls back to index
            // 0's bitrate and 1080.
            if (resolutionIndex == 0) {
                this.bitrate = (String)this.bitrateList.get(resolutionIndex);
                this.targetSize = 1080;
            } else if (resolutionIndex == 1) {
                this.bitrate = (String)this.bitrateList.get(resolutionIndex);
                this.targetSize = 720;
            } else if (resolutionIndex == 2) {
                this.bitrate = (String)this.bitrateList.get(resolutionIndex);
                this.targetSize = 480;
            } else {
                this.bitrate = (String)this.bitrateList.get(0);
                this.targetSize = 1080;
            }

            // targetSize caps the longer side. Example: 1920x1080 at index 1 gives scaleRatio 720
            // / 1920 = 0.375 and an output of 720x405. A source within the cap keeps its size.
            if (videoWidth > this.targetSize && videoWidth > videoHeight) {
                this.scaleRatio = (float)this.targetSize / (float)videoWidth;
                this.outputWidth = (int)((float)videoWidth * this.scaleRatio);
                this.outputHeight = (int)((float)videoHeight * this.scaleRatio);
            } else if (videoHeight > this.targetSize && videoHeight > videoWidth) {
                this.scaleRatio = (float)this.targetSize / (float)videoHeight;
                this.outputWidth = (int)((float)videoWidth * this.scaleRatio);
                this.outputHeight = (int)((float)videoHeight * this.scaleRatio);
            } else {
                // A square source larger than targetSize fails both strict comparisons and also
                // keeps its full size.
                this.scaleRatio = 1.0F;
                this.outputWidth = videoWidth;
                this.outputHeight = videoHeight;
            }

            // Built by string concatenation, so exportPath needs a trailing separator for these to
            // be folders inside it.
            this.videoTmpDir = new File(exportPath + "videoTmp");
            this.audioTmpDir = new File(exportPath + "audioTmp");
            this.mergeTmpDir = new File(exportPath + "mergeTmp");
            this.overlayTmpDir = new File(exportPath + "overlayTmp");
            // Reset comes first so the duration sums and stage weight start from zero, and the
            // folders are cleared before new parts are written into them.
            this.resetState();
            this.clearTmpDirs();
            // The first matching instanceof check decides the list. Every clip that is not a
            // VideoClip, PhotoClip or VideoTrimClip is treated as an overlay, and the list order
            // is kept.
            Iterator clipIterator = list.iterator();

            while(clipIterator.hasNext()) {
                Clip clip = (Clip)clipIterator.next();
                if (clip instanceof VideoClip) {
                    this.videoClips.add(clip);
                    totalVideoDuration += ((VideoClip)clip).getTrimDuration();
                } else if (clip instanceof PhotoClip) {
                    this.photoClips.add(clip);
                } else if (clip instanceof VideoTrimClip) {
                    this.audioClips.add(clip);
                    totalAudioDuration += ((VideoTrimClip)clip).getTrimDuration();
                } else {
                    this.overlayItems.add(clip);
                }
            }

            // One stage per cut plus one for the concat. Example: 2 video clips, 1 music clip and
            // overlays give 1 + 3 + 2 + 1 = 7.
            if (!this.videoClips.isEmpty()) {
                totalStageWeight += this.videoClips.size() + 1;
            }

            if (!this.audioClips.isEmpty()) {
                totalStageWeight += this.audioClips.size() + 1;
            }

            if (!this.overlayItems.isEmpty()) {
                ++totalStageWeight;
            }

            // Without video clips or music, the matching path stays null and mergeAudioVideo
            // leaves out that input.
            if (this.editingType == EditingMode.VIDEO_EDITING) {
                String videoPath = null;
                String audioPath = null;
                if (!this.videoClips.isEmpty()) {
                    ArrayList videoParts = this.cutVideoClips();
                    videoPath = this.writeConcatListFile(videoParts);
                    videoPath = this.concatVideoClips(videoPath);
                }

                if (!this.audioClips.isEmpty()) {
                    ArrayList audioParts = this.cutAudioClips();
                    audioPath = this.writeConcatListFile(audioParts);
                    audioPath = this.concatAudioClips(audioPath);
                }

                videoPath = this.mergeAudioVideo(videoPath, audioPath);
                videoPath = this.exportEditedMedia(videoPath, exportPath);
                resultPath = videoPath;
            } else if (this.editingType == EditingMode.PHOTO_EDITING && !this.photoClips.isEmpty()) {
                // Photo mode uses only the first photo clip's file; with no photo clips, or in any
                // other mode, the result stays null.
                resultPath = this.exportEditedMedia(((PhotoClip)this.photoClips.get(0)).getPath(), exportPath);
            }

            // The outcome comes only from resultPath: a non-null path reports onComplete, and null
            // reports onCancel.
            if (progressListener != null) {
                if (resultPath != null) {
                    progressListener.onComplete();
                } else {
                    progressListener.onCancel();
                }
            }

            return resultPath;
        } else {
            if (progressListener != null) {
                progressListener.onCancel();
            }

            return null;
        }
    }

    static {
        // Both libraries are loaded when the class is initialised, before the native run can be
        // called.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpeginvoke");
    }
}
