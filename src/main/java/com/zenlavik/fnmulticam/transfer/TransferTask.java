/*
 * Tracks the download of one local file against an expected size and reports to a TransferListener
 * on the main thread. prepare() must come first: it binds the task and sets the file.
 * setRemoteSize() then either reports DOWNLOADED at once or switches to DOWNLOADING and starts a
 * monitor thread that reports the local file length every 100 ms until the state leaves
 * DOWNLOADING or stop() is called. setState() and stop() change the state and report it straight
 * away.
 */
package com.zenlavik.fnmulticam.transfer;

import android.content.Context;

import com.zenlavik.fnmulticam.MyApplication;

import java.io.File;

public class TransferTask {
	public interface TransferListener {
		/**
		 * Reports the progress and the state of the transfer.
		 * 
		 * @param context the reporting task
		 * @param userInfo the object the task was prepared with
		 * @param fileSizeNow current size of the local file
		 * @param fileSizeAll expected total size, -1 if unknown
		 * @param state current transfer state
		 */
		public void onProgress(TransferTask context, Object userInfo, long fileSizeNow, long fileSizeAll, TransferState state);
	}
	
	public enum TransferState {
		IDLE, 
		DOWNLOADING, 
		DOWNLOADED, 
		DOWNLOAD_STOP, 
		DOWNLOAD_FILE_CREATE_FAIL, 
		DOWNLOAD_READ_WRITE_ERROR, 
		DOWNLOAD_SOURCE_NOT_FOUND,
		DOWNLOAD_TIMEOUT,
		UPLOADING,
		UPLOADED,
		UPLOAD_STOP,
		UPLOAD_READ_WRITE_ERROR,
		UPLOAD_SOURCE_NOT_FOUND,
		UPLOAD_TIMEOUT;
	};
		
    private Object userInfo;
    private File localFile;
	/**
	 * Held by stop() and by the monitor's report, so no DOWNLOADING report is posted after stop()
	 * has posted DOWNLOAD_STOP.
	 */
	private final Object lock = new Object();
    
    /** Set once the task has been prepared */
    private TransferTask bound;
    private TransferListener listener;
    /** Current transfer state */
    private TransferState state = TransferState.IDLE;
    /** Expected total size of the file, -1 if unknown */
	private long remoteSize = -1; 
	/** Set when the transfer has been stopped */
	private boolean stopped = false;
	
	private int direction; // 0: download, 1: upload

	private Thread worker;// progress monitor

    public TransferTask(Context context, TransferListener listener) {
    	this.listener = listener;
    }
    
    /**
     * The sizes and state are captured when this is called, so a report shows them as they were
     * then even if it runs later.
     */
    private void notifyListener(final long sizeNow, final long sizeAll, final TransferState newState) {
    	if (listener != null) {
    		MyApplication.runOnMainThread(new Runnable() {
				public void run() {
					listener.onProgress(TransferTask.this, userInfo, sizeNow, sizeAll, newState);
				}
    		});
    	}
    }
    
    /**
     * Starts at most one thread while worker is set. The loop sleeps while IDLE, reports about ten
     * times a second while DOWNLOADING, and exits once stopped or in any other state; a normal
     * exit clears worker so a later call can start a new monitor.
     */
    private void startMonitor() {
    	if (worker == null) {
    		worker = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							if (state == TransferState.IDLE) {
								Thread.sleep(100);
							} else if (stopped || !(state == TransferState.DOWNLOADING || state == TransferState.UPLOADING)) {
								break;
							} else {
								if (direction == 0) {
									synchronized (lock) {
										if (stopped) {
											break;
										}
										notifyListener(localFile.length(), remoteSize, TransferState.DOWNLOADING);
									}
								} else if (direction == 1) {
									
								}
								Thread.sleep(100);
							}
						}
						worker = null;
					} catch (InterruptedException ex) {
				
					}
				}
    		});
    		worker.start();
    	}
    }
    
    /**
     * Must precede the other calls: setRemoteSize does nothing until bound is set, and the other
     * methods read localFile. It also sets the download direction.
     */
    public TransferTask prepare(Object userInfo, File localFile) {
		bound = this;
		direction = 0;
		this.userInfo = userInfo;
		this.localFile = localFile;
		return this;
	}
	
	/**
	 * -1 means unknown, so the download never completes here. With a known size, a local file
	 * already that long reports DOWNLOADED, e.g. remote 5000 and local 5000; a shorter file
	 * switches to DOWNLOADING and starts the monitor. A task stopped earlier reports DOWNLOAD_STOP
	 * with 0 and -1 instead.
	 */
	public void setRemoteSize(long remoteSize) {
		if (bound != null) {
			this.remoteSize = remoteSize;

			if (direction == 0) {
				if (!stopped) {
					long cSize = localFile.length();
					if (this.remoteSize != -1 && cSize >= this.remoteSize) {
						state = TransferState.DOWNLOADED;
						notifyListener(cSize, this.remoteSize, state);
					} else {
						state = TransferState.DOWNLOADING;
						startMonitor();
					}
					startMonitor();
				} else {
					notifyListener(0, -1, TransferState.DOWNLOAD_STOP);
				}
			} else if (direction == 1) {
				if (stopped) {
					notifyListener(0, -1, TransferState.UPLOAD_STOP);
				}
			}
		}
	}
	
	/**
	 * Reports at once with the current local length; the monitor stops on its next check once the
	 * new state is no longer DOWNLOADING.
	 */
	public void setState(TransferState newState) {
		if (direction == 0) {
			long cSize = localFile.length();
			long sAll = remoteSize;
			state = newState;
			notifyListener(cSize, sAll, state);
		} else if (direction == 1) {
			
		}
	}

	/**
	 * The flag and report are done under lock, before any deletion; the local file is removed
	 * afterwards, outside the lock.
	 */
	public void stop(boolean removeLocal) {
		synchronized(lock) { 
			stopped = true;
			
			if (direction == 0) {
				state = TransferState.DOWNLOAD_STOP;
				notifyListener(localFile.length(), remoteSize, state);
			} else if (direction == 1) {
				
			}
		}		

		if (removeLocal) {
			localFile.delete();
		}
	}
	
	/**
	 * True when the local file's parent exists or could be created; otherwise
	 * DOWNLOAD_FILE_CREATE_FAIL is set and reported with 0 and -1. Any direction other than
	 * download returns false without a report.
	 */
	public boolean prepareDirectory() {
		boolean result = false;
		if (direction == 0) {
			File dir = localFile.getParentFile();
			if (dir.exists() || dir.mkdirs()) {
				result = true;
			} else {
				state = TransferState.DOWNLOAD_FILE_CREATE_FAIL;
				notifyListener(0, -1, state);
			}
		} else if (direction == 1) {
			
		}
		return result;
	}
}
