/*
 * Builds the pages of a media preview pager, one per PageItem, and chooses for each a video
 * player, a zoomable image view or a plain thumbnail from the file's type. Each page's root view
 * carries a PreviewHolder as its tag. The public methods walk the pager's current children through
 * that tag to stop players, switch display modes, toggle controls or refresh images. Player and
 * touch callbacks go to one PreviewListener and also switch whether the pager may change pages.
 * The locked flag keeps paging off after a photo touch ends. Most public methods do nothing until
 * setViewPager is called, but the page callbacks use the pager without a null check, so it must be
 * set before pages are touched or played.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.asha.vrlib.MDVRLibrary.IGestureListener;
import com.zenlavik.common.ScreenScaler;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraSource;
import com.zenlavik.fnmulticam.camera.player.RemoteCameraView;
import com.zenlavik.fnmulticam.error.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.CamType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.media.BitmapLoader.ImageSize;
import com.zenlavik.fnmulticam.media.TouchTracker;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.player.FNPlayerView.PlayerListener;
import com.zenlavik.fnmulticam.player.FNPlayerView.PlayerType;
import com.zenlavik.fnmulticam.player.PlayerBase;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView.OnVRImageListener;
import com.zenlavik.fnmulticam.widget.FNProgressBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {
	/**
	 * Per-page state kept as the page view's tag. position is the adapter index the page was built
	 * for, and isPlayingAt and onPageSelected match on it.
	 */
	private class PreviewHolder {
		public FileInfo item;
		public FNVRImageView vrImage;
		public ImageView thumbImage;
		public FNPlayerView playerView;
		public FNProgressBar progressBar;
		public int position;
	}
	/**
	 * Receives playback and interaction events from every page. Each call site checks for null, so
	 * the adapter runs without a listener.
	 */
	public interface PreviewListener {
		void onPlayerReady();
		void onPlayPrepare();
		void onPlayStop();
		void onPlayResume();
		void onPlayComplete();
		void onProgressChanged(FileInfo item, long position);
		void onScaleClick();
		void onImageInteract();
		void onPlayPaused();
		void onPlayError();
	}	
	private ArrayList<PageItem> items;	
	private Activity activity;
	private CameraDevice cameraController;
	private PreviewListener listener;
	/**
	 * Last value given to setFullScreen. instantiateItem applies it to pages built later.
	 */
	private boolean fullScreen = false;
	private FNViewPager viewPager;
	private ScreenScaler viewport;
	private FileManager mediaManager;	
	/**
	 * Replaced by a new TouchTracker on every ACTION_DOWN on a photo page and fed the following
	 * moves. One instance is shared by all pages.
	 */
	private TouchTracker gestureDetector;
	/**
	 * Changed only through setSelectionLocked while a pager exists. While true, the photo touch
	 * handler does not turn paging back on during a move or on release.
	 */
	private boolean locked = false;
	
	public PreviewPagerAdapter(Activity activity, ArrayList<PageItem> items, CameraDevice cameraController) {
		// Used to scale each inflated page view in instantiateItem.
		viewport = new ScreenScaler(activity, 1080, 1920, 0);						
		mediaManager = FileManager.getInstance();
		this.activity = activity;
		this.items = items;
		this.cameraController = cameraController;
	}
	
	@Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view as its key, so an identity check is enough.
        return view == object;
    }
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// Final because the click, player, touch and decode callbacks below all capture the
    	// holder.
    	final PreviewHolder holder = new PreviewHolder();
    	final FileInfo file = items.get(position).file;

    	// Inflated without a parent and attached to the container only at the end, after the
    	// holder is set as its tag.
    	View view = LayoutInflater.from(activity).inflate(R.layout.adapter_previewitem, null);
    	viewport.scaleView(view);
    	holder.vrImage = (FNVRImageView)view.findViewById(R.id.img_preview);
    	holder.thumbImage = (ImageView)view.findViewById(R.id.img_thumb);
    	holder.playerView = (FNPlayerView)view.findViewById(R.id.pv);
    	holder.progressBar = (FNProgressBar)view.findViewById(R.id.pb_loading);
    	holder.position = position;
    	holder.item = file;
    	
    	// Shared by the thumbnail, the player and the image view. It routes taps through
    	// updatePlaybackState, which decides whether to report a pause or a resume.
    	OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePlaybackState(holder);
			}    		
    	};
    	
    	if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
    		holder.thumbImage.setVisibility(View.GONE);
    		holder.vrImage.setVisibility(View.GONE);
    		
    		if (AppConfig.vrEnabled) {
	    		// displayMode stays -1 unless display modes are enabled. For example, a dual-cam
	    		// file gets DISPLAY_FULL_DEWARP, an undefined cam type gets DISPLAY_NORMAL and any
	    		// other type gets DISPLAY_HALF_DEWARP.
	    		int displayMode = -1;
	    		if (AppConfig.displayModeEnabled) {
	    			if (file.camType == CamType.TYPE_DUAL_CAM)
	    				displayMode = PlayerBase.DISPLAY_FULL_DEWARP;
	    			else if (file.camType == CamType.TYPE_NOT_DEFINE)
	    				displayMode = PlayerBase.DISPLAY_NORMAL;
	    			else
	    				displayMode = PlayerBase.DISPLAY_HALF_DEWARP;    		
	    		}
	    		
	    		// A file not present locally, with a camera attached, uses the streaming 360
	    		// player and the RTSP transport read from the camera's status panel. Otherwise the
	    		// local 360 player gets the computed display mode.
	    		if (cameraController != null && file.getFile().exists() == false) {
	    			String rtspTransportPort = null;
	    			RemoteCameraView cameraView = (RemoteCameraView)cameraController.getStatusPanel();
	    			if (cameraView != null) {
	    				rtspTransportPort = cameraView.getRtspTransport();
	    			}
	    			
	    			holder.playerView.initPlayerDefault(PlayerType.PLAYER_360, rtspTransportPort);
	    		} else {
	    			holder.playerView.initPlayer(PlayerType.PLAYER_360_LOCAL, displayMode, null);	    			
	    		}
	    		
    		} else {
    			// Without VR, updatePlayer picks the player type from local availability and the
    			// IJK setting.
    			updatePlayer(file, holder.playerView);
    		}
			
    		holder.playerView.setOnPlayerListener(new PlayerListener() {
				@Override
				public boolean isBusy() {
					// Reports busy only for a remote camera source, and then defers to the media
					// manager's isCameraFile check.
					if (cameraController != null && 
							cameraController.source == CameraSource.CAMERA_REMOTE) {
						return mediaManager.isCameraFile(cameraController, null);
					}
					return false;
				}
    
				@Override
				public void onPlaying() {					
					// Paging is turned off while a video plays so swipes reach the player. Stop,
					// error, completion and pause turn it back on.
					viewPager.setCanSelect(false);
					// 360 players handle their own touch gestures, so a tap listener is attached
					// here to toggle controls the same way the click listener does.
					if (holder.playerView.getPlayerType() == PlayerType.PLAYER_360 || holder.playerView.getPlayerType() == PlayerType.PLAYER_360_LOCAL) {
						holder.playerView.setGestureListener(new IGestureListener() {
							@Override
							public void onClick(MotionEvent motionEvent) {
								updatePlaybackState(holder);
							}
						});
					}
					
					if (listener != null) {
						listener.onPlayResume();
					}
					setLoadingState(holder, false);
				}

				@Override
				public void onStopped() {
					// Stop, error and completion share one sequence: report the specific event,
					// re-enable paging, hide the spinner, report a resume with progress 0, then
					// re-pick the player type.
					if (listener != null) {
						listener.onPlayStop();
					}					
					viewPager.setCanSelect(true);
					setLoadingState(holder, false);
					
					if (listener != null) {
						listener.onPlayResume();
						listener.onProgressChanged(holder.item, 0);
					}
					// Re-running updatePlayer after playback ends switches the page to a local
					// player if the file was downloaded while it was streaming.
					updatePlayer(holder.item, holder.playerView);
				}
				
				@Override
				public void onError() {
					if (listener != null) {
						listener.onPlayError();
					}
					viewPager.setCanSelect(true);
					setLoadingState(holder, false);					
										
					if (listener != null) {
						listener.onPlayResume();
						listener.onProgressChanged(holder.item, 0);
					}					
					updatePlayer(holder.item, holder.playerView);
				}
    			
				@Override
				public void onCompleted() {
					if (listener != null) {
						listener.onPlayComplete();
					}
					viewPager.setCanSelect(true);
					setLoadingState(holder, false);
					
					if (listener != null) {
						listener.onPlayResume();
						listener.onProgressChanged(holder.item, 0);
					}					
					updatePlayer(holder.item, holder.playerView);
				}

				@Override
				public void onProgress(long currentTime, long totalTime) {
					if (listener != null) {
						listener.onProgressChanged(holder.item, currentTime);
					}
				}
				
				@Override
				public String getPlayPath() {
					// Resolves the play source in order. First the local file path. If cacheReady,
					// the http streaming path from authenticating the parent's path, or the file's
					// own path when it is downloadable, with a null result turned into an empty
					// string. In any other case an error toast is shown and null is returned.
					String url = null;
					if (file.getFile().exists()) {
						url = file.getFile().getAbsolutePath();
					}
					else if (file.cacheReady == true) {
						// When the file has a parent, the parent's path is authenticated rather
						// than the file's own.
						if (cameraController != null && file.parent != null) {
				    		url = cameraController.authenticate(file.parent.path, "http").streamingPath;
				    		if (url == null) {
				    			url = "";
				    		}
						}
						else if (cameraController != null && file.isDownloadable()) {
							url = cameraController.authenticate(file.path, "http").streamingPath;
				    		if (url == null) {
				    			url = "";
				    		}
						}
						else {
							ErrorMessages.showErrorToast(-103, 0);
						}
					}
					else {
						ErrorMessages.showErrorToast(-13, 0);
					}
					return url;
				}

				@Override
				public void prepareToPlay() {
					if (listener != null) {
						listener.onPlayPrepare();
					}					
					// prepareToPlay notifies the listener before showing the spinner, while
					// onPreparing only shows it.
					setLoadingState(holder, true);
				}

				@Override
				public void onPreparing() {
					setLoadingState(holder, true);
				}
				
				
				@Override
				public void onUserInteraction() {
					if (listener != null) {
						listener.onImageInteract();
					}
				}

				@Override
				public void hideControls() {
					// A request to hide controls is reported to the listener as onPlayPaused.
					if (listener != null) {
						listener.onPlayPaused();
					}
				}

				@Override
				public void onPaused() {
					viewPager.setCanSelect(true);
					if (listener != null) {
						listener.onPlayResume();
					}
				}

				@Override
				public void onCloseRequested() {
					if (listener != null) {
						// A close request from the player is reported as onPlayerReady.
						listener.onPlayerReady();
					}					
				}    			
    		});
    		
    		// The thumbnail is shown inside the player before playback. The default video drawable
    		// is used when no thumbnail file exists.
    		if (file.getThumbFile().exists()) {
    			holder.playerView.getThumbImage().setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
    		}
    		else {
    			holder.playerView.getThumbImage().setImageResource(R.drawable.file_default_video);
    		}
    		holder.playerView.getThumbImage().setOnClickListener(clickListener);
    		holder.playerView.setOnClickListener(clickListener);
    		holder.playerView.setOnScaleClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onScaleClick();
					}
				}
    		});
    		
    		//set full screen flag
    		holder.playerView.setFullScreen(fullScreen);
    		// Controls start out visible on every new video page.
    		holder.playerView.setControllerShown(true);
    		
    		holder.playerView.setVisibility(View.VISIBLE);
    	}    	
    	else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
    		holder.playerView.setVisibility(View.GONE);
    		
    		// Photo pages get a scalable image view. Its taps, scale button and image changes go
    		// to the same listener paths as video pages.
    		holder.vrImage.setScalable(true);
    		holder.vrImage.setOnClickListener(clickListener);
    		holder.vrImage.setOnScaleClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onScaleClick();
					}
				}
    		});
    		
    		//set full screen flag
    		holder.vrImage.setFullScreen(fullScreen);
    		holder.vrImage.setControllerShown(true);
    		
    		holder.vrImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					FNVRImageView imageView = (FNVRImageView)v;
					// Decides, per touch event, whether the pager may take the swipe away from the
					// image.
					switch (event.getAction()) {
						// Each press starts a fresh tracker and blocks paging until a move shows
						// the image is already at the edge being dragged toward.
						case MotionEvent.ACTION_DOWN:
							//get instance of touch tracker
							gestureDetector = new TouchTracker(v.getContext());
							//track the motion
							gestureDetector.trackTouch(event);
							
							viewPager.setCanSelect(false);
							break;
						case MotionEvent.ACTION_MOVE:														
							//track the motion
							gestureDetector.trackTouch(event);							
							// During an active gesture such as a pinch, the parent is told not to
							// intercept, so the pager cannot steal the touch.
							if (imageView.isGestureActive()) {
								imageView.requestDisallowInterceptTouchEvent(true);
							}
							else if (((gestureDetector.isLeft() == true && imageView.getImgRight() <= imageView.getWidth()) || 
									(gestureDetector.isRight() == true && imageView.getImgLeft() >= 0)) && 
									locked == false) {
								viewPager.setCanSelect(true);
							}							
							break;
						case MotionEvent.ACTION_UP:
							if (locked == false) {
								viewPager.setCanSelect(true);
							}
							break;
					}
					// Returns false so the image view still handles the event itself after this
					// tracking.
					return false;
				} 			
    		});
    		
    		holder.vrImage.setOnVRImageListener(new OnVRImageListener() {
				@Override
				public void onChanged() {
					if (listener != null) {
						listener.onImageInteract();
					}					
				}
    		});
    		
    		// A local photo is decoded off the main thread, sized to the screen, then set on the
    		// main thread.
    		if (file.getFile().exists()) {
    			holder.thumbImage.setVisibility(View.GONE);
    			holder.vrImage.setVisibility(View.VISIBLE);
    			new Thread(new Runnable() {
					@Override
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
				    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						final ImageSize imageSize = BitmapLoader.createImageThumbnail(file.getFile().getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
						if (imageSize != null) {
							MyApplication.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									// If the page is no longer shown when decoding ends, the
									// bitmap is not applied.
									if (holder.vrImage.isShown()) {
										holder.vrImage.setImage(imageSize.bitmap, file.resolution);
										holder.vrImage.setGestureListener(new IGestureListener() {
											@Override
											public void onClick(MotionEvent e) {
												updatePlaybackState(holder);
											}											
										});
									}
								}
							});							
						}						
					}					
				}).start();
    		}
    		else {
    			// A photo not yet local shows its thumbnail, or the default photo drawable,
    			// instead of the image view.
    			holder.vrImage.setVisibility(View.GONE);
    			if (file.getThumbFile().exists()) {
    				holder.thumbImage.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
    			}
    			else {
    				holder.thumbImage.setImageResource(R.drawable.file_default_photo);
    			}
    			holder.thumbImage.setOnClickListener(clickListener);
        		holder.thumbImage.setVisibility(View.VISIBLE);
        		
        		// If the page is already the pager's current item when built, it is marked
        		// selected and a copy is requested, as onPageSelected would do. The selected flag
        		// stops repeat requests until destroyItem, onPageSelected or pauseAndReset clears
        		// it with addDevice(item, false).
        		if (holder.item.selected == false && holder.item.getFile().exists() == false && viewPager != null
        				&& viewPager.getCurrentItem() == position) {
        			holder.item.selected = true;
        			
        			if (cameraController != null) {
        				cameraController.copyFile(holder.item, true, -1, true);
        			}
        		}
    		}    		
    	}    	
    	else {
    		// Any other type shows only a thumbnail: the thumb file if present, the folder icon
    		// for folders, otherwise a transparent color.
    		holder.vrImage.setVisibility(View.GONE);
    		if (file.getThumbFile().exists()) {
    			holder.thumbImage.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
    		}
    		else if (file.fileType == FileInfo.FileType.TYPE_FOLDER){
    			holder.thumbImage.setImageResource(R.drawable.file_defalut_folder);
    		}
    		else {
    			holder.thumbImage.setImageResource(R.color.transparent);
    		}
    		holder.thumbImage.setOnClickListener(clickListener);
    		holder.thumbImage.setVisibility(View.VISIBLE);
    	}
    	// Every method that walks the pager's children reads the holder back from this tag.
    	view.setTag(holder);
       	container.addView(view);
       	
       	return view;
    }
    
	@Override
	public int getItemPosition(Object object){
	    // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which
	    // onPageSelected relies on after refreshIfChanged.
	    return POSITION_NONE;
	} 

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	View view = (View)object;
    	PreviewHolder holder = (PreviewHolder)view.getTag();
    	if (holder != null && holder.item != null) {
    		// A running video is stopped asynchronously. A selected photo is released with
    		// addDevice(item, false), undoing the copy request made when it was selected.
    		if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO && 
    				holder.playerView.isStopped() == false) {
    			holder.playerView.stopAsync();
    		}
    		
    		if (cameraController != null && holder.item.fileType == FileInfo.FileType.TYPE_PHOTO && holder.item.selected == true) {
    			holder.item.selected = false;
    			cameraController.addDevice(holder.item, false);
    		}
    	}
    	container.removeView(view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

	/**
	 * The spinner is shown or hidden only while the page's player view is on screen.
	 */
	private void setLoadingState(PreviewHolder holder, boolean busy) {
		if (holder != null) {
			if (busy == true) {
				if (holder.playerView != null && holder.playerView.isShown()) {
					holder.progressBar.showProgress();
				}
			}
			else {
				if (holder.playerView.isShown()) {
					holder.progressBar.hideProgress();
				}				
			}
		}
	}    	
	
    /**
     * Re-initialises the player only when the wanted type differs from the current one. Example:
     * with VR on, a file that now exists locally and a current type of PLAYER_360 gives
     * PLAYER_360_LOCAL, and a page already local is left alone. With neither VR nor IJK enabled,
     * the type is always PLAYER_IJK.
     */
    private void updatePlayer(FileInfo file, FNPlayerView playView) {
    	String rtspTransportPort = null;
    	if (cameraController != null) {
			RemoteCameraView cameraView = (RemoteCameraView)cameraController.getStatusPanel();
			if (cameraView != null) {
				rtspTransportPort = cameraView.getRtspTransport();
			}
    	}
    	
    	if (AppConfig.vrEnabled) {
    		if (file.getFile().exists() && playView.getPlayerType() != PlayerType.PLAYER_360_LOCAL) {
    			playView.initPlayerDefault(PlayerType.PLAYER_360_LOCAL, rtspTransportPort);
    		}
    		else if (!file.getFile().exists() && playView.getPlayerType() != PlayerType.PLAYER_360) {
    			playView.initPlayerDefault(PlayerType.PLAYER_360, rtspTransportPort);
    		}
    	}    		
    	else if (AppConfig.ijkEnabled) {
    		if (file.getFile().exists() && playView.getPlayerType() != PlayerType.PLAYER_LOCAL) {
    			playView.initPlayerDefault(PlayerType.PLAYER_LOCAL, rtspTransportPort);
    		}
    		else if (!file.getFile().exists() && playView.getPlayerType() != PlayerType.PLAYER_IJK) {
    			playView.initPlayerDefault(PlayerType.PLAYER_IJK, rtspTransportPort);
    		}
    	}
    	else {
    		if (playView.getPlayerType() != PlayerType.PLAYER_IJK) {
    			playView.initPlayerDefault(PlayerType.PLAYER_IJK, rtspTransportPort);
    		}
    	}
    }
    
    /**
     * Turns a tap into a listener event. For video, onPlayPaused fires when the seek bar is shown
     * and the player is either stopped or showing its sub-seek, and onPlayResume fires otherwise.
     * For a photo, onPlayPaused fires when its controller is visible. Other types do nothing.
     */
    private void updatePlaybackState(PreviewHolder holder) {
    	if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) { //if video
	    	if (holder.playerView.isSeekShown() && (holder.playerView.isStopped() || holder.playerView.isSubSeekShown())) {
	    		if (listener != null) {
	    			listener.onPlayPaused();
	    		}
			}
			else {
				if (listener != null) {
		    		listener.onPlayResume();
		    	}    					
			}
	    }
		else if (holder.item.fileType == FileInfo.FileType.TYPE_PHOTO){ //if image
			if (holder.vrImage.isControllerVisible()) { //showing
				if (listener != null) {
    				listener.onPlayPaused();
    			}
			}
			else { //hiding
				if (listener != null) {
    				listener.onPlayResume();
    			}
			}
		}
    }
    
    /**
     * Only pages whose item equals the given file and whose thumbnail file exists are updated. A
     * photo page's thumbnail view is also made visible.
     */
    public void refreshThumbnail(FileInfo file) {
    	if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.equals(file)) {
					if (file.getThumbFile().exists()) {
						if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) {
							holder.playerView.getThumbImage().setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
						}
						else if (holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
							holder.thumbImage.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
			    			holder.thumbImage.setVisibility(View.VISIBLE);
						}					
					}
				}
			}
		}
    }
    
    /**
     * Acts only on the DOWNLOADED status. A video page re-picks its player only when stopped, so
     * ongoing playback is not replaced. A photo page switches from thumbnail to image view and
     * decodes the file the same way instantiateItem does.
     */
    public void onDownloadStateChanged(final FileInfo file, long downloadSize, long speed, TransferStatus status) {
    	if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				final PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.equals(file)) {
					if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
						if (holder.playerView.isStopped() && status == TransferStatus.DOWNLOADED) {
							updatePlayer(holder.item, holder.playerView);
						}
					}
					else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
						if (status == TransferStatus.DOWNLOADED && file.getFile().exists()) {
							holder.thumbImage.setVisibility(View.GONE);
			    			holder.vrImage.setVisibility(View.VISIBLE);
			    			new Thread(new Runnable() {
								@Override
								public void run() {
									DisplayMetrics metrics = new DisplayMetrics();
							    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
									final ImageSize imageSize = BitmapLoader.createImageThumbnail(file.getFile().getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
									if (imageSize != null) {
										MyApplication.runOnMainThread(new Runnable() {
											@Override
											public void run() {
												if (holder.vrImage.isShown()) {
													holder.vrImage.setImage(imageSize.bitmap, file.resolution);
													holder.vrImage.setGestureListener(new IGestureListener() {
														@Override
														public void onClick(MotionEvent e) {
															updatePlaybackState(holder);
														}											
													});
												}
											}
										});							
									}				
								}					
							}).start();
						}
					}
				}
			}
		}
    }
    
    public void setListener(PreviewListener listener) {
		this.listener = listener;
	}
    
    public void setViewPager(FNViewPager viewPager) {
		this.viewPager = viewPager;
	}    
    
	/**
	 * Without a pager this does nothing, and the locked flag keeps its old value.
	 */
	public void setSelectionLocked(boolean locked) {
		if (viewPager != null) {			
			viewPager.setCanSelect(!locked);
			this.locked = locked;
		}		
	}    		
    
    public boolean isSelectable() {
    	// With no pager attached, selection is reported as allowed.
    	return viewPager == null || viewPager.isCanSelect(); 
	}
    
    /**
     * Stops at the first child whose holder has the given position. It returns false when that
     * page is not among the current children or its player is neither playing nor preparing.
     */
    public boolean isPlayingAt(int position) {
        boolean isPlaying = false;
        if (viewPager != null) {
            for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
                PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
                if (holder != null && holder.position == position) {
                    if (holder.playerView != null && holder.playerView.isPlayingOrPreparing()) {
                        isPlaying = true;
                    }
                    break;
                }
            }
        }
        return isPlaying;
    }    
	
    /**
     * For the selected page with a camera attached, a GPS-pending video or photo is added to the
     * media manager at once when no video is active, or queued as pending when GPS is enabled. A
     * photo not yet local is copied once. Every other page has its video stopped, and if it is a
     * photo, its zoom reset and its selection released.
     */
    public void onPageSelected(int position) {
		if (viewPager != null) {			
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null) {
					if (holder.position == position) {	//if is the selected
						if (cameraController != null) {
							if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO || holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
								if (holder.item.isGpsPending() == true && hasActiveVideo() == false) {
									mediaManager.addItem(cameraController, holder.item, true, -2);
								}
								else if (AppConfig.gpsEnabled && holder.item.isGpsPending() == true) {
									mediaManager.enqueuePending(holder.item, true);
								}
							}						
							
							if (holder.item.fileType == FileInfo.FileType.TYPE_PHOTO && holder.item.selected == false && holder.item.getFile().exists() == false) {
								holder.item.selected = true;
								cameraController.copyFile(holder.item, true, -1, true);
							}
						}
					}
					else {	//if not the selected
						if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO && holder.playerView.isStopped() == false) {
							holder.playerView.stop();
						}
						
						if (holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
							if (holder.vrImage.isZoomed()) {
								holder.vrImage.fitToScreen();
							}
							
							if (holder.vrImage.refreshIfChanged()) {
								// Because getItemPosition returns POSITION_NONE, this rebuilds
								// every page, including the one just selected.
								notifyDataSetChanged();
							}
							
							if (cameraController != null && holder.item.selected == true) {
								holder.item.selected = false;
								cameraController.addDevice(holder.item, false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows or hides controls on every current video and photo page. Other types are skipped.
	 */
	public void setControllerVisible(boolean visible) {
		if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) {
					if (visible == true) {
						holder.playerView.setControllerShown(true);
					}
					else {
						holder.playerView.setControllerShown(false);
					}
				}
				else if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
					if (visible == true) {
						holder.vrImage.setControllerShown(true);
					}
					else {
						holder.vrImage.setControllerShown(false);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the motion support of the first video page found among the children, not a
	 * combination over all pages.
	 */
	public boolean hasVideoMotion() {
		if (viewPager != null) {						
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) {
					return holder.playerView.getMotionSupport();
				}
			}
		}
		return false;
	}
	    
    /**
     * The same mode index goes to a video page's zoom mode or to a photo page's display mode.
     */
    public void applyDisplayMode(int mode) {
    	if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null) {
					if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) {
						if (holder != null && holder.playerView != null) {
				    		holder.playerView.setZoomMode(mode);
				    	}
					}
					else if (holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
						if (holder.vrImage != null) {
							holder.vrImage.setDisplayModeByIndex(mode);
						}
					}
				}				
			}
		}
    }
    
    public void setFullScreen(boolean fullScreen) {
    	// Stored first so pages built later pick up the value, then applied to the current pages.
    	this.fullScreen = fullScreen;
    	if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) {
					holder.playerView.setFullScreen(fullScreen);
				}
				else if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
					holder.vrImage.setFullScreen(fullScreen);
				}
			}
		}
    }
    
    //public functions
    public boolean hasPhotoMotion() {
    	// Like hasVideoMotion, this answers from the first photo page found and returns false when
    	// none is present.
    	if (viewPager != null) {						
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
					return holder.vrImage.getMotionSupport();
				}
			}
		}
		return false;
    }
    
    /**
     * True when any page's player is active or has a play pending, whatever the page's file type.
     */
    public boolean hasActiveVideo() {
		if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.playerView != null && (holder.playerView.isActive() || holder.playerView.playPending)) {
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Calls stop on every current video page whose player is not already stopped.
     */
    public void pauseAllVideos() {
    	if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {				
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null && holder.item.fileType == FileInfo.FileType.TYPE_VIDEO && 
						holder.playerView.isStopped() == false) {
					holder.playerView.stop();
				}
			}
		}
    }
    
    /**
     * Returns true if at least one video was stopped. Selected photo pages are released with
     * addDevice(item, false) but do not count toward the result.
     */
    public boolean pauseAndReset() {
		boolean hasActive = false;
		
		if (viewPager != null) {			
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null) {		
					if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO && holder.playerView.isStopped() == false) {
						holder.playerView.stop();
						hasActive = true;
					}
					else if (cameraController != null && holder.item.fileType == FileInfo.FileType.TYPE_PHOTO && holder.item.selected == true) {
						holder.item.selected = false;
						cameraController.addDevice(holder.item, false);
					}
				}
			}
		}
		return hasActive;
	}
    
    /**
     * Reapplies display settings to video pages and VR settings to photo pages. It also reattaches
     * the photo tap listener so taps again go through updatePlaybackState.
     */
    public void resumeAllViews() {
    	if (viewPager != null) {
			for (int xa = 0; xa < viewPager.getChildCount(); xa++) {
				final PreviewHolder holder = (PreviewHolder)viewPager.getChildAt(xa).getTag();
				if (holder != null && holder.item != null) {
					if (holder.item.fileType == FileInfo.FileType.TYPE_VIDEO) {
						if (holder != null && holder.playerView != null) {
				    		holder.playerView.applyDisplaySettings();
						}
					}
					else if (holder.item.fileType == FileInfo.FileType.TYPE_PHOTO) {
						if (holder != null && holder.vrImage != null) {
				    		holder.vrImage.applyVrSettings();
							holder.vrImage.setGestureListener(new IGestureListener() {
								@Override
								public void onClick(MotionEvent e) {
									updatePlaybackState(holder);
								}									
							});
						}
					}
				}
			}
		}
    }
}
