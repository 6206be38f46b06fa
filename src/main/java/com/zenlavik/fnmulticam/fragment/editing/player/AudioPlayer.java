/*
 * Plays one audio file through a MediaPlayer and reports start, pause, completion and errors to a
 * PlaybackListener. setDataSource stores the path and loads it synchronously through loadSource,
 * after which play, pause, seekTo and the position queries act on that player directly. When
 * playback completes, the player is swapped for a fresh one loaded with the same path before the
 * listener is told. On an error or a failed load the player is released and left null, as release
 * also leaves it.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer mediaPlayer;

    private String dataSource;

    /**
     * Last position passed to seekTo, reapplied by the prepared callback.
     */
    private int seekPosition;

    private PlaybackListener listener;

    public interface PlaybackListener {

        void onStarted();

        void onPaused();

        void onAudioCompleted();

        void onAudioError();
    }

    public AudioPlayer(Context context, PlaybackListener listener) {

        createPlayer();
        this.listener = listener;
    }

    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Does nothing until a path is set; otherwise it resets the current player, or builds a new
     * one if an error left it null.
     */
    private void loadSource() {
        if (dataSource != null) {
            try {
                if (mediaPlayer == null) {
                    createPlayer();
                } else {
                    mediaPlayer.reset();
                }
                mediaPlayer.setDataSource(dataSource);
                // prepare blocks until the source is ready, so the player can start as soon as
                // this returns.
                mediaPlayer.prepare();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        // Start and pause at once so the player waits at the seek position

                        mediaPlayer.seekTo(seekPosition);
                        mediaPlayer.start();
                        mediaPlayer.pause();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // Replacing the player and reloading the same path leaves it ready to play
                        // from the start before the listener hears of completion.
                        mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        loadSource();

                        listener.onAudioCompleted();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        mediaPlayer.release();
                        mediaPlayer = null;
                        listener.onAudioError();

                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // call the completion listener.
                        return true;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();

                mediaPlayer.release();
                mediaPlayer = null;
                listener.onAudioError();
            }
        }
    }

    public void play() {

        // The listener hears onStarted after every start, including a resume from a pause.
        mediaPlayer.start();
        listener.onStarted();
    }

    public void seekTo(int position) {

        seekPosition = position;
        mediaPlayer.seekTo(position);
    }

    /**
     * A null path is ignored and the previous source is kept.
     */
    public void setDataSource(String path) {
        if (path != null) {
            dataSource = path;
            loadSource();
        }
    }

    public void pause() {

        mediaPlayer.pause();
        listener.onPaused();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
