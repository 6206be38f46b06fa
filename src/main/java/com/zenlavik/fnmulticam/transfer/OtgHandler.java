/*
 * Presents a USB mass-storage device attached over OTG as a CameraDevice: the capture, mode and
 * setting calls return null or false, while the file calls work on the first partition's file
 * system. disconnect() checks USB permission, initialises the storage and fills the connection's
 * root. connect() then lists a given directory as FileInfo entries, and copyFile() queues copies
 * into the local cache on its own TransferQueue. The queue reports back through onFileTransfer on
 * the main thread, which moves a finished download to its final file and passes progress to
 * FNFragmentManager. fileSystem is set only in disconnect(), so copies depend on that call having
 * succeeded first.
 */
package com.zenlavik.fnmulticam.transfer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraInfo;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.StatusContainerView;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.common.Logger;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Acts as its own QueueListener: downloadQueue is built with this as listener, so every report
 * from a queued copy comes back to onFileTransfer.
 */
public class OtgHandler extends CameraDevice implements TransferQueue.QueueListener {

	private UsbDevice device;
	private UsbManager usbManager;
	/**
	 * File system of partition 0, assigned by disconnect(); the copy thread reads through it, so
	 * it stays null until disconnect() has mounted the device.
	 */
	FileSystem fileSystem;
	TransferQueue downloadQueue;
	private UsbFile rootDir;
	/**
	 * Replaced by setMassStorage; equals() compares handlers by the UsbDevice this object reports.
	 */
	private UsbMassStorageDevice massStorage;
	private FileManager storage;
	
	public OtgHandler(UsbMassStorageDevice usbMassStorageDevice) {
		init(usbMassStorageDevice);
	}

	/**
	 * Throws IllegalArgumentException on null before any field changes. Each call builds a new
	 * queue and a new CameraInfo, so tasks in an earlier queue are no longer reachable through
	 * this handler. Returns this for chaining.
	 */
	public OtgHandler init(UsbMassStorageDevice usbMassStorageDevice) {
		if(usbMassStorageDevice == null) {
			throw new IllegalArgumentException("usbMassStorageDevice = null");
		}

		this.storage = FileManager.getInstance();
		this.downloadQueue = new TransferQueue(MyApplication.getAppContext(), this);
		usbManager = (UsbManager) MyApplication.getAppContext().getSystemService(Context.USB_SERVICE);
        device = usbMassStorageDevice.getUsbDevice();
		this.massStorage = usbMassStorageDevice;
		source = CameraSource.CAMERA_OTG;
		connection = new CameraInfo();
		
        return this;
    }

	@Override
	public void addDevice(FileInfo info, boolean forPlayback) {
		if (info != null) {
			UsbFile path = info.source;
			this.downloadQueue.cancelMatching(null, null, path, true, true);
		} else {
			this.downloadQueue.cancelMatching(null, null, null, true, true);
		}
	}

	/**
	 * Capture-state queries have no meaning for a storage device; every one from here to
	 * hasCaptureMode answers null or false, isAvailable included.
	 */
	@Override
	public String getVideoFisheyeMode() {
		return null;
	}

	@Override
	public String getPhotoFisheyeMode() {
		return null;
	}

	@Override
	public String getFisheyeMode() {
		return null;
	}

	@Override
	public boolean isVideoTimelapseOn() {
		return false;
	}

