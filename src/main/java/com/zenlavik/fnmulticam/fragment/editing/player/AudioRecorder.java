/*
 * Records microphone audio as AAC into MPEG-4 files under one directory, which the constructor
 * creates when absent. Each startRecording builds a new MediaRecorder writing to a freshly named
 * file, and a following stopRecording stops and releases it. getOutputPath still returns that
 * file's path after the stop, and getMaxAmplitude reads a level only while a recorder exists.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.media.MediaRecorder;

import com.zenlavik.common.Logger;

import java.io.File;
import java.util.UUID;

public class AudioRecorder {

    private String directory;
    private String outputPath;
    private MediaRecorder recorder;

    public AudioRecorder(String outputDirectory) {

        Logger.info("FNMediaRecorder", outputDirectory);

        directory = outputDirectory;

        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private String generateFileName() {
        // A random UUID name keeps each recording from overwriting an earlier one in the same
        // directory.
        return UUID.randomUUID().toString() + ".mp4";
    }

    public void startRecording() {
        try {
            recorder = new MediaRecorder();

            outputPath = new File(directory, generateFileName()).getAbsolutePath();
            recorder.setOutputFile(outputPath);

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The audio source is set before the output format and the encoder after it, as
            // MediaRecorder requires.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
            recorder.start();

        } catch (Exception e) {
            // A failure releases the recorder and clears it and the output path.
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            outputPath = null;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.setOnErrorListener(null);

            recorder.setPreviewDisplay(null);
            try {
                // stop throws if called in a state where it cannot stop; release still runs
                // and recorder is cleared.
                recorder.stop();
            } catch (IllegalStateException e) {
                Logger.error("FNMediaRecorder", "stopRecord");
            } catch (RuntimeException e) {
                Logger.error("FNMediaRecorder", "stopRecord");
            } catch (Exception e) {
                Logger.error("FNMediaRecorder", "stopRecord");
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Null after a failed start; stopRecording does not clear it, so the last recording's path
     * stays readable.
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Returns 0 when no recorder is active; otherwise MediaRecorder gives the largest amplitude
     * sampled since the previous call.
     */
    public int getMaxAmplitude() {
        int amplitude = 0;

        if (recorder != null) {
            amplitude = recorder.getMaxAmplitude();
        }

        return amplitude;
    }
}
