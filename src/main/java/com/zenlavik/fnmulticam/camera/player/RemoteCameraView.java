/*
 * Shows a remote camera's live stream with a loading overlay and a "no live streaming" text
 * layered over the player. startStream asks the camera for the stream address on a worker thread,
 * starts playback and arms a delayed retry; a main-thread handler either retries (message 0) or
 * gives up and shows the text (message 1). Player callbacks steer that loop: onPlaying cancels
 * retries and hides the overlay, onError and onCompleted schedule retries, and onCompleted gives
 * up after repeated retries. Most public setters pass straight through to the FNPlayerView and
 * return false when there is no player, as after the view is detached.
 */
package com.zenlavik.fnmulticam.camera.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RemoteCameraView extends StatusContainerView implements FNPlayerView.PlayerListener {
   private RemoteCameraHandler camera;
   private FNPlayerView player;
   /**
    * Retries since the last reset; onCompleted compares it with 2 to decide whether to give up,
    * and onPlaying, message 1 and startStream(true) reset it to 0.
    */
   private int retryCount;
   /**
    * Bound to the main looper, so messages sent from the stream worker thread are handled where
    * views may be touched. Message 0 retries the stream and message 1 ends retrying.
    */
   private Handler handler;
   private TextView statusText;
   /**
    * Black overlay with a centred spinner, shown while a stream is being set up or after a stop.
    */
   private LinearLayout loadingView;

   public RemoteCameraView(Context context, RemoteCameraHandler camera, RecordingStatusView rsv, LiveStreamStatusView lsv) {
      super(context, rsv, lsv);
      this.handler = new Handler(Looper.getMainLooper()) {
         @Override
         public void handleMessage(Message msg) {
            switch(msg.what) {
               // retry the stream while the player is visible
               case 0:
                  if (RemoteCameraView.this.player != null && RemoteCameraView.this.player.isShown()) {
                     // The count rises only when a retry actually runs; a message 0 that arrives
                     // while the player is hidden or gone does nothing and leaves the count
                     // unchanged.
                     ++RemoteCameraView.this.retryCount;
                     Logger.debug("RemoteCameraView", "Retry " + RemoteCameraView.this.retryCount + "times");
                     // false keeps retryCount, so onCompleted sees the retries accumulated so far.
                     RemoteCameraView.this.startStream(false);
                  }
                  break;
               // give up and show the "no live streaming" text
               case 1:
                  RemoteCameraView.this.retryCount = 0;
                  RemoteCameraView.this.statusText.setVisibility(View.VISIBLE);
                  // The fade-out runs only when the overlay is on screen and
                  // the player is visible; otherwise any pending animation is cleared so the
                  // overlay hides at once.
                  if (RemoteCameraView.this.loadingView.getVisibility() != View.GONE) {
                     if (RemoteCameraView.this.player != null && RemoteCameraView.this.player.isShown()) {
                        RemoteCameraView.this.loadingView.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), R.anim.loading_alpha_out));
                     } else {
                        RemoteCameraView.this.loadingView.setAnimation(null);
                     }

                     RemoteCameraView.this.loadingView.setVisibility(View.GONE);
                  }
                  break;
               default:
                  break;
            }

         }
      };
      // Stores the camera and builds the player and both overlays, so camera, player, statusText
      // and loadingView are all set once the constructor returns.
      this.setLiveStreamStatusView(camera);
   }

   /**
    * Maps the camera's fisheye mode string to a PlayerBase display constant; single_fisheye and
    * fisheye_ball both give the single-fisheye display. The settings map only gates the lookup by
    * holding a fisheye_mode entry, while the value comes from the camera. Returns -1 when the
    * entry is missing, the camera mode is null or the string is not recognised.
    */
   private int getFisheyeMode(HashMap<String, SettingItem> settings) {
      if (settings != null && settings.get("fisheye_mode") != null) {
         String fisheyeMode = this.camera.getFisheyeMode();
         if (fisheyeMode != null) {
            if (fisheyeMode.equals("single_fisheye")) {
               return PlayerBase.DISPLAY_SINGLE_FISHEYE;
            }

            if (fisheyeMode.equals("fisheye_ball")) {
               return PlayerBase.DISPLAY_SINGLE_FISHEYE;
            }

            if (fisheyeMode.equals("dual_fisheye")) {
               return PlayerBase.DISPLAY_DUAL_FISHEYE;
            }

            if (fisheyeMode.equals("half_dewarp")) {
               return PlayerBase.DISPLAY_HALF_DEWARP;
            }

            if (fisheyeMode.equals("full_dewarp")) {
               return PlayerBase.DISPLAY_FULL_DEWARP;
            }

            if (fisheyeMode.equals("normal")) {
               return PlayerBase.DISPLAY_NORMAL;
            }
         }
      }

      return -1;
   }

   // Creates a new file in the given directory, appending "(n)" to the name if it already exists.
   private File createUniqueFile(String path, String fileName, String type) {
      File directory = new File(path);
      if (!directory.exists() || !directory.isDirectory()) {
         // If the directory cannot be made no file can be created in it, so null is returned.
         if (!directory.mkdirs()) {
            return null;
         }
      }

      File photo = new File(path, fileName + "." + type);

      int suffix = 1;
      // Probes suffixes from 1 upward: SNAPSHOT_x.jpg, then SNAPSHOT_x(1).jpg, then
      // SNAPSHOT_x(2).jpg, until a free name is found.
      while (photo.exists()) {
         photo = new File(path, fileName + "(" + suffix + ")." + type);
         ++suffix;
      }

      try {
         // createNewFile returns false if another writer took the name between the check and the
         // create; that case, like an IOException, returns null rather than reusing an existing
         // file.
         if (photo.createNewFile()) {
            return photo;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * The rtsp transport is read after camera is set, so getRtspTransport sees the new connection.
    * In VR builds the player gets its display mode from getFisheyeMode, which may be -1; otherwise
    * the default live player is used.
    */
   public RemoteCameraView setLiveStreamStatusView(RemoteCameraHandler connection) {
      this.camera = connection;
      String rtspTransport = this.getRtspTransport();
      this.player = new FNPlayerView(this.getContext());
      this.player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      if (AppConfig.vrLive) {
         int displayMode = this.getFisheyeMode(this.camera.connection.settings);
         this.player.initPlayer(FNPlayerView.PlayerType.PLAYER_360_LIVE, displayMode, rtspTransport);
      } else {
         this.player.initPlayerDefault(FNPlayerView.PlayerType.PLAYER_IJK_LIVE, rtspTransport);
      }

      this.player.setOnPlayerListener(this);
      // Index 0 puts the player beneath the text and the overlay added after it, so both draw over
      // the video.
      this.addView(this.player, 0);
      this.statusText = new TextView(this.getContext());
      this.statusText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      this.statusText.setText(R.string.fn_msg_no_live_streaming);
      this.statusText.setTextColor(this.getResources().getColor(R.color.live_no_live_streaming));
      this.statusText.setTypeface(Typeface.DEFAULT_BOLD);
      this.statusText.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
      // GONE keeps the text hidden until message 1 arrives.
      this.statusText.setGravity(Gravity.CENTER);
      this.statusText.setVisibility(View.GONE);
      this.addView(this.statusText);
      this.loadingView = new LinearLayout(this.getContext());
      this.loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      this.loadingView.setBackgroundResource(R.color.black);
      this.loadingView.setGravity(Gravity.CENTER);
      // Hidden until startStream or setStopCallback shows it.
      this.loadingView.setVisibility(View.GONE);
      ProgressBar progressBar = new ProgressBar(this.getContext());
      // WRAP_CONTENT keeps the spinner at its natural size, centred by the
      // parent's gravity.
      progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      this.loadingView.addView(progressBar);
      this.addView(this.loadingView);
      this.refresh();
      return this;
   }

   @Override
   public void refresh() {
      if (!AppConfig.autoApply) {
         this.recordingStatusView.bindCamera(this.camera);
      }

   }

   @Override
   public void onProgress(long elapsed, long duration) {
   }

   @Override
   public void setStopCallback(FNPlayerView.StopCallback callback) {
      if (this.player != null) {
         // A queued retry is removed first so it cannot restart the stream right after the stop; a
         // pending message 1 is left alone.
         this.handler.removeMessages(0);
         this.player.stopPlayback(callback);
         MyApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
               // The overlay is shown only if not already visible, so a
               // fade-in that is still running is not restarted.
               if (RemoteCameraView.this.player != null && RemoteCameraView.this.loadingView.getVisibility() != View.VISIBLE) {
                  if (RemoteCameraView.this.player.isShown()) {
                     RemoteCameraView.this.loadingView.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), R.anim.loading_alpha_in));
                  } else {
                     RemoteCameraView.this.loadingView.setAnimation(null);
                  }

                  RemoteCameraView.this.loadingView.setVisibility(View.VISIBLE);
               }

            }
         });
      }

   }

   @Override
   public void setActive(boolean active) {
      // Forwards the active flag together with the camera, so the status view can show that
      // camera's state.
      this.liveStreamStatusView.updateStatus(this.camera, active);
   }

   public boolean setDisplayMode(int mode) {
      // Forwards to the player's setControlMode; the context must be an Activity or the cast
      // throws.
      return this.player != null && this.player.setControlMode((Activity)this.getContext(), mode);
   }

   public boolean setViewAngle(int horizontal, int vertical) {
      // Passes both angles to the player's dispatchTouch and returns its result.
      return this.player != null && this.player.dispatchTouch(horizontal, vertical);
   }

   public boolean setControlMode(Activity activity, int lensPos, int direction) {
      // Calls the player's setViewAngle with the activity, lens position and direction.
      return this.player != null && this.player.setViewAngle(activity, lensPos, direction);
   }

   public boolean setGestureListener(MDVRLibrary.IGestureListener listener) {
      return this.player != null && this.player.setGestureListener(listener);
   }

   @Override
   public boolean isConnected() {
      return this.player != null && this.player.isActive();
   }

   public boolean applyVrSettings(int vrSettings) {
      return this.player != null && this.player.applyVrSettings(vrSettings);
   }

   public boolean setViewport(int hex, int length) {
      return this.player != null && this.player.resetViewport(hex, length);
   }

   public boolean setViewMode(Activity activity, int lensPos, int direction) {
      // Calls the player's setDirectionAngle with the same arguments.
      return this.player != null && this.player.setDirectionAngle(activity, lensPos, direction);
   }

   public boolean setMirror(boolean isMirror) {
      // Calls the player's setAudioEnabled with the flag.
      return this.player != null && this.player.setAudioEnabled(isMirror);
   }

   @Override
   public void showDefault() {
      // true resets retryCount, so showing the view starts a fresh round of retries.
      this.startStream(true);
   }

   public boolean setDewarpMode(int mode) {
      // Calls the player's setZoomMode with the mode.
      return this.player != null && this.player.setZoomMode(mode);
   }

   public boolean setTouchMode(Activity activity, int x, int y) {
      // Calls the player's setVrFov with the activity and both values.
      return this.player != null && this.player.setVrFov(activity, x, y);
   }

   public boolean setVrOrientation(int orientation, int direction) {
      return this.player != null && this.player.setVrScale(orientation, direction);
   }

   @Override
   public void hideStatus() {
      // A null callback stops playback without notifying anyone, and the loading overlay is shown
      // again.
      this.setStopCallback((FNPlayerView.StopCallback)null);
   }

   /**
    * Hides the text and shows the overlay on the main thread, then queries the camera off it. A
    * stream entry starts playback and arms a retry; an error code or a missing or empty param list
    * sends message 1, which ends retrying and shows the text.
    */
   private void startStream(boolean isReset) {
      if (isReset) {
         this.retryCount = 0;
      }

      // Clears a queued retry so two attempts are not pending at once.
      this.handler.removeMessages(0);
      MyApplication.runOnMainThread(new Runnable() {
         @Override
         public void run() {
            RemoteCameraView.this.statusText.setVisibility(View.GONE);
            if (RemoteCameraView.this.player != null && RemoteCameraView.this.loadingView.getVisibility() != View.VISIBLE) {
               if (RemoteCameraView.this.player.isShown()) {
                  RemoteCameraView.this.loadingView.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), R.anim.loading_alpha_in));
               } else {
                  RemoteCameraView.this.loadingView.setAnimation(null);
               }

               RemoteCameraView.this.loadingView.setVisibility(View.VISIBLE);
            }

         }
      });
      (new Thread(new Runnable() {
         @Override
         public void run() {
            // Only the first entry of the param list is used: its "param" is the stream URL and
            // "rtsp_transport" the transport passed to the player.
            HashMap<String, Object> map = RemoteCameraView.this.camera.pollStatus();
            if (map.get("errorCode").equals(0)) {
               ArrayList<HashMap<String, Object>> param = (ArrayList)map.get("param");
               if (param != null && param.size() > 0) {
                  HashMap<String, Object> paramItem = (HashMap)param.get(0);
                  String url = (String)paramItem.get("param");
                  String rtspType = (String)paramItem.get("rtsp_transport");
                  // player becomes null if the view is detached during the poll; then the method
                  // returns without starting playback or showing the text.
                  if (RemoteCameraView.this.player != null) {
                     // retry if playback has not started within 10 seconds
                     RemoteCameraView.this.handler.sendEmptyMessageDelayed(0, 10000L);
                     // Arming the retry before prepareAndPlay means an onPlaying that fires
                     // quickly still finds the retry message and removes it.
                     RemoteCameraView.this.player.prepareAndPlay(url, rtspType);
                  }

                  return;
               }
            }

            RemoteCameraView.this.handler.sendEmptyMessage(1);
         }
      })).start();
   }

   /**
    * Applies the stored view mode, defaulting to 360 VR. For the 360, 4-in-1, ball and asteroid
    * modes, vrMode is passed as the second argument to the player call along with the stored
    * direction. Normal mode ignores vrMode and any other stored value changes nothing.
    */
   public void applyVrMode(int vrMode) {
      if (this.player != null) {
         int viewMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
         int zoom = Preferences.getInt("vr_settings", 0);
         int dir = Preferences.getInt("vr_direction", 0);
         if (viewMode == Preferences.ViewMode.MODE_NORMAL.ordinal()) {
            this.player.applyVrSettings(1);
         } else if (viewMode == Preferences.ViewMode.MODE_360_VR.ordinal()) {
            this.player.setVrScale(dir, vrMode);
            this.player.setZoomMode(zoom);
         } else if (viewMode == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            this.player.setVrScale(dir, vrMode);
            this.player.resetMotionSensor();
         } else if (viewMode == Preferences.ViewMode.MODE_BALL.ordinal()) {
            this.player.dispatchTouch(dir, vrMode);
            this.player.setZoomMode(PlayerBase.TYPE_NORMAL);
         } else if (viewMode == Preferences.ViewMode.MODE_ASTEROID.ordinal()) {
            this.player.resetViewport(dir, vrMode);
            this.player.setZoomMode(PlayerBase.TYPE_NORMAL);
         }
      }

   }

   public void showStreamOccupied() {
      // another client holds the camera's stream: stop retrying and show the "no live streaming" text
      this.handler.removeMessages(0);
      this.handler.sendEmptyMessage(1);
   }

   /**
    * Hides the overlay at once with no fade, unlike onPlaying.
    */
   public void hideConnectingImage() {
      MyApplication.runOnMainThread(new Runnable() {
         @Override
         public void run() {
            RemoteCameraView.this.loadingView.setVisibility(View.GONE);
         }
      });
   }

   public void releaseResources() {
      // Only the recording status timer is stopped here; the player itself is stopped in
      // onDetachedFromWindow.
      this.recordingStatusView.stopTimer();
   }

   public boolean isRecording() {
      // Returns the player's preparing state.
      return this.player != null && this.player.isPreparing();
   }

   /**
    * Writes the player's current frame bytes unchanged to a .jpg file under the media path's
    * SNAPSHOT folder, named with a yyyyMMddHHmmss timestamp. On success it returns the file's
    * absolute path. It fails when the player is missing or not shown, the frame is empty, no file
    * can be created, or the write throws.
    */
   public CommandResult takeSnapshot() {
      if (this.player != null && this.player.isShown()) {
         byte[] data = this.player.getFrameData();
         if (data.length > 0) {
            String path = MyApplication.mediaPath + "SNAPSHOT";
            String fileName = "SNAPSHOT_" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            File newFile = this.createUniqueFile(path, fileName, "jpg");
            if (newFile != null) {
               try {
                  FileOutputStream fos = new FileOutputStream(newFile);
                  fos.write(data, 0, data.length);
                  fos.close();
                  FileManager.getInstance().notifyMediaScanner(newFile);
                  return (new CommandResult(true)).setParam(newFile.getAbsolutePath());
               } catch (IOException e) {
                  e.printStackTrace();
                  // The half-written file is deleted so a failed snapshot leaves no file behind.
                  newFile.delete();
               }
            }
         }

         return new CommandResult(false);
      } else {
         return new CommandResult(false);
      }
   }

   public boolean getMotionSupport() {
      return this.player != null && this.player.getMotionSupport();
   }

   @Override
   public String getPlayPath() {
      return null;
   }

   public FNPlayerView.PlayerType getPlayerType() {
      return this.player != null ? this.player.getPlayerType() : null;
   }

   public String getRtspTransport() {
      return this.camera != null ? this.camera.getRtspTransport() : null;
   }

   @Override
   public void prepareToPlay() {
   }

   @Override
   public boolean isBusy() {
      return false;
   }

   @Override
   public void onPreparing() {
   }

   @Override
   public void onPlaying() {
      // Playback has started, so the pending retry is cancelled and the count reset.
      this.handler.removeMessages(0);
      this.retryCount = 0;
      // VR settings and the audio preference are applied only when the overlay was still showing,
      // so a later onPlaying after it is hidden does not apply them again.
      if (this.loadingView.getVisibility() != View.GONE) {
         if (this.player != null && this.player.isShown()) {
            this.loadingView.startAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_alpha_out));
         } else {
            this.loadingView.setAnimation(null);
         }

         this.loadingView.setVisibility(View.GONE);
         if (AppConfig.vrLive) {
            this.applyVrSettings();
         }

         if (AppConfig.liveMirror && this.player != null) {
            // The live_stream_mirror preference, on when unset, turns the player's audio on or
            // off.
            String micPref = Preferences.getString("live_stream_mirror", "on");
            boolean isOn = micPref.equals("on");
            this.player.setAudioEnabled(isOn);
         }
      }

   }

   @Override
   public void onPaused() {
   }

   @Override
   public void onStopped() {
   }

   @Override
   public void onError() {
      Logger.debug("RemoteCameraView", "Complete");
      // An error schedules a retry after 1 second, replacing any pending one. Unlike onCompleted
      // it never gives up, and the retry runs only while the player is shown.
      this.handler.removeMessages(0);
      this.handler.sendEmptyMessageDelayed(0, 1000L);
   }

   @Override
   public void onCloseRequested() {
   }

   @Override
   protected void onDetachedFromWindow() {
      if (this.player != null) {
         // With player null, later setters return false and a queued message 0 does nothing, since
         // the handler checks for a player.
         this.player.stopAsync();
         this.player = null;
      }

      super.onDetachedFromWindow();
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      if (changed) {
         // Text size is in pixels, at one tenth of the view width. For example, a 720 px
         // wide view gives 72 px text.
         this.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getWidth() / 10);
      }

   }

   @Override
   public void onCompleted() {
      // Gives up once at least two retries have run since the last reset, unless skipRetry is set;
      // otherwise it retries after 500 ms. For example, completions at retryCount 0 and 1 each
      // retry, raising it to 2, and the third completion sends message 1.
      if (!AppConfig.skipRetry && this.retryCount >= 2) {
         this.handler.sendEmptyMessage(1);
      } else {
         this.handler.removeMessages(0);
         this.handler.sendEmptyMessageDelayed(0, 500L);
      }

   }

   @Override
   public void onUserInteraction() {
   }

   @Override
   public void hideControls() {
   }

   public boolean isDewarped() {
      // Calls the player's resetMotionSensor and returns its result.
      return this.player != null && this.player.resetMotionSensor();
   }

   /**
    * Chooses the VR layout in priority order: the video fisheye mode in video mode, then the photo
    * fisheye mode in photo mode, then the stored display mode. Single-fisheye and both dewarp modes go
    * through applyVrMode; any other mode uses the default settings.
    */
   public void applyVrSettings() {
      if (this.player != null) {
         // Each preference absent from storage reads as 0.
         int displayMode = Preferences.getInt("vr_display_mode", 0);
         int zoom = Preferences.getInt("vr_settings", 0);
         int dir = Preferences.getInt("vr_direction", 0);
         int control = Preferences.getInt("vr_control", 0);
         Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
         String videoFisheyeMode = this.camera.getVideoFisheyeMode();
         String photoFisheyeMode = this.camera.getPhotoFisheyeMode();
         // The camera's current mode picks which fisheye string applies. half_dewarp sets the
         // scale and the stored zoom directly, while full_dewarp goes through applyVrMode, which
         // then acts on the stored view mode. A string that is not recognised gets settings 0
         // rather than the 1 used on the fallback path.
         if (this.camera.isVideoMode() && videoFisheyeMode != null) {
            if (videoFisheyeMode.equals("half_dewarp")) {
               this.player.setVrScale(dir, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
               this.player.setZoomMode(zoom);
            } else if (videoFisheyeMode.equals("full_dewarp")) {
               this.applyVrMode(Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
            } else if (videoFisheyeMode.equals("single_fisheye")) {
               this.player.applyVrSettings(1);
            } else if (videoFisheyeMode.equals("fisheye_ball")) {
               this.player.dispatchTouch(dir, Preferences.DisplayMode.MODE_BALL.ordinal());
               this.player.setZoomMode(PlayerBase.TYPE_NORMAL);
            } else {
               this.player.applyVrSettings(0);
            }
         } else if (this.camera.isPhotoMode() && photoFisheyeMode != null) {
            if (photoFisheyeMode.equals("half_dewarp")) {
               this.player.setVrScale(dir, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
               this.player.setZoomMode(zoom);
            } else if (photoFisheyeMode.equals("full_dewarp")) {
               this.applyVrMode(Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
            } else if (photoFisheyeMode.equals("single_fisheye")) {
               this.player.applyVrSettings(1);
            } else if (photoFisheyeMode.equals("fisheye_ball")) {
               this.player.dispatchTouch(dir, Preferences.DisplayMode.MODE_BALL.ordinal());
               this.player.setZoomMode(PlayerBase.TYPE_NORMAL);
            } else {
               this.player.applyVrSettings(0);
            }
         } else if (displayMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal()) {
            this.applyVrMode(displayMode);
         } else if (displayMode != Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal() && displayMode != Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal()) {
            this.player.applyVrSettings(1);
         } else {
            this.applyVrMode(displayMode);
         }

         // The stored control choice is used only when the player reports motion support;
         // otherwise touch control is forced.
         if (this.player.getMotionSupport()) {
            this.player.setControlMode((Activity)this.getContext(), control);
         } else {
            this.player.setControlMode((Activity)this.getContext(), Preferences.ControlType.CONTROL_TOUCH.ordinal());
         }
      }

   }
}
