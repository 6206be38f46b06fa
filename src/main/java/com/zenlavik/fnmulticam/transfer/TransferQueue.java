/*
 * Holds pending TransferTask2 objects and runs one at a time, chosen by lowest priority value,
 * with every list change made under one lock. enqueue() adds a task and tries to start one;
 * onCompleted(), called by the tasks, clears the active task on a final status, starts the next
 * and forwards every report to the QueueListener on the main thread. cancelMatching() removes
 * tasks by filter, and notifyCustomState() passes an outcome to an active custom task.
 */
package com.zenlavik.fnmulticam.transfer;

import android.content.Context;

import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.MyApplication;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.ArrayList;

public class TransferQueue implements TransferTask2.TransferListener {
	public interface QueueListener {
		public void onFileTransfer(TransferQueue queue, TransferInfo info, long sizeNow, long sizeAll, TransferStatus status);
	}
	
	/** Task list (managed)  and Current task (internal) */
	private ArrayList<TransferTask2> queue;
	private TransferTask2 activeTask;
	private final Object lock = new Object();
	
	/** Context and Listener	 */
	private QueueListener listener;
	private Context context;
	
	public TransferQueue(Context context, QueueListener listener) {
		this.context = context;
		this.listener = listener;
		
		this.queue = new ArrayList<TransferTask2>();
	}
	
	/**
	 * Does nothing while a task is active. Otherwise it picks the lowest priority value, and on
	 * ties the earliest in the list wins because only a strictly smaller value replaces it:
	 * priorities [3, 1, 1] pick the second task. The chosen task stays in the list until
	 * onCompleted removes it.
	 */
	private void startNext() {
		synchronized (lock) {
			if (activeTask == null) {
				for (TransferTask2 item: queue) {
					if (activeTask == null || item.priority < activeTask.priority) {
						activeTask = item;
					}
				}
				if (activeTask != null) {
					activeTask.run();
				}
			}
		}
	}

	public void notifyCustomState(TransferTask.TransferState state) {
		synchronized (lock) {
			if (activeTask != null && activeTask.type == TransferTask2.TaskType.CUSTOM_DOWNLOAD) {
				activeTask.setMode(state);
			}
		}
	}

	public void enqueue(final TransferInfo.MediaType task, final Object userInfo, final File localFile, final UsbFile remoteEntry, final boolean insertFirst, final int priority, final TransferTask2.TaskHandler handler) {
		synchronized (lock) {
			TransferInfo info = new TransferInfo(task, userInfo, localFile, remoteEntry);
			TransferTask2 item = new TransferTask2(context, priority, this, handler)
				.setItem(info);
			
			// With insertFirst an equal pending task is replaced by the new one at the head;
			// without it an equal task keeps its place and the new one is discarded.
			int pos = queue.indexOf(item);
			if (insertFirst) {
				if (pos != -1) {
					queue.remove(pos);
				}
				queue.add(0, item);
			} else if (pos == -1) {
				queue.add(item);
			}
			startNext();
		}
	}
	
	/**
	 * Null filters match everything, so all-null filters empty the queue. n advances only on a
	 * mismatch, because removing a task shifts the next one into slot n. Removed tasks are
	 * cancelled only when stopRunningTask is true, with deleteFile passed on.
	 */
	public void cancelMatching(TransferTask2.TaskType itemType, TransferInfo.MediaType mediaType, UsbFile remoteEntry, boolean deleteFile, boolean stopRunningTask) {
		synchronized (lock) {
			ArrayList<TransferTask2> poped = new ArrayList<TransferTask2>();

			int n = 0;
			while (n < queue.size()) {
				TransferTask2 trask = queue.get(n);
				if (itemType != null && itemType != trask.type) {
					++n;
					continue;
				}
				if (mediaType != null && mediaType != trask.item.task) {
					++n;
					continue;
				}
				if (remoteEntry != null && !trask.item.remoteEntry.equals(remoteEntry)) {
					++n;
					continue;
				}
				
				poped.add(trask);
				queue.remove(trask);
			}

			if (stopRunningTask) {
				for (TransferTask2 item: poped) {
					item.cancel(deleteFile);
				}
			}
		}		
	}

	@Override
	public void onCompleted(TransferTask2 taskAccomplished, final TransferInfo info, final long sizeNow, final long sizeAll, final TransferStatus status) {
		if (status == TransferStatus.DOWNLOAD_CANNOT_STOP || status == TransferStatus.UPLOAD_CANNOT_STOP) {
			synchronized (lock) {
				queue.add(0, taskAccomplished);
			}
		} else if (status != TransferStatus.DOWNLOADING && status != TransferStatus.UPLOADING) {
			synchronized (lock) {
				if (activeTask != null && activeTask.equals(taskAccomplished)) {
					activeTask = null;
					queue.remove(taskAccomplished);
					startNext();
				}
			}
		}
		
		MyApplication.runOnMainThread(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onFileTransfer(TransferQueue.this, info, sizeNow, sizeAll, status);
				}
			}
		});
	}
}
