/*
 * Runs queued HTTP downloads one at a time, picking the queued task with the lowest priority
 * value. enqueue builds a TransferTask with this manager as its listener and adds it to the queue.
 * The task reports back through onTransferStatus: for the running task, any status other than in
 * progress or cannot-stop clears it, drops it from the queue and starts the next task. Every
 * status is forwarded to the DownloadListener on the main thread.
 */
package com.zenlavik.net;

import android.content.Context;

import com.zenlavik.common.SocketClient;
import com.zenlavik.network.NetworkManager;
import com.zenlavik.device.TransferStatus;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class DownloadManager implements TransferTask.TaskListener {
    /**
     * Guards queue and currentTask. Java monitors are reentrant, so startNext can lock again when
     * called from enqueue and onTransferStatus.
     */
    private final Object lock = new Object();
    private Context context;
    private ArrayList<TransferTask> queue;
    /**
     * The running task stays in queue while it runs and leaves only when onTransferStatus sees it
     * finish, so queue searches also see it.
     */
    private TransferTask currentTask;
    private DownloadListener listener;
    private SocketClient connectionMonitor;

    public DownloadManager(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
        queue = new ArrayList<TransferTask>();
        connectionMonitor = new SocketClient();
    }
    private void startNext() {
        synchronized (lock) {
            // Does nothing while a task runs, so at most one transfer is active.
            if (currentTask == null) {
                // find next task
                for (TransferTask task : queue) {
                    // Strict less-than keeps the earliest of equal priorities: priorities 3, 1, 1
                    // pick the first 1.
                    if (currentTask == null || task.priority < currentTask.priority){
                        currentTask = task;  // lower value wins
                    }
                }
                if (currentTask != null) {
                    currentTask.run();
                } else if (connectionMonitor != null && connectionMonitor.getPort() != 0) {
                    // queue is empty
                    connectionMonitor.disconnect();
                }
            }
        }
    }
    public void enqueue(MediaFileInfo.MediaType mediaType, Object userInfo, File localFile, String remotePath,
                        boolean reset, int priority, URL url, int ipProtocol, boolean append, int bufferSize, TransferTask.TransferOperations delegate) {
        synchronized (lock) {
            MediaFileInfo item = new MediaFileInfo(mediaType, userInfo, localFile, remotePath);
            TransferTask task = new TransferTask(context, priority, this, delegate)
                    .configureHttpDownload(item, url, ipProtocol, append, bufferSize);
            // Matching uses TransferTask.equals, not identity.
            int pos = queue.indexOf(task);
            // reset moves the task to the front unless an equal task is already running. Front
            // position matters only among equal priorities, since startNext picks by priority.
            if (reset && (currentTask == null || !currentTask.equals(task) )) {
                // move task to the front of the queue
                if (pos != -1) { queue.remove(pos); };
                queue.add(0, task);
            } else if (pos == -1) {
                // add unique task to queue
                queue.add(task);
            }
            startNext();
        }
    }
    public void cancelMatching(TransferTask.TaskType type, MediaFileInfo.MediaType mediaType, String remotePath,
                               boolean includeCurrent, boolean callback) {
        synchronized (lock) {
            ArrayList<TransferTask> removedTasks = new ArrayList<>();
            int qi = 0;
            // The index advances only when nothing was removed, so the element shifted into that
            // slot is checked next.
            while (qi < queue.size()) {
                TransferTask t = queue.get(qi);
                // A null filter argument matches everything, so all nulls remove every queued
                // task.
                if ((type == null || type == t.taskType)
                        && (mediaType == null || mediaType == t.item.mediaType)
                        && (remotePath == null || t.item.remotePath.equals(remotePath))) {
                    removedTasks.add(t);
                    queue.remove(t);
                } else {
                    ++qi;
                }
            }
            // Without callback, the removed tasks are dropped from the queue and not cancelled.
            if (callback) {
                for (TransferTask task : removedTasks) {
                    task.cancel(includeCurrent);
                }
            }
        }
    }

    @Override
    public void onTransferStatus(final TransferTask task, final MediaFileInfo info, final long progress, final long total, final TransferStatus status) {
        // A task that cannot stop is put back at the front of the queue.
        if (status == TransferStatus.DOWNLOAD_CANNOT_STOP || status == TransferStatus.UPLOAD_CANNOT_STOP) {
            synchronized (lock) {
                queue.add(0, task);
            }
        } else if (status != TransferStatus.DOWNLOADING && status != TransferStatus.UPLOADING) {
            synchronized (lock) {
                // A finishing task changes state only if it is the current one; other tasks still
                // reach the listener below.
                if (currentTask != null && currentTask.equals(task)) {
                    currentTask = null;
                    // Only this task object leaves: after a cancel, an equal task queued again
                    // (the same file resumed) must stay.
                    for (int i = queue.size() - 1; i >= 0; i--) {
                        if (queue.get(i) == task) {
                            queue.remove(i);
                        }
                    }
                    startNext();
                }
            }
        }
        // Every status, including progress, is passed on through the main thread.
        NetworkManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(DownloadManager.this, info, progress, total, status);
                }
            }
        });
    }
    public boolean hasMatching(TransferTask.TaskType type, MediaFileInfo.MediaType mediaType, String remotePath) {
        synchronized (lock) {
            boolean match = false;
            do {
                // The running task and the queued tasks are checked with the same filters, and a
                // null argument matches anything.
                if (currentTask != null
                        && (type == null || type == currentTask.taskType)
                        && (mediaType == null || mediaType == currentTask.item.mediaType)
                        && (remotePath == null || currentTask.item.remotePath.equals(remotePath))) {
                    match = true;
                }
                for (TransferTask t : queue) {
                    if ((type == null || type == t.taskType)
                            && (mediaType == null || mediaType == t.item.mediaType)
                            && (remotePath == null || t.item.remotePath.equals(remotePath))) {
                        match = true;
                        break;
                    }
                }
            } while (false);
            return match;
        }
    }


    public interface DownloadListener {
        void onProgress(DownloadManager transfer, MediaFileInfo mediaFileInfo, long progress, long total, TransferStatus status);
    }
}
