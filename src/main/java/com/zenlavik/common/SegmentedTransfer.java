/*
 * Downloads a URL into a file over several parallel byte-range segments, keeping per-segment
 * progress in SharedPreferences so a later run can resume, or uploads form fields. Progress goes
 * to the listener on the main thread. After configureDownload or configureUpload, start runs a
 * probe task with id -1. For downloads, the probe's DOWNLOADED result makes handleChunkState build
 * the segment layout and start one TransferTask2 per segment, each on its own thread. A monitor
 * thread polls every 100 ms to sum the byte counts, save positions and report progress. The
 * segments list's lock guards the list and the stopped flag for start, stop, handleChunkState and
 * the monitor.
 */
package com.zenlavik.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavik.network.NetworkManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class SegmentedTransfer {
	public enum ManagerState {IDLE, DOWNLOADING, DOWNLOADED, DOWNLOAD_STOP, DOWNLOAD_FILE_CREATE_FAIL, DOWNLOAD_READ_WRITE_ERROR,
		DOWNLOAD_SOURCE_NOT_FOUND, DOWNLOAD_TIMEOUT, UPLOADING, UPLOADED, UPLOAD_STOP, UPLOAD_READ_WRITE_ERROR,
		UPLOAD_SOURCE_NOT_FOUND, UPLOAD_TIMEOUT
	}

	public interface ResultListener {
		void onResult(String message);
	}

	public interface ProgressListener {
		void onProgress(SegmentedTransfer manager, Object tag, long current, long total, ManagerState state);
	}

	/**
	 * Describes one upload field; a file is only expected when type is HTTP_BODY_FILE.
	 */
	public static class FormField {
		enum FieldType {HTTP_BODY_STRING, HTTP_BODY_FILE}

		FieldType type;
		String name;
		String value;
		String label;
		File file;
	}

	/**
	 * Keeps three parallel arrays per segment: starts holds the saved byte count for each segment,
	 * which the monitor replaces with live counts; positions holds the first byte offset; ends
	 * holds the last byte offset, inclusive.
	 */
	private class SegmentStore {
		public long[] starts;
		public long[] positions;
		public long[] ends;

		private String recordKey;

		public SegmentStore(URL url, File file, int segmentCount, long fileSize, boolean resume) {
			starts = new long[segmentCount];
			positions = new long[segmentCount];
			ends = new long[segmentCount];
			// The key joins the URL, absolute path and size, so a change in the reported size
			// never reuses an old layout.
			recordKey = url.toString() + file.getAbsolutePath() + fileSize;
			String stored = prefs.getString(recordKey, "");
			String[] saved = stored.split(",");
			// Starts a fresh layout when the file is missing, resume is off, or the saved triple
			// count differs. The saved string ends in a comma, and split drops the trailing empty
			// piece, so two segments give 6 entries and 6/3 = 2.
			if (!file.exists() || !resume || (saved.length / 3) != segmentCount) {
				clearStoredSegments();
				if (file.exists()) {
					file.delete();
				}
				// With 1,000,000 bytes and 3 segments, segmentSize is 333,333 and the ranges are
				// 0–333,332, 333,333–666,665 and 666,666–999,999; the last segment takes the
				// remainder.
				long segmentSize = fileSize / segmentCount;
				for (int index = 0; index < segmentCount; index++) {
					starts[index] = 0;
					positions[index] = index * segmentSize;
					ends[index] = index != segmentCount - 1 ? ((index + 1) * segmentSize - 1) : fileSize - 1;
				}
			} else {
				for (int index = 0; index < segmentCount; index++) {
					starts[index] = Long.parseLong(saved[3 * index]);
					positions[index] = Long.parseLong(saved[3 * index + 1]);
					ends[index] = Long.parseLong(saved[3 * index + 2]);
				}
			}
		}

		public void clearStoredSegments() {
			prefs.edit().remove(recordKey).apply();
		}

		/**
		 * Ignores arrays of a different length. Stores "start,position,end," for each segment,
		 * which is the format the constructor splits back apart.
		 */
		public void saveSegments(long[] subPositions) {
			if (starts.length == subPositions.length) {
				starts = subPositions;
				String stored = "";
				for (int index = 0; index < starts.length; index++) {
					stored += starts[index] + "," + positions[index] + "," + ends[index] + ",";
				}
				prefs.edit().putString(recordKey, stored).apply();
			}
		}
	}

	/**
	 * Holds the probe first and then the segment tasks. Its monitor guards this list and the
	 * stopped flag.
	 */
	private final ArrayList<TransferTask2> segments = new ArrayList<>();

	private ProgressListener listener;
	private ResultListener resultListener;

	private SegmentedTransfer owner;
	private SegmentStore segmentStore;

	// 0 = download, 1 = upload
	private int mode;
	private int segmentCount;
	private URL url;
	private Object tag;
	private File file;
	/**
	 * Stays -1 until the probe reports a size, meaning the total is unknown.
	 */
	private long totalBytes = -1;
	private boolean resumable;
	private String contentTag;
	private Thread monitorThread;
	private boolean stopped = false;
	private boolean deleteOnStop = false;
	private ArrayList<FormField> formFields;
	private int timeout;
	private SharedPreferences prefs;
	/**
	 * A failed probe reports its state directly and forwards any message to resultListener on the
	 * main thread. Every other result goes to handleChunkState.
	 */
	private TransferTask2.Listener chunkListener = new TransferTask2.Listener() {
		@Override
		public void onResult(TransferTask2 chunk, boolean success, String message, ManagerState state) {
			if (chunk.taskId == -1 && !success) {
				notifyProgress(chunk.bytesTransferred, totalBytes, chunk.state = state);
				if (message != null && resultListener != null) {
					NetworkManager.runOnMain(new Runnable() {
						@Override
						public void run() {
							resultListener.onResult(message);
						}
					});
				}
			} else {
				handleChunkState(chunk, state);
			}
		}
	};

	public SegmentedTransfer(Context context, ProgressListener taskListener) {
		listener = taskListener;
		prefs = context.getSharedPreferences("downloadCache", Context.MODE_PRIVATE);
	}

	private void notifyProgress(final long currentSize, final long totalSize, final ManagerState state) {
		if (listener != null) {
			NetworkManager.runOnMain(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(SegmentedTransfer.this, tag, currentSize, totalSize, state);
				}
			});
		}
	}

	/**
	 * A successful probe starts the segment download. A finished segment only leads to a report
	 * once all segments have settled.
	 */
	private void handleChunkState(TransferTask2 chunk, ManagerState state) {
		if (chunk.taskId == -1) {
			if (state == ManagerState.DOWNLOADED) {
				synchronized (segments) {
					if (stopped) {
						notifyProgress(0, -1, ManagerState.DOWNLOAD_STOP);
						return;
					}
					// Removes the probe so each remaining task's index equals its taskId, which
					// the monitor uses to fill readSizes.
					segments.remove(0);
					int realCount = segmentCount;
					// files under 512 KiB are fetched in a single segment
					if (totalBytes < 524288L) {
						realCount = 1;
					}
					// Uses realCount, so a small file gets one segment and any saved layout with a
					// different count is thrown away.
					segmentStore = new SegmentStore(url, file, realCount, totalBytes, resumable);
					for (int index = 0; index < realCount; index++) {
						segments.add(new TransferTask2(index, chunkListener));
					}
					for (int index = 0; index < segments.size(); index++) {
						final TransferTask2 segment = segments.get(index);
						final long start = segmentStore.starts[index];
						final long position = segmentStore.positions[index];
						final long end = segmentStore.ends[index];
						new Thread(new Runnable() {
							@Override
							public void run() {
								segment.startDownload(url, file, timeout, start, position, end, contentTag);
							}
						}).start();
					}
				}
				// Called after the lock is released. It does nothing if a monitor is already
				// running.
				startMonitorThread();
			} else {
				notifyProgress(chunk.bytesTransferred, totalBytes, chunk.state = state);
			}
		} else {
			synchronized (segments) {
				chunk.state = state;
				long readSize = 0;
				// Completion needs every segment to be DOWNLOADED. A segment in
				// DOWNLOAD_SOURCE_NOT_FOUND is restarted and reporting waits; any other unfinished
				// segment makes this return silently, so only the last segment to finish reports.
				// The saved layout is then cleared.
				if (state == ManagerState.DOWNLOADED) {
					for (TransferTask2 seg : segments) {
						if (seg.state == ManagerState.DOWNLOAD_SOURCE_NOT_FOUND) {
							seg.restartDownload();
							return;
						} else if (seg.state != ManagerState.DOWNLOADED) {
							return;
						} else {
							readSize += seg.bytesTransferred;
						}
					}
					segmentStore.clearStoredSegments();
				} else {
					// For any other state, waits until no segment is IDLE or DOWNLOADING, then
					// reports once with the summed bytes and the state of the segment that settled
					// last.
					for (TransferTask2 seg : segments) {
						if (seg.state == ManagerState.IDLE || seg.state == ManagerState.DOWNLOADING) {
							return;
						} else {
							readSize += seg.bytesTransferred;
						}
					}
					// After stop(true), the file and the saved layout are removed and progress is
					// reported as 0.
					if (state == ManagerState.DOWNLOAD_STOP && deleteOnStop) {
						file.delete();
						if (segmentStore != null) {
							segmentStore.clearStoredSegments();
						}
						readSize = 0;
					}
				}
				notifyProgress(readSize, totalBytes, state);
			}
		}
	}

	/**
	 * Only one monitor runs at a time. It waits while any task is IDLE and exits once stopped is
	 * set or no task is transferring. It then clears monitorThread so a later call can start a new
	 * one.
	 */
	private void startMonitorThread() {
		if (monitorThread == null) {
			monitorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (; ; ) {
							long readSize = 0;
							long[] readSizes = null;
							boolean idle = false;
							boolean running = false;
							synchronized (segments) {
								readSizes = new long[segments.size()];
								for (TransferTask2 seg : segments) {
									// The probe has no slot in readSizes; its count only adds to
									// the total.
									if (seg.taskId == -1) {
										readSize += seg.bytesTransferred;
									} else {
										readSizes[seg.taskId] = seg.bytesTransferred;
										readSize += readSizes[seg.taskId];
									}
									if (seg.state == ManagerState.IDLE) {
										idle = true;
										break;
									} else if (!running) {
										running = seg.state == ManagerState.DOWNLOADING || seg.state == ManagerState.UPLOADING;
									}
								}
							}
							if (idle) {
								Thread.sleep(100);
							} else if (stopped || !running) {
								break;
							} else {
								// Downloads write the live counts into the saved layout every
								// cycle, so a resume starts from the last saved counts; uploads
								// only report progress.
								if (mode == 1) {
									notifyProgress(readSize, totalBytes, ManagerState.UPLOADING);
								} else if (mode == 0) {
									if (segmentStore != null) {
										segmentStore.saveSegments(readSizes);
									}
									notifyProgress(readSize, totalBytes, ManagerState.DOWNLOADING);
								}
								Thread.sleep(100);
							}
						}
						monitorThread = null;
					} catch (InterruptedException ignored) {}
				}
			});
			monitorThread.start();
		}
	}

	/**
	 * Returns this so calls can be chained. Setting owner is what allows start to run.
	 */
	public SegmentedTransfer configureDownload(int segmentCount, URL url, Object taskTag, File targetFile, boolean enableResume, int connectionTimeout) {
		owner = this;
		mode = 0;
		this.segmentCount = segmentCount;
		this.url = url;
		tag = taskTag;
		file = targetFile;
		resumable = enableResume;
		timeout = connectionTimeout;
		return this;
	}

	public SegmentedTransfer configureUpload(URL url, Object taskTag, ArrayList<SegmentedTransfer.FormField> fields, int connectionTimeout, ResultListener resultListener) {
		owner = this;
		mode = 1;
		this.url = url;
		tag = taskTag;
		formFields = fields;
		timeout = connectionTimeout;
		this.resultListener = resultListener;
		return this;
	}

	/**
	 * deleteOnStop is set before the tasks are stopped; the actual deletion happens in
	 * handleChunkState once every segment has settled.
	 */
	public void stop(boolean removeAll) {
		deleteOnStop = removeAll;
		synchronized (segments) {
			stopped = true;
			for (int i = 0; i < segments.size(); i++) {
				segments.get(i).stop();
			}
		}
	}

	/**
	 * For downloads, creates the parent folders or reports DOWNLOAD_FILE_CREATE_FAIL, and deletes
	 * an existing file when resume is off. For uploads, fails with UPLOAD_SOURCE_NOT_FOUND at the
	 * first missing file field.
	 */
	public boolean ensureDirectory() {
		boolean ok = false;
		if (mode == 0) {
			File targetFolder = file.getParentFile();
			if (!targetFolder.exists() && !targetFolder.mkdirs()) {
				notifyProgress(0, -1, ManagerState.DOWNLOAD_FILE_CREATE_FAIL);
			} else {
				if (!resumable && file.exists()) {
					file.delete();
				}
				ok = true;
			}
		} else if (mode == 1) {
			ok = true;
			if (formFields != null) {
				for (FormField field : formFields) {
					if (field.type == FormField.FieldType.HTTP_BODY_FILE && !field.file.exists()) {
						notifyProgress(0, -1, ManagerState.UPLOAD_SOURCE_NOT_FOUND);
						ok = false;
						break;
					}
				}
			}
		}
		return ok;
	}

	public void start() {
		if (owner == null) {
			return;
		}
		synchronized (segments) {
			// the first task (id -1) probes the content before the segments are created
			final TransferTask2 chunk = new TransferTask2(-1, chunkListener);
			segments.add(chunk);
			if (mode == 0) {
				if (stopped) {
					notifyProgress(0, -1, ManagerState.DOWNLOAD_STOP);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The probe may finish on its own thread before startDownload returns; holding
							// the lock until the size is set keeps handleChunkState from reading it early.
							synchronized (segments) {
								TransferTask2.ContentInfo info = null;
								// A single non-resumable download passes end -1; every other case
								// passes end 1 before the segments are set up.
								if (segmentCount == 1 && !resumable) {
									info = chunk.startDownload(url, file, timeout, 0, 0, -1, null);
								} else {
									info = chunk.startDownload(url, file, timeout, 0, 0, 1, null);
								}
								// A null result leaves the total at -1, so progress is reported
								// against an unknown size.
								if (info == null) {
									totalBytes = -1;
								} else {
									totalBytes = info.sizeAll;
									contentTag = info.contentType;
									// When the probe reports a range end of -1, the monitor is
									// started directly on the probe task.
									if (info.rangeEndValue == -1) {
										startMonitorThread();
									}
								}
							}
						}
					}).start();
				}
			} else if (mode == 1) {
				if (stopped) {
					notifyProgress(0, -1, ManagerState.UPLOAD_STOP);
				} else {
					if (formFields != null) {
						// Only file fields add to the total; string fields are not counted.
						totalBytes = 0;
						for (FormField field : formFields) {
							if (field.type == FormField.FieldType.HTTP_BODY_FILE) {
								totalBytes += field.file.length();
							}
						}
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							chunk.startUpload(url, formFields, timeout);
						}
					}).start();
					// Started right away; it keeps polling while the upload task is still IDLE.
					startMonitorThread();
				}
			}
		}
	}
}
