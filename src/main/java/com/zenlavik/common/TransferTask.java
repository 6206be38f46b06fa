/*
 * Tracks a download written elsewhere by polling the target file's length against an expected
 * size, and reports progress to the listener on the main thread. Call configure first and then
 * startWithSize; startWithSize reports completion at once if the file is already large enough, or
 * else starts a monitor thread that checks every 100 ms. stop marks the task stopped and reports
 * DOWNLOAD_STOP. The lock makes the monitor's completion check and stop exclusive, so a stop is
 * not overwritten by DOWNLOADED.
 */
package com.zenlavik.common;

import android.content.Context;

import com.zenlavik.network.NetworkManager;

import java.io.File;

public class TransferTask {
	public enum TransferState {IDLE, DOWNLOADING, DOWNLOADED, DOWNLOAD_STOP, DOWNLOAD_FILE_CREATE_FAIL, DOWNLOAD_READ_WRITE_ERROR,
		DOWNLOAD_SOURCE_NOT_FOUND, DOWNLOAD_TIMEOUT, UPLOADING, UPLOADED, UPLOAD_STOP, UPLOAD_READ_WRITE_ERROR,
		UPLOAD_SOURCE_NOT_FOUND, UPLOAD_TIMEOUT
	}

	public interface TransferListener {
		void onTransferUpdate(TransferTask task, Object tag, long current, long total, TransferState state);
	}

	private final Object lock = new Object();

	private TransferState state = TransferState.IDLE;
	/**
	 * -1 means the size is unknown, and completion by length is then never reported.
	 */
	private long totalSize = -1;
	private TransferListener listener;
	private boolean stopped = false;
	private Object tag;
	// 0 = download, 1 = upload
	private int direction;
	private File file;
	private TransferTask chunk;
	private Thread worker;

	public TransferTask(Context context, TransferListener taskListener) {
		listener = taskListener;
	}

	private void notifyProgress(final long currentSize, final long totalSize, final TransferState state) {
		if (listener != null) {
			NetworkManager.runOnMain(new Runnable() {
				@Override
				public void run() {
					listener.onTransferUpdate(TransferTask.this, tag, currentSize, totalSize, state);
				}
			});
		}
	}

	/**
	 * One worker at a time. It waits while IDLE and exits when stopped or when state is no longer
	 * DOWNLOADING or UPLOADING, so reporting DOWNLOADED ends it on the next pass.
	 */
	private void startMonitor() {
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (; ; ) {
							if (state == TransferState.IDLE) {
								Thread.sleep(100);
							} else if (stopped || (state != TransferState.DOWNLOADING && state != TransferState.UPLOADING)) {
								break;
							} else {
								if (direction == 1) {
								} else if (direction == 0) {
									long currentSize = file.length();
									synchronized (lock) {
										// With totalSize 1000, a 1000-byte file is reported
										// DOWNLOADED, while a 999-byte file is reported
										// DOWNLOADING.
										if (!stopped && totalSize != -1 && currentSize >= totalSize) {
											state = TransferState.DOWNLOADED;
											notifyProgress(currentSize, totalSize, state);
										} else {
											notifyProgress(currentSize, totalSize, TransferState.DOWNLOADING);
										}
									}
								}
								Thread.sleep(100);
							}
						}
						worker = null;
					} catch (InterruptedException ignored) {}
				}
			});
			worker.start();
		}
	}

	/**
	 * Setting chunk to this is what lets startWithSize run; without configure, it returns at once.
	 */
	public TransferTask configure(Object taskTag, File targetFile) {
		chunk = this;
		direction = 0;
		tag = taskTag;
		file = targetFile;
		return this;
	}

	/**
	 * Stores the size even when the task is already stopped.
	 */
	public void startWithSize(long size) {
		if (this.chunk == null) {
			return;
		}
		totalSize = size;
		if (direction == 0) {
			if (stopped) {
				notifyProgress(0, -1, TransferState.DOWNLOAD_STOP);
			} else {
				long currentSize = file.length();
				if (totalSize != -1 && currentSize >= totalSize) {
					state = TransferState.DOWNLOADED;
					notifyProgress(currentSize, totalSize, state);
				} else {
					state = TransferState.DOWNLOADING;
					startMonitor();
				}
			}
		} else if (direction == 1) {
			if (stopped) {
				notifyProgress(0, -1, TransferState.UPLOAD_STOP);
			}
		}
	}

	/**
	 * Reports the file's current length under the lock before any deletion. With removeAll, the
	 * file is deleted afterwards.
	 */
	public void stop(boolean removeAll) {
		synchronized (lock) {
			stopped = true;
			if (direction == 0) {
				state = TransferState.DOWNLOAD_STOP;
				notifyProgress(file.length(), totalSize, state);
			} else if (direction == 1) {
			}
		}
		if (removeAll) {
			file.delete();
		}
	}

	/**
	 * Returns false when the direction is not download, since only that branch can set ok.
	 */
	public boolean ensureDirectory() {
		boolean ok = false;
		if (direction == 0) {
			File targetFolder = file.getParentFile();
			if (!targetFolder.exists() && !targetFolder.mkdirs()) {
				state = TransferState.DOWNLOAD_FILE_CREATE_FAIL;
				notifyProgress(0, -1, state);
			} else {
				ok = true;
			}
		} else if (direction == 1) {
		}
		return ok;
	}
}
