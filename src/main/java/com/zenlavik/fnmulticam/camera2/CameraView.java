/*
 * Shows a live phone-camera preview on a TextureView through the legacy android.hardware.Camera
 * API, and saves JPEG pictures, preview snapshots and MP4 recordings into the app's media folder.
 * showDefault opens the camera that matches the settings' facing, chooses picture, preview and
 * video sizes, and starts the preview once both the camera and the surface texture exist;
 * surfaceAvailable and pendingStart cover either arrival order. The orientation listener
 * recomputes the display and record rotations, which feed setDisplayOrientation, the JPEG rotation
 * and the recorder's orientation hint, while updateTextureLayout fits the texture to the preview
 * aspect. takePicture and takeSnapshot block their caller on the shared lock until a writer thread
 * finishes. setStopCallback is the teardown path, reached from hideStatus, detachment and surface
 * destruction: it stops any recording, releases the camera and wakes a blocked caller.
 */
package com.zenlavik.fnmulticam.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraView extends StatusContainerView implements TextureView.SurfaceTextureListener {

    /**
     * Monitor shared by the picture and snapshot waits, their writer threads and setStopCallback;
     * notify wakes only one waiting caller.
     */
    private final Object lock                 = new Object();
    /**
     * Set and cleared by the TextureView callbacks; when the surface is missing, showDefault
     * defers the preview by setting pendingStart instead.
     */
    private boolean surfaceAvailable    = false;
    private boolean pendingStart        = false;

    private Camera camera;
    private TextureView textureView;
    private OrientationEventListener orientationListener;

    /**
     * Index into Camera.getNumberOfCameras(), or -1 when no camera has the requested facing.
     */
    private int cameraId;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270) last handled by setOrientation, compared on
     * each sensor event so the work only reruns on a real change.
     */
    private int displayRotation;
    private int displayOrientation;
    private int recordRotation;
    /**
     * Preview size swapped to match displayOrientation, so it is height by width when the preview
     * is shown turned by 90 or 270 degrees.
     */
    private int rotatedWidth;
    private int rotatedHeight;

    private MediaRecorder recorder;
    private PhoneCameraDevice settings;
    /**
     * Size from the previous onMeasure, used to skip re-layout when nothing changed.
     */
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    /**
     * Chosen preview size; it stays 0 until showDefault finds one, and updateTextureLayout does
     * nothing while it is 0.
     */
    private int sensorWidth;
    private int sensorHeight;
    /**
     * Video size given to MediaRecorder, or -1 when none was chosen, in which case the recorder
     * keeps its default.
     */
    private int recordWidth;
    private int recordHeight;
    private File outputFile;

    /**
     * Non-null while the counter thread should keep running; setting it to null ends that thread's
     * loop after its current sleep.
     */
    private Thread timerThread;
    /**
     * Written by the timer thread and read by getRecordTime without synchronization, so a reader
     * may see a value that is a second stale.
     */
    private int elapsedSeconds;

    public CameraView(Context context, PhoneCameraDevice settings, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context, recordingStatusView, liveStreamStatusView);
        initView(context, settings);
    }

    /**
     * Scans cameras in index order and returns the first whose facing equals the argument, or -1
     * if none does or there are no cameras.
     */
    private int findCameraIdByFacing(int facing) {
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Creates the directory if needed, then takes the first free name: prefix.ext, then
     * prefix(1).ext, prefix(2).ext and so on; if JPG_x.jpg exists the result is JPG_x(1).jpg.
     * Because && binds tighter than ||, mkdirs only runs when the path is missing or is not a
     * directory. Returns null if the directory cannot be made, if createNewFile finds the name
     * already taken, or on IOException.
     */
    private File createOutputFile(String path, String prefix, String extension) {
        File dir  = new File(path);
        if (dir.exists() && dir.isDirectory() || dir.mkdirs()) {
            File file = new File(path, prefix + "." + extension);
            for (int count = 1; file.exists(); ++count) {
                file = new File(path, prefix + "(" + count + ")." + extension);
            }
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Leaves the camera unlocked; every caller relocks it afterwards. The output file is only
     * forgotten here, not deleted, and refresh lets the status view show that recording has
     * stopped.
     */
    private void releaseRecorder() {
        stopTimer();
        outputFile = null;
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        refresh();
    }

    /**
     * Needs a non-null camera and an available surface texture; an IOException tears everything
     * down through hideStatus.
     */
    private void startPreviewOnTexture() {
        try {
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            hideStatus();
        }
    }

    /**
     * Fits the preview aspect inside the view by fixing one dimension and leaving the other at -1,
     * which is MATCH_PARENT. Example: sensor 1920x1080 with displayOrientation 90 gives 1080x1920;
     * in a 1080x1200 view 1920*1080 is not less than 1080*1200, so width becomes 1200*1080/1920 =
     * 675 and height fills the parent.
     */
    private void updateTextureLayout() {
        int width = -1, height = -1;
        if (camera != null && sensorWidth != 0 && sensorHeight != 0) {
            if (displayOrientation % 180 == 0) {
                rotatedWidth = sensorWidth;
                rotatedHeight = sensorHeight;
            } else {
                rotatedWidth = sensorHeight;
                rotatedHeight = sensorWidth;
            }
            // Cross-multiplied aspect comparison: it is true when the preview is relatively wider
            // than the view, so the texture takes the full width and a reduced height.
            if (rotatedHeight * getWidth() < rotatedWidth * getHeight()) {
                height = getWidth() * rotatedHeight / rotatedWidth;
            } else {
                width = getHeight() * rotatedWidth / rotatedHeight;
            }
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            // Layout params are only reassigned on a change, because setLayoutParams requests a
            // new layout pass.
            if (width != params.width || height != params.height) {
                params.width = width;
                params.height = height;
                textureView.setLayoutParams(params);
            }
        }
    }

    private void startTimer() {
        // Does nothing if a timer is already running, so repeated starts keep a single counter.
        if (timerThread == null) {
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    elapsedSeconds = 0;
                    // The loop reads the field each time, so stopTimer ends it within about one
                    // second without an interrupt.
                    while (timerThread != null) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ++elapsedSeconds;
                    }
                    elapsedSeconds = 0;
                }
            });
            timerThread.start();
        }
    }

    /**
     * Does not interrupt the thread; the running thread notices the null field after its current
     * sleep and resets the count itself.
     */
    private void stopTimer() {
        timerThread = null;
        elapsedSeconds = 0;
    }

    /**
     * Casts the context to Activity, so the view must be created with an Activity context. The
     * recomputation runs only when the screen rotation changed, unless force is set.
     */
    private void setOrientation(boolean force) {
        Activity activity = (Activity) getContext();
        int rotation = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            // An unexpected rotation value is treated as 0.
            default:
                break;
        }
        if (force || displayRotation != rotation) {
            displayRotation = rotation;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Front cameras are mirrored, so the angle is reversed. Example: orientation 270 at
            // rotation 0 gives (270+0)%360 = 270, then (360-270)%360 = 90, and since 90 is a side
            // angle recordRotation is (90+180)%360 = 270.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = ((cameraInfo.orientation + rotation) % 360);
                displayOrientation = (360 - displayOrientation) % 360;
                recordRotation = displayOrientation % 180 != 0 ? (displayOrientation + 180) % 360 : displayOrientation;
            } else {
                // Back camera example: orientation 90 at screen rotation 90 gives (90-90+360)%360
                // = 0, and the same value is used for recording.
                displayOrientation = (cameraInfo.orientation - rotation + 360) % 360;
                recordRotation = displayOrientation;
            }
            // The listener can fire after teardown has set camera to null, so the camera is only
            // touched when present.
            if (camera != null) {
                camera.setDisplayOrientation(displayOrientation);
            }
            // A change between portrait and landscape swaps the preview dimensions, so the texture
            // size is refitted.
            updateTextureLayout();
        }
    }

    public CameraView initView(Context context, PhoneCameraDevice settings) {
        this.settings = settings;

        // The listener is only created here; showDefault enables it after the camera opens and
        // setStopCallback disables it.
        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    setOrientation(false);
                }
            }
        };

        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        // The texture starts as a 1x1 centered view until updateTextureLayout sizes it from the
        // chosen preview size; index 0 places it beneath the other children.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.CENTER;
        textureView.setLayoutParams(params);
        addView(textureView, 0);

        return this;
    }

    @Override
    public void refresh() {
        recordingStatusView.bindCamera(settings);
    }

    @Override
    public void setStopCallback(final FNPlayerView.StopCallback callback) {
        orientationListener.disable();
        // Wakes a caller blocked in takePicture or takeSnapshot; if its writer has not finished,
        // result[0] is still false and that call reports failure.
        synchronized (lock) {
            lock.notify();
        }
        if (camera != null) {
            if (isRecording()) {
                stopRecording();
            }
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }

        MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStopped();
                }
            }
        });
    }

    @Override
    public void setActive(boolean active) {
        // Forwards the active flag with the settings to the live-stream status view.
        liveStreamStatusView.updateStatus(settings, active);
    }

    @Override
    public boolean isConnected() {
        return camera != null;
    }

    @Override
    public void showDefault() {
        cameraId = findCameraIdByFacing(settings.getCameraType());
        if (cameraId == -1)
            return;

        try {
            camera = Camera.open(cameraId);
            setOrientation(true);
            orientationListener.enable();

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            // Largest non-square picture size; a square one is only used as fallback
            Camera.Size size = null;
            if (sizes != null) {
                long maxSize = 0;
                Camera.Size nondefaultSize = null;
                for (Camera.Size entry : sizes) {
                    // A square size is kept only when its area beats the largest non-square seen
                    // so far, and maxSize is not raised by squares. With only square sizes, the
                    // last one in the list is kept.
                    if (entry.width * entry.height > maxSize) {
                        if (entry.width != entry.height) {
                            maxSize = entry.width * entry.height;
                            nondefaultSize = entry;
                        } else {
                            size = entry;
                        }
                    }
                }
                // Any non-square size wins over a square one; when neither exists both stay null
                // and no picture size is set.
                if (nondefaultSize != null || size == null) {
                    size = nondefaultSize;
                }
            }
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
                parameters.setPictureFormat(ImageFormat.JPEG);
            }
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null) {
                // Continuous video focus is only requested when listed; otherwise the camera keeps
                // its default focus mode.
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }
            // Largest preview size of at most 1080 lines that is also a supported video size
            sizes = parameters.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
            size = null;
            Camera.Size videoSize = null;
            if (sizes != null) {
                long maxSize = 0;
                for (Camera.Size entry : sizes) {
                    // A null video list is treated as no restriction. contains works on size
                    // equality, so a preview size matches a video size with the same width and
                    // height. Example: with 2560x1440, 1920x1080 and 1280x720 allowed, 1440 lines
                    // is too tall and 1920x1080 is chosen.
                    if (videoSizes == null || videoSizes.contains(entry)) {
                        if (entry.height <= 1080) {
                            if (entry.width * entry.height > maxSize) {
                                maxSize = entry.width * entry.height;
                                // If no size qualifies, the earlier sensor values stay in place,
                                // which is 0 on a first open.
                                sensorWidth = entry.width;
                                sensorHeight = entry.height;
                                size = entry;
                                videoSize = entry;
                            }
                        }
                    }
                }
            }
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            if (videoSize != null) {
                recordWidth = videoSize.width;
                recordHeight = videoSize.height;
            } else {
                recordWidth = -1;
                recordHeight = -1;
            }

            // All parameter changes are applied in one call; a rejected combination throws
            // RuntimeException and is handled by the catch below.
            camera.setParameters(parameters);

            // The preview only starts now if the texture exists; otherwise
            // onSurfaceTextureAvailable starts it later.
            if (surfaceAvailable) {
                pendingStart = false;
                startPreviewOnTexture();
            } else {
                pendingStart = true;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            hideStatus();
        }
    }

    @Override
    public void hideStatus() {
        setStopCallback(null);
    }

    /**
     * The caller blocks until the writer thread sets result[1] or setStopCallback notifies the
     * lock. It returns the saved path on success, or false when the view is hidden, no camera is
     * open, the file cannot be created or the capture fails.
     */
    public CommandResult takePicture() {
        if (isShown() && camera != null) {
            // result[0] holds success and result[1] is the done flag; an array lets the inner
            // classes write to them.
            final boolean[] result = new boolean[2];
            final File file = createOutputFile(MyApplication.mediaPath, "JPG_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "jpg");
            if (file != null) {
                Camera.Parameters parameters = camera.getParameters();
                // JPEG rotation matches recordRotation, so photos come out turned the same way as
                // recordings.
                parameters.setRotation(recordRotation);
                camera.setParameters(parameters);
                try {
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] data, Camera camera) {
                            // The preview stops after a capture, so it is restarted before the
                            // slower file write runs on its own thread.
                            CameraView.this.camera.startPreview();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        FileOutputStream stream = new FileOutputStream(file);
                                        stream.write(data, 0, data.length);
                                        stream.close();
                                        FileManager.getInstance().notifyMediaScanner(file);
                                        result[0] = true;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A partly written file is removed so no broken JPEG
                                        // remains.
                                        file.delete();
                                        result[0] = false;
                                    }
                                    synchronized (lock) {
                                        result[1] = true;
                                        lock.notify();
                                    }
                                }
                            }).start();
                        }
                    });
                    // This blocks the calling thread until the writer thread or stop() notifies.
                    // result[1] is set under the lock before notify, as in takeSnapshot, so a
                    // writer that finishes before this wait does not leave the caller blocked.
                    synchronized (lock) {
                        if (!result[1]) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (result[0]) {
                    return new CommandResult(true).setParam(file.getAbsolutePath());
                }
                // Reached on any failure, so the file reserved by createOutputFile does not stay
                // behind empty.
                file.delete();
            }
        }
        return new CommandResult(false);
    }

    /**
     * Saves the frame the TextureView currently shows, not a camera capture, as a quality 100 JPEG
     * in a folder named by appending SNAPSHOT to mediaPath. The same lock and result-flag
     * handshake as takePicture blocks the caller.
     */
    public CommandResult takeSnapshot() {
        if (isShown() && camera != null) {
            final boolean[] result = new boolean[2];
            final File file = createOutputFile(MyApplication.mediaPath + "SNAPSHOT", "SNAPSHOT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "jpg");
            if (file != null) {
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        // The bitmap is read on the main thread because it comes from a view; a
                        // hidden texture yields null and leads to failure.
                        if (textureView.isShown()) {
                            bitmap = textureView.getBitmap();
                        }
                        final Bitmap finalBitmap = bitmap;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (finalBitmap != null) {
                                        FileOutputStream stream = new FileOutputStream(file, false);
                                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        // The bitmap is recycled right after compression because
                                        // nothing reads it afterwards.
                                        finalBitmap.recycle();
                                        stream.flush();
                                        stream.close();
                                        FileManager.getInstance().notifyMediaScanner(file);
                                        result[0] = true;
                                    } else {
                                        file.delete();
                                        result[0] = false;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    file.delete();
                                    result[0] = false;
                                }
                                synchronized (lock) {
                                    result[1] = true;
                                    lock.notify();
                                }
                            }
                        }).start();
                    }
                });
                synchronized (lock) {
                    if (!result[1]) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (result[0]) {
                    return new CommandResult(true).setParam(file.getAbsolutePath());
                }
                file.delete();
            }
        }
        return new CommandResult(false);
    }

    /**
     * Holds from creating the recorder in startRecording until releaseRecorder clears it.
     */
    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * Whole seconds counted by the timer thread, 0 when not recording; the count is not tied to
     * the recorder's own clock.
     */
    public CommandResult getRecordTime() {
        return new CommandResult(true).setRecordTime(elapsedSeconds);
    }

    /**
     * Refuses to start while a recorder or output file is already set. The camera is unlocked
     * before setCamera so MediaRecorder can use it, and the recorder calls follow its required
     * order: sources, output format, then size and encoders, output file, prepare, start.
     */
    public CommandResult startRecording() {
        if (isShown() && camera != null && recorder == null && outputFile == null) {
            File file = createOutputFile(MyApplication.mediaPath, "MOV_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "mp4");
            if (file != null) {
                // Stored before any recorder call so the failure path can delete the file.
                outputFile = file;
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation(recordRotation);
                camera.setParameters(parameters);
                try {
                    camera.unlock();

                    recorder = new MediaRecorder();
                    recorder.reset();
                    recorder.setCamera(camera);
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    if (recordWidth > 0 && recordHeight > 0) {
                        recorder.setVideoSize(recordWidth, recordHeight);
                    }
                    // Video bit rate in bits per second.
                    recorder.setVideoEncodingBitRate(5242880);
                    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setOutputFile(outputFile.getAbsolutePath());
                    recorder.setOrientationHint(recordRotation);
                    recorder.prepare();
                    recorder.start();

                    startTimer();
                    refresh();
                    return new CommandResult(true);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    // The file is deleted before releaseRecorder because releaseRecorder clears
                    // outputFile; camera.lock returns the camera to this view after the recorder
                    // gave it up.
                    outputFile.delete();
                    releaseRecorder();
                    camera.lock();
                }
            }
        }
        return new CommandResult(false);
    }

    public CommandResult stopRecording() {
        // Fails unless camera, recorder and output file are all set. MediaRecorder.stop throws
        // RuntimeException when no valid data was recorded, and that case deletes the file.
        if (camera != null && recorder != null && outputFile != null) {
            try {
                recorder.stop();

                // Kept in a local because releaseRecorder clears outputFile before the path is
                // returned.
                File output = outputFile;
                FileManager.getInstance().notifyMediaScanner(output);

                releaseRecorder();
                camera.lock();

                return new CommandResult(true).setParam(output.getAbsolutePath());
            } catch (RuntimeException e) {
                e.printStackTrace();
                outputFile.delete();

                releaseRecorder();
                camera.lock();
            }
        }
        return new CommandResult(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        hideStatus();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newMeasuredWidth = getMeasuredWidth();
        int newMeasuredHeight = getMeasuredHeight();
        if (lastMeasuredWidth != newMeasuredWidth || lastMeasuredHeight != newMeasuredHeight) {
            lastMeasuredWidth = newMeasuredWidth;
            lastMeasuredHeight = newMeasuredHeight;
            post(new Runnable() {
                @Override
                public void run() {
                    int actualWidth = getMeasuredWidth();
                    int actualHeight = getMeasuredHeight();
                    if (lastMeasuredWidth == actualWidth || lastMeasuredHeight == actualHeight) {
                        updateTextureLayout();
                    }
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surfaceAvailable = true;
        if (pendingStart && camera != null) {
            pendingStart = false;
            startPreviewOnTexture();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surfaceAvailable = false;
        hideStatus();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