	@Override
	public boolean isPhotoMode() {
		return false;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isTimelapse() {
		return false;
	}

	@Override
	public boolean isTimelapseRunning() {
		return false;
	}

	@Override
	public boolean isPhotoTimelapse() {
		return false;
	}

	@Override
	public boolean isModeLocked() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isCapturing() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public boolean hasPhotoMode() {
		return false;
	}

	@Override
	public boolean isVideoMode() {
		return false;
	}

	@Override
	public boolean isPhotoTimelapseOn() {
		return false;
	}

	@Override
	public boolean isCaptureModeOn() {
		return false;
	}

	@Override
	public boolean hasSelfTimer() {
		return false;
	}

	@Override
	public boolean hasVideoTimelapse() {
		return false;
	}

	@Override
	public boolean isP2pEnabled() {
		return false;
	}

	@Override
	public boolean hasPhotoTimelapse() {
		return false;
	}

	@Override
	public boolean isSelfTimerOn() {
		return false;
	}

	@Override
	public boolean isPlaybackSupported() {
		return false;
	}

	@Override
	public boolean isPlaybackReady() {
		return false;
	}

	@Override
	public boolean hasCaptureMode() {
		return false;
	}

	@Override
	public void transferFile(FileInfo info, boolean deleteOnFinish, int priority) {

	}

	@Override
	public void copyFile(final FileInfo fInfo, boolean forPlayback, int priority, boolean deleteOnFinish) {
		final File localFile = fInfo.getFileCache();
		final UsbFile remoteEntry = fInfo.source;

		if ((localFile != null) && remoteEntry != null) {
			// Lets resume() block until the copy thread finishes; the thread signals it after both
			// the success and the IOException paths.
			final Waiter waiter = new Waiter();

			// forPlayback is passed as insertFirst, so a playback request moves an equal pending
			// task to the head of the queue.
			downloadQueue.enqueue(TransferInfo.MediaType.MEDIA_TYPE_FILE, fInfo, localFile, remoteEntry, forPlayback, priority, new TransferTask2.TaskHandler() {
				// The flag starts true, so a resume() that arrives before start() waits on the
				// waiter without any copy running.
				private boolean stopRequested = true;

				@Override
				public void start(final TransferInfo info, TransferResult result) {
					// Cleared before the thread starts, so the loop runs to end of stream unless
					// resume() sets it again.
					stopRequested = false;
					// Removes an earlier partial cache before the thread recreates it; the copy
					// always starts from byte 0.
					localFile.delete();

					new Thread(new Runnable() {
						public void run() {
							int len;
							// Copies in 4096-byte chunks: a 10,000-byte file takes reads of 4096,
							// 4096 and 1808 bytes.
							byte[] buff = new byte[4096];
							try {
								InputStream fileInputStream = UsbFileStreamFactory.createBufferedInputStream(info.remoteEntry, fileSystem);
								OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(info.localFile));

								// The stop flag is tested after each read, so a stop request takes
								// effect before the next write and the chunk just read is dropped.
								while ((len = fileInputStream.read(buff)) != -1 && !stopRequested) {
									fileOutputStream.write(buff, 0, len);
								}
								fileOutputStream.close();
								fileInputStream.close();

								// The queue hands this outcome only to an active CUSTOM_DOWNLOAD
								// task; DOWNLOAD_STOP is chosen when the loop ended by request
								// rather than at end of stream.
								downloadQueue.notifyCustomState(stopRequested ? TransferTask.TransferState.DOWNLOAD_STOP : TransferTask.TransferState.DOWNLOADED);
							} catch (IOException ex) {
								ex.printStackTrace();
								downloadQueue.notifyCustomState(TransferTask.TransferState.DOWNLOAD_READ_WRITE_ERROR);
							}
							// Reached after success or an IOException, releasing a resume() that
							// waits on the waiter.
							waiter.signal();
						}
					}).start();
					// Set after the thread has been started, so the copy may already be running
					// when sizeAll is filled.
					info.sizeAll = remoteEntry.getLength();
					// Signalled once the thread is started, not when the copy ends.
					result.signal();
				}

				@Override
				public void resume(TransferInfo info, long resumeOffset, TransferResult result) {
					// Signal the copy thread to stop
					stopRequested = true;

					// Wait at most 10 seconds for the copy thread to finish
					waiter.awaitTimeout(10000);
					result.signal();
				}
			});
		} else {
			// Posted to the main thread, where the queue also delivers its reports. A null cache
			// file gives DOWNLOAD_FILE_CREATE_FAIL, otherwise the missing source gives
			// DOWNLOAD_SOURCE_NOT_FOUND, both with sizeNow 0 and sizeAll -1.
			MyApplication.runOnMainThread(new Runnable() {
				public void run() {
					TransferInfo info = new TransferInfo(TransferInfo.MediaType.MEDIA_TYPE_FILE, fInfo, localFile, remoteEntry);

					if (localFile == null) {
						onFileTransfer(null, info, 0, -1, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
					} else {
						onFileTransfer(null, info, 0, -1, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
					}
				}
			});
		}
	}

	@Override
	public void onFileTransfer(TransferQueue queue, TransferInfo info, long sizeNow, long sizeAll, TransferStatus status) {
		Logger.log("FNOTGHandler", "onFileTransfer: status: " + status + ", srcPath: " + info.remoteEntry + ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll);
		Object userInfo = info.userInfo;
		File localFile = info.localFile;
		
		if (userInfo != null && (userInfo instanceof FileInfo)) {
			final FileInfo fileInfo = (FileInfo) userInfo;

			// For a file of known size: when cacheExists is false the media fields are reset and
			// createInfoFile() is called, otherwise cacheReady is set.
			if (fileInfo.size > 0) {
				if (!fileInfo.cacheExists) {
					fileInfo.resolution = null;
					fileInfo.duration = -1;
					fileInfo.height = -1;
					fileInfo.downloadPlay = null;
					fileInfo.createInfoFile();
				} else {
					fileInfo.cacheReady = true;
				}
			}

			// On DOWNLOADED the progress fields are cleared and the cache file is renamed to
			// fileInfo.getFile(); if the target directory neither exists nor can be made, the
			// cache file is deleted instead.
			if (status == TransferStatus.DOWNLOADED) {
				fileInfo.startTime = -1;
				fileInfo.endTime = -1;
				File targetDir = fileInfo.getFile().getParentFile();
				if (!targetDir.exists() && !targetDir.mkdirs()) {
					localFile.delete();
				} else {
					localFile.renameTo(fileInfo.getFile());
					storage.notifyMediaScanner(fileInfo.getFile());

					// Runs off the main thread. With AppConfig.enabled and GPS data pending, a
					// deletable entry is removed from the fragment lists; then the file's
					// modification time is set to fileInfo.date, and if that fails or reads back
					// different, a fresh FileInfo for the file is updated from fileInfo.
					new Thread(new Runnable() {
						public void run() {
							FileInfo newFileInfo = new FileInfo(fileInfo.getFile());
							if (AppConfig.enabled && fileInfo.isGpsPending()) {
								if (storage.isDeletable(newFileInfo)) {
									FNFragmentManager.dispatchRemoveItem(newFileInfo);
								}
							}

							if (!fileInfo.getFile().setLastModified(fileInfo.date) || fileInfo.getFile().lastModified() != fileInfo.date) {
								new FileInfo(fileInfo.getFile()).updateFrom(fileInfo);
							}
						}
					}).start();
				}
			} else {
				// Any other status stores progress, e.g. 2048 of 8192 bytes gives startTime 2048
				// and endTime 8192; the failure reports from copyFile give 0 and -1.
				fileInfo.startTime = sizeNow;
				fileInfo.endTime = sizeAll;
			}
			
			// Dispatched for every status, DOWNLOADED included.
			FNFragmentManager.dispatchItemRange(fileInfo, sizeNow, sizeAll, status);
		}
	}

	public UsbMassStorageDevice getMassStorage() {
		return massStorage;
	}

	/** Takes the storage object of a new sighting of the same USB device. */
	public void setMassStorage(UsbMassStorageDevice usbMassStorageDevice) {
		// device is updated too, since isConnected() and disconnect() check it.
		massStorage = usbMassStorageDevice;
		device = usbMassStorageDevice.getUsbDevice();
	}

	@Override
	public CommandResult setMode(CaptureMode mode, String recordingMode, boolean subCam) {
		return null;
	}

	@Override
	public CommandResult startCapture(boolean subCam) {
        // Closes the storage and hands this handler to removeDevice; the result is false only when
        // no storage object is held.
        if(this.massStorage != null) {
            this.massStorage.close();
            removeDevice(this, subCam);
            
            return new CommandResult(true);
        }
        
        return new CommandResult(false);
	}

	@Override
	public CommandResult stop(boolean subCam) {
		return null;
	}

	@Override
	public CommandResult pause(boolean subCam) {
		return null;
	}

	@Override
	public CommandResult resume(boolean subCam) {
		return null;
	}

	@Override
	public void reset() {

	}
 
	@Override
	public CommandResult takePhoto(boolean subCam) {
		return null;
	}

	@Override
	public CommandResult getSettings() {
		return null;
	}

	@Override
	public CommandResult setAppSetting(SettingItem item, String value, boolean subCam, boolean isMulti) {
		return null;
	}

	@Override
	public CommandResult applyAppSetting(SettingItem item) {
		return null;
	}

	@Override
	public CommandResult connect(String address, UsbFile rootDir, boolean subCam) {
        try {
            ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
            UsbFile[] files = rootDir.listFiles();
            
            if(files != null) {
                for(UsbFile file : files) {
                    fileList.add(new FileInfo(file, address));
                }
            }
            return new CommandResult(true).setFileList(fileList);
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
        return new CommandResult(false);
	}

	@Override
	public CommandResult disconnect() {
        try {
            if(massStorage != null && device != null) {
                if(usbManager.hasPermission(device)) {
                    massStorage.init();

                    // Only partition 0 is used; further partitions are ignored.
                    if(massStorage.getPartitions().size() > 0) {
                        fileSystem = massStorage.getPartitions().get(0).getFileSystem();

                        rootDir = fileSystem.getRootDirectory();
                        name = MyApplication.getAppContext().getString(R.string.fn_title_otg_device);
                        this.connection.deviceName = massStorage.getUsbDevice().getDeviceName();
                        this.connection.rootFile = fileSystem.getRootDirectory();
                        this.connection.rootPath = "/";

                        addDevice(this, true);

                        return new CommandResult(true);
                    }
                } else {
                    Intent intent = new Intent("com.alrivel.otg");
                    PendingIntent pi = PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, intent, 0);
                    usbManager.requestPermission(massStorage.getUsbDevice(), pi);
                }
            }
        }catch (IOException ex){
        	ex.printStackTrace();
        }
        return new CommandResult(false);
	}

    @Override
    public CommandResult listFiles() {
        return null;
    }

    @Override
    public CommandResult authenticate(String ssid, String pass) {
        return null;
    }

    @Override
    public void setRecording(boolean recording) {
        
    }

    @Override
    public FileInfo getCurrentFile() {
        return null;
    }

	@Override
	public void clearFile(FileInfo info) {
		
	}

	@Override
    public CommandResult setMuted(boolean value) {
    	return null;
    }

    @Override
    public CommandResult deleteFile(FileInfo fileInfo) {
        try {
        	fileInfo.source.delete();
        	return new CommandResult(true);
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
        return new CommandResult(false);
    }

	@Override
	public CommandResult setFlag(String flag, boolean enabled) {
		return new CommandResult(false);
	}
	
	@Override
	public boolean isConnected() {
		return usbManager != null && usbManager.hasPermission(device);
	}

	@Override
	public boolean canDelete(FileInfo info) {
		return false;
	}

	@Override
	public void release() {
			
	}

	@Override
	public boolean equals(Object obj) {
	    return obj instanceof OtgHandler && ((OtgHandler) obj).massStorage.getUsbDevice().equals(this.massStorage.getUsbDevice());
	}

	@Override
	public StatusContainerView getStatusPanel() {
		return null;
	}
	
	@Override
	public StatusContainerView createStatusView(Context context, RecordingStatusView upView, LiveStreamStatusView liveStreamStatusView) {
		return null;
	}
}
