/*
 * Plays a sequence of video clips, each in its own stacked VideoPlayerView, alongside a separate
 * sequence of audio clips in AudioPlayers, as one timeline bounded by trimStart and trimEnd. A
 * main-thread handler polls the active video player (message 0) and audio player (message 1) and
 * reports positions through VideoViewListener.onSeek. At a clip's end or at trimEnd it pauses that
 * player and advances to the next clip through onCompleted or onAudioCompleted. The player
 * callbacks drive that polling: onPlay and onStarted post the first message, while onPause,
 * onPaused and the error callbacks remove it. The editing status decides whether times are raw
 * positions in one clip or sums across trimmed clips, and the sync-pending flags make the next
 * resume restart from trimStart.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment.EditingStatus;
import com.alrivel.fnediting.clips.VideoClip;
import com.alrivel.fnediting.clips.VideoTrimClip;

import java.util.ArrayList;

public class FNVideoView extends FrameLayout implements AudioPlayer.PlaybackListener, VideoPlayerView.PlaybackListener {

    private Context context;

    /**
     * May be null; every call on it is guarded.
     */
    private VideoViewListener listener;

    /**
     * Read by every time conversion: STATUS_VIDEO_EDITING makes video times raw positions within
     * the clip, and STATUS_AUDIO does the same for audio; any other status uses the combined
     * trimmed timeline.
     */
    private EditingStatus editingStatus;

    /**
     * Playback bounds on the timeline chosen by editingStatus, in the players' position units
     * (milliseconds for MediaPlayer).
     */
    private int trimStart;
    private int trimEnd;

    /**
     * Parallel lists: player i plays clip i, in the order the clips were added.
     */
    private ArrayList<VideoPlayerView> videoPlayers = new ArrayList<>();
    private ArrayList<VideoClip> videoClips = new ArrayList<>();
    /**
     * Index of the active video clip, or -1 when no clip matched the last looked-up time.
     */
    private int currentVideoIndex = -1;

    private ArrayList<AudioPlayer> audioPlayers = new ArrayList<>();
    private ArrayList<VideoTrimClip> audioClips = new ArrayList<>();
    private int currentAudioIndex = -1;

    /**
     * True when the next resume must re-find the clip at trimStart and seek there; false when the
     * players already sit where playback should continue.
     */
    private boolean videoSyncPending = true;
    private boolean audioSyncPending = true;

    /**
     * Runs on the main looper, so polling and the listener calls it makes share the UI thread with
     * the player callbacks.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // VideoPlayer
                case 0:
                    if (currentVideoIndex != -1) {

                        // Position inside the active clip's media, converted with toVideoTime
                        // before it is compared with the trim bounds.
                        int videoUpdateTime = videoPlayers.get(currentVideoIndex).getCurrentPosition();
                        Logger.debug("FNVideoView", "videoUpdateTime : " + String.valueOf(videoUpdateTime));

                        if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {

                            // Before trimStart the listener is pinned to trimStart and polling
                            // continues without pausing.
                            if (toVideoTime(currentVideoIndex, videoUpdateTime) <= trimStart) {
                                if (listener != null) {
                                    listener.onSeek(trimStart);
                                }
                                // Reposting with no delay keeps polling back to back until
                                // onPause, onError, onStopped or the end of playback removes
                                // message 0.
                                updateHandler.sendEmptyMessage(0);
                            } else if (toVideoTime(currentVideoIndex, videoUpdateTime) >= trimEnd) {

                                if (listener != null) {
                                    listener.onSeek(trimEnd);
                                }

                                if (currentVideoIndex != -1) {
                                    videoPlayers.get(currentVideoIndex).pause();
                                    onCompleted();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onSeek(toVideoTime(currentVideoIndex, videoUpdateTime));
                                }
                                updateHandler.sendEmptyMessage(0);
                            }
                        } else {

                            if (toVideoTime(currentVideoIndex, videoUpdateTime) <= trimStart) {
                                if (listener != null) {
                                    listener.onSeek(trimStart);
                                }
                                updateHandler.sendEmptyMessage(0);
                            } else if (videoUpdateTime >= videoClips.get(currentVideoIndex).getEndTime()) {
                                if (listener != null) {
                                    // Example: with a first clip trimmed to 5000 and a second
                                    // starting at 1000, the second reaching its end time 4000
                                    // reports 5000 + 4000 - 1000 = 8000.
                                    listener.onSeek(toVideoTime(currentVideoIndex,videoClips.get(currentVideoIndex).getEndTime()));
                                }
                                videoPlayers.get(currentVideoIndex).pause();
                                onCompleted();
                            }else if (toVideoTime(currentVideoIndex, videoUpdateTime) >= trimEnd) {

                                if (listener != null) {
                                    listener.onSeek(trimEnd);
                                }

                                videoPlayers.get(currentVideoIndex).pause();
                                onCompleted();

                            } else {
                                if (listener != null) {
                                    listener.onSeek(toVideoTime(currentVideoIndex, videoUpdateTime));
                                }
                                updateHandler.sendEmptyMessage(0);
                            }
                        }
                    }
                    break;

                // AudioPlayer
                case 1:
                    // Audio polling mirrors the video case but calls onSeek only in STATUS_AUDIO;
                    // in the other statuses the video polling reports positions.
                    if (currentAudioIndex != -1) {

                        int audioUpdateTime = audioPlayers.get(currentAudioIndex).getCurrentPosition();
                        Logger.debug("FNVideoView", "audioUpdateTime : " + String.valueOf(audioUpdateTime));

                        if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {

                            if (toAudioTime(currentAudioIndex, audioUpdateTime) <= trimStart) {
                                updateHandler.sendEmptyMessage(1);
                            } else if (toAudioTime(currentAudioIndex, audioUpdateTime) >= trimEnd) {

                                if (currentAudioIndex != -1) {
                                    audioPlayers.get(currentAudioIndex).pause();
                                    onAudioCompleted();
                                }
                            } else {
                                updateHandler.sendEmptyMessage(1);
                            }
                        } else if (editingStatus == EditingStatus.STATUS_AUDIO) {

                            if (toAudioTime(currentAudioIndex, audioUpdateTime) <= trimStart) {
                                if (listener != null) {
                                    listener.onSeek(trimStart);
                                }
                                updateHandler.sendEmptyMessage(1);
                            } else if (toAudioTime(currentAudioIndex, audioUpdateTime) >= trimEnd) {

                                if (listener != null) {
                                    listener.onSeek(trimEnd);
                                }

                                audioPlayers.get(currentAudioIndex).pause();
                                onAudioCompleted();
                            } else {
                                if (listener != null) {
                                    listener.onSeek(toAudioTime(currentAudioIndex, audioUpdateTime));
                                }
                                updateHandler.sendEmptyMessage(1);
                            }
                        } else {
                            if (toAudioTime(currentAudioIndex, audioUpdateTime) <= trimStart) {
                                updateHandler.sendEmptyMessage(1);
                            } else if (audioUpdateTime >= audioClips.get(currentAudioIndex).getEndTime()) {
                                audioPlayers.get(currentAudioIndex).pause();
                                onAudioCompleted();
                            }else if (toAudioTime(currentAudioIndex, audioUpdateTime) >= trimEnd) {
                                audioPlayers.get(currentAudioIndex).pause();
                                onAudioCompleted();
                            } else {
                                updateHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                    break;
            }
        }
    };

    public FNVideoView(Context context) {
        super(context);
        // Each constructor keeps the context so that addVideoClip and addAudioClip can create
        // players later.
        this.context = context;
    }

    public FNVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FNVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * @param index Video Clip index
     * @param time  Time point
     * @return Video has been combined with total time
     */

    private int toVideoTime(int index, int time) {

        // Outside STATUS_VIDEO_EDITING, this maps a position in clip index onto the timeline as
        // the earlier clips' trimmed lengths plus the offset past this clip's start. Example:
        // trimmed lengths 5000 and 3000, with clip 1 starting at 1000, turn position 2500 in clip
        // 1 into 5000 + 2500 - 1000 = 6500.
        int totalTime = 0;

        for (int i = 0; i < index; i++) {
            totalTime += videoClips.get(i).getTrimDuration();
        }

        if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
            // In video editing the position already is the timeline value, so the summed total
            // goes unused.
            return time;
        } else {
            return totalTime + time - videoClips.get(index).getStartTime();
        }
    }

    /**
     * @param index Audio Clip index
     * @param time  Time point
     * @return Audio has been combined with total time
     */

    private int toAudioTime(int index, int time) {

        // Same mapping for audio clips, with STATUS_AUDIO returning the raw position.
        int totalTime = 0;

        for (int i = 0; i < index; i++) {
            totalTime += audioClips.get(i).getTrimDuration();
        }

        if (editingStatus == EditingStatus.STATUS_AUDIO) {
            return time;
        } else {
            return totalTime + time - audioClips.get(index).getStartTime();
        }
    }

    /**
     * @param time Total time
     * @return Video Clip index
     */

    private int findVideoIndex(int time) {

        // Walks the running clip end times and returns the first clip whose end is at or after
        // time, or -1 when the list is empty or time lies past the last end. Example: trimmed
        // lengths 5000 and 3000 give ends 5000 and 8000, so 5000 maps to clip 0, 5001 to clip 1
        // and 8001 to -1.
        int currentTime = 0;

        if (!videoClips.isEmpty()) {

            if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                // In video editing the first end is the clip's untrimmed length, so any position
                // in that clip's media falls in clip 0.
                currentTime = videoClips.get(0).getOriginalDuration();
            } else {
                currentTime = videoClips.get(0).getTrimDuration();
            }

            for (int i = 0; i < videoClips.size(); i++) {

                if (time <= currentTime) {
                    return i;
                } else {

                    if (i != videoClips.size() - 1) {
                        // The guard keeps the walk from reading past the last clip; later
                        // iterations then compare against the final end.
                        currentTime += videoClips.get(i + 1).getTrimDuration();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * @param time Total time
     * @return Audio Clip index
     */

    private int findAudioIndex(int time) {

        // Same search over audio clips, starting from the untrimmed length in STATUS_AUDIO.
        int currentTime = 0;

        if (!audioClips.isEmpty()) {

            if (editingStatus == EditingStatus.STATUS_AUDIO) {
                currentTime = audioClips.get(0).getOriginalDuration();
            }else{
                currentTime = audioClips.get(0).getTrimDuration();
            }

            for (int i = 0; i < audioClips.size(); i++) {

                if (time <= currentTime) {
                    return i;
                } else {

                    if (i != audioClips.size() - 1) {
                        currentTime += audioClips.get(i + 1).getTrimDuration();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * @param time Total time
     * @return The time on Video Clip baseline
     */

    private int toVideoClipTime(int time) {

        // Inverse of toVideoTime: it finds the clip holding time, subtracts the earlier trimmed
        // lengths and adds that clip's start. Example with the clips above: 6500 falls in clip 1,
        // giving 6500 - 5000 + 1000 = 2500.
        int currentTime = 0;
        int index = findVideoIndex(time);

        if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
            return time;
        } else {

            for (int i = 0; i < index; i++) {
                currentTime += videoClips.get(i).getTrimDuration();
            }

            // Outside video editing, time must fall inside a clip, because an index of -1 makes
            // this lookup throw; every caller here first gets a clip from findVideoIndex.
            return time - currentTime + videoClips.get(index).getStartTime();
        }
    }

    /**
     * @param time Total time
     * @return The time on Audio Clip baseline
     */

    private int toAudioClipTime(int time) {

        // Same inverse for audio, returning time unchanged in STATUS_AUDIO.
        int currentTime = 0;
        int index = findAudioIndex(time);

        if (editingStatus == EditingStatus.STATUS_AUDIO) {
            return time;
        } else {

            for (int i = 0; i < index; i++) {
                currentTime += audioClips.get(i).getTrimDuration();
            }

            return time - currentTime + audioClips.get(index).getStartTime();
        }
    }

    /**
     * Called by the active VideoPlayerView when it starts; posts message 0 to begin video polling.
     */
    @Override
    public void onPlay() {

        if (listener != null) {
            listener.onPlay();
        }

        updateHandler.sendEmptyMessage(0);
    }

    /**
     * Seeks the video clip holding the new start so its frame shows, but only flags the audio;
     * both flags make the next resume restart from trimStart.
     */
    public void setTrimStart(int trimStart) {

        int videoIndex = findVideoIndex(trimStart);
        int audioIndex = findAudioIndex(trimStart);

        this.trimStart = trimStart;

        if (videoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(videoIndex);

            if (videoPlayer != null) {
                videoPlayer.seekTo(toVideoClipTime(trimStart));
                videoPlayer.bringToFront();

                videoSyncPending = true;
            }
        }

        if (audioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(audioIndex);

            if (audioPlayer != null) {
                audioSyncPending = true;
            }
        }
    }

    /**
     * Forwards the fitted video size through onProgress.
     */
    @Override
    public void onSurfaceFit(int videoWidth, int videoHeight) {

        if (listener != null) {
            listener.onProgress(videoWidth, videoHeight);
        }
    }

    /**
     * The audio player is loaded at once, and the current index is re-found from trimStart with
     * the list as it now stands.
     */
    public void addAudioClip(VideoTrimClip clip) {

        AudioPlayer audioPlayer = new AudioPlayer(context, this);
        audioPlayer.setDataSource(clip.getPath());

        audioPlayers.add(audioPlayer);
        audioClips.add(clip);

        currentAudioIndex = findAudioIndex(trimStart);
    }

    public void addVideoClip(VideoClip clip) {

        VideoPlayerView videoPlayer = new VideoPlayerView(context, this);
        videoPlayer.setDataSource(clip.getPath());
        videoPlayer.setMute(clip.isMute());
        videoPlayers.add(videoPlayer);
        videoClips.add(clip);

        currentVideoIndex = findVideoIndex(trimStart);

        // Index 0 puts each new player beneath earlier children; bringToFront is what shows the
        // active clip.
        addView(videoPlayer, 0);
    }

    /**
     * Stops video polling when the video player pauses.
     */
    @Override
    public void onPause() {

        if (listener != null) {
            listener.onPause();
        }

        updateHandler.removeMessages(0);
    }

    /**
     * Like setTrimStart, this seeks the video to show the frame at the new end, while the pending
     * flags still send the next resume back to trimStart.
     */
    public void setTrimEnd(int trimEnd) {

        int videoIndex = findVideoIndex(trimEnd);
        int audioIndex = findAudioIndex(trimEnd);

        this.trimEnd = trimEnd;

        if (videoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(videoIndex);

            if (videoPlayer != null) {
                videoPlayer.seekTo(toVideoClipTime(trimEnd));
                videoPlayer.bringToFront();

                videoSyncPending = true;
            }
        }

        if (audioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(audioIndex);

            if (audioPlayer != null) {
                audioSyncPending = true;
            }
        }
    }

    /**
     * Called by AudioPlayer.play. In preview and audio modes the audio start is reported as
     * onPlay, and audio polling starts in every mode.
     */
    @Override
    public void onStarted() {

        if (listener != null) {
            // preview and audio mode
            if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_AUDIO) {
                listener.onPlay();
            }
        }

        updateHandler.sendEmptyMessage(1);
    }

    /**
     * Explicit seek on the timeline: it re-finds both clips, positions their players and clears
     * the pending flags, so the next resume continues from here instead of from trimStart.
     */
    public void seekTo(int time) {

        currentVideoIndex = findVideoIndex(time);
        currentAudioIndex = findAudioIndex(time);

        if (currentVideoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {
                videoPlayer.seekTo(toVideoClipTime(time));
                videoPlayer.bringToFront();

                videoSyncPending = false;
            }
        }

        if (currentAudioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(currentAudioIndex);

            if (audioPlayer != null) {
                audioPlayer.seekTo(toAudioClipTime(time));
                audioSyncPending = false;
            }
        }
    }

    /**
     * Called by AudioPlayer.pause, including the pauses made when polling hits an end; stops audio
     * polling.
     */
    @Override
    public void onPaused() {

        if (listener != null) {
            // preview and audio mode
            if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_AUDIO) {
                listener.onPause();
            }
        }

        updateHandler.removeMessages(1);
    }

    /**
     * Reached from the handler at a clip end or at trimEnd, and from AudioPlayer when the media
     * finishes. If another audio clip follows, it plays from its start time; otherwise polling
     * stops and the next resume restarts from trimStart.
     */
    @Override
    public void onAudioCompleted() {

        if (currentAudioIndex + 1 <= audioPlayers.size() - 1) {

            currentAudioIndex++;

            audioPlayers.get(currentAudioIndex).seekTo(audioClips.get(currentAudioIndex).getStartTime());
            audioPlayers.get(currentAudioIndex).play();

            updateHandler.sendEmptyMessage(1);
        } else {

            audioSyncPending = true;
            updateHandler.removeMessages(1);

            if (listener != null) {
                // preview and audio mode
                if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_AUDIO) {
                    listener.onFinish();
                }
            }
        }
    }

    /**
     * A failed audio load or playback is reported through onResume in preview and audio modes, and
     * audio polling stops.
     */
    @Override
    public void onAudioError() {

        if (listener != null) {
            // preview and audio mode
            if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_AUDIO) {
                listener.onResume();
            }
        }

        updateHandler.removeMessages(1);
    }

    /**
     * Stops video polling when the video player reports that it stopped.
     */
    @Override
    public void onStopped() {

        if (listener != null) {
            listener.onStop();
        }

        updateHandler.removeMessages(0);
    }

    /**
     * Needs a current audio clip; with an index of -1 the list lookup throws.
     */
    public AudioPlayer getAudioMediaPlayer() {
        return audioPlayers.get(currentAudioIndex);
    }

    /**
     * False when no video clip is current.
     */
    public boolean getMute() {

        boolean mute = false;

        if (currentVideoIndex != -1) {
            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {
                mute = videoPlayer.getMute();
            }
        }

        return mute;
    }

    public VideoPlayerView getVideoMediaPlayer() {
        return videoPlayers.get(currentVideoIndex);
    }

    /**
     * Video counterpart of onAudioCompleted. At the last clip it also pauses the current audio,
     * stops both polls and calls onFinish in every mode, so the end of the video ends the whole
     * playback.
     */
    @Override
    public void onCompleted() {

        if (currentVideoIndex + 1 <= videoPlayers.size() - 1) {

            currentVideoIndex++;

            // Each following clip starts from its own start time, not from a trim point.
            videoPlayers.get(currentVideoIndex).seekTo(videoClips.get(currentVideoIndex).getStartTime());
            videoPlayers.get(currentVideoIndex).play();
            videoPlayers.get(currentVideoIndex).bringToFront();

            updateHandler.sendEmptyMessage(0);
        } else {
            if (currentAudioIndex != -1) {
                audioPlayers.get(currentAudioIndex).pause();
            }

            videoSyncPending = true;
            audioSyncPending = true;
            updateHandler.removeMessages(0);
            updateHandler.removeMessages(1);

            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * A video error is reported through onResume, and video polling stops.
     */
    @Override
    public void onError() {

        if (listener != null) {
            listener.onResume();
        }

        updateHandler.removeMessages(0);
    }

    /**
     * Pauses the current players, then releases and drops all players and clips.
     */
    public void release() {

        if (currentVideoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                }
            }
        }

        if (currentAudioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(currentAudioIndex);

            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                }
            }
        }

        // The indices go to -1 before the lists are cleared, so the index-checking getters see no
        // current clip.
        currentVideoIndex = -1;
        currentAudioIndex = -1;

        videoSyncPending = true;
        audioSyncPending = true;

        if (!videoPlayers.isEmpty()) {
            for (VideoPlayerView videoPlayer : videoPlayers) {
                videoPlayer.release();
            }
            videoPlayers.clear();
        }

        if (!audioPlayers.isEmpty()) {
            for (AudioPlayer audioPlayer : audioPlayers) {
                audioPlayer.release();
            }
            audioPlayers.clear();
        }

        if (!videoClips.isEmpty()) {
            videoClips.clear();
        }

        if (!audioClips.isEmpty()) {
            audioClips.clear();
        }
    }

    /**
     * Starts or continues playback. When a pending flag is set, that track's clip is re-found at
     * trimStart and seeked there first; otherwise the current player continues from its position.
     */
    public void resume() {

        if (videoSyncPending) {
            currentVideoIndex = findVideoIndex(trimStart);
        }

        if (currentVideoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {

                if (videoSyncPending) {
                    videoPlayer.seekTo(toVideoClipTime(trimStart));
                    videoSyncPending = false;
                }

                // bringToFront after play makes the active clip the visible top child.
                videoPlayer.play();
                videoPlayer.bringToFront();
            }
        }

        if (audioSyncPending) {
            currentAudioIndex = findAudioIndex(trimStart);
        }

        if (currentAudioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(currentAudioIndex);

            if (audioPlayer != null) {

                if (audioSyncPending) {
                    audioPlayer.seekTo(toAudioClipTime(trimStart));
                    audioSyncPending = false;
                }

                audioPlayer.play();
            }
        }
    }

    /**
     * Pauses only players that are playing; AudioPlayer.pause reports onPaused, which stops audio
     * polling.
     */
    public void pause() {

        if (currentVideoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    videoPlayers.get(currentVideoIndex).pause();
                }
            }
        }

        if (currentAudioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(currentAudioIndex);

            if (audioPlayer != null) {

                if (audioPlayer.isPlaying()) {
                    audioPlayers.get(currentAudioIndex).pause();
                }
            }
        }
    }

    /**
     * False when no video clip is current.
     */
    public boolean isVideoPlaying() {

        boolean playing = false;

        if (currentVideoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {
                playing = videoPlayer.isPlaying();
            }
        }

        return playing;
    }

    public boolean isAudioPlaying() {

        boolean playing = false;

        if (currentAudioIndex != -1) {

            AudioPlayer audioPlayer = audioPlayers.get(currentAudioIndex);

            if (audioPlayer != null) {
                playing = audioPlayer.isPlaying();
            }
        }

        return playing;
    }

    /**
     * Changes how every later conversion and search maps times; indices that were already chosen
     * are not recomputed here.
     */
    public void setEditingStatus(EditingStatus editingStatus) {
        this.editingStatus = editingStatus;
    }

    /**
     * Only the current clip's player changes; the other clips keep the mute set in addVideoClip.
     */
    public void setMute(boolean mute) {

        if (currentVideoIndex != -1) {

            VideoPlayerView videoPlayer = videoPlayers.get(currentVideoIndex);

            if (videoPlayer != null) {
                videoPlayer.setMute(mute);
            }
        }
    }

    /**
     * Callbacks to the hosting screen; positions given to onSeek are on the timeline chosen by
     * editingStatus.
     */
    public interface VideoViewListener {
        void onPlay();

        /**
         * At the bounds the value is pinned to trimStart or trimEnd.
         */
        void onSeek(int currentPosition);

        void onProgress(int videoWidth, int videoHeight);

        void onPause();

        void onStop();

        void onFinish();

        void onResume();
    }

    public void setOnVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }
}
