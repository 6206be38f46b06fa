/*
 * Runs one file transfer as a chain of background threads. Each step asks a TaskHandler for
 * approval and blocks until it signals a TransferResult. After setItem selects CUSTOM_DOWNLOAD,
 * run resets the flags, connect prepares a TransferTask worker and beginTransfer gets the
 * handler's start. The worker's onProgress callbacks then drive finishTransfer, resumeFrom or
 * direct listener updates. cancel asks the handler to stop and then stops the worker through
 * resumeFrom. The started, stopped and finished flags are shared by all these threads, and
 * notifyListener drops every update after the first final one.
 */
package com.zenlavik.fnmulticam.transfer;

import android.content.Context;

import com.zenlavik.device.TransferStatus;

public class TransferTask2 implements TransferTask.TransferListener, Runnable {

    /**
     * Serialises handler exchanges: each step holds it while waiting on its result, so a handler
     * that never signals blocks every later step.
     */
    private final Object lock = new Object(); // sync lock
    private Context context;
    private TransferListener listener;
    /**
     * Receives start, resume, stop and complete requests; the default instance signals at once, so
     * every step proceeds.
     */
    private TaskHandler handler;

    /**
     * Only CUSTOM_DOWNLOAD has behaviour in the switches here; other types pass through each step
     * doing nothing.
     */
    public TaskType type; // must be set before use
    public int priority;

    private TransferTask worker;
    /**
     * Passed to worker.stop once a cancel has been approved.
     */
    private boolean deleteOnStop = false;
    /**
     * Set when the handler is asked to start; a cancel before that ends with DOWNLOAD_STOP without
     * contacting the handler.
     */
    private boolean started = false;
    /**
     * Both start true, so connect and the steps do nothing and cancel is ignored until run clears
     * them.
     */
    private boolean stopped = true;
    private boolean finished = true;
    public TransferInfo item;

    public enum TaskType {
        SOCKET_DOWNLOAD,
        SOCKET_UPLOAD,
        HTTP_DOWNLOAD,
        HTTP_UPLOAD,
        CUSTOM_DOWNLOAD
    }

    public TransferTask2(Context context, int priority, TransferListener listener, TaskHandler handler) {
        this.context = context;
        this.priority = priority;
        this.listener = listener;
        // A null handler is replaced by the default one that approves every step at once.
        if (handler == null) {
            handler = new TaskHandler();
        }
        this.handler = handler;
    }

    public interface TransferListener {
        void onCompleted(TransferTask2 task, TransferInfo item, long completed, long total, TransferStatus state);
    }

    /**
     * Default handler: each method signals immediately to approve the step; a subclass can delay
     * or withhold the signal.
     */
    public static class TaskHandler {
        public void start(TransferInfo item, TransferResult result) {
            result.signal();
        }

        public void resume(TransferInfo item, long completed, TransferResult result) {
            result.signal();
        }

        public void stop(TransferInfo item, TransferResult result) {
            result.signal();
        }

        public void complete(TransferInfo item, TransferResult result) {
            result.signal();
        }
    }

    /**
     * The worker gets this task as its listener and reports back through onProgress; when
     * preparing the directory fails, nothing further is started here.
     */
    private void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!stopped && !finished) {
                    switch (type) {
                        case CUSTOM_DOWNLOAD:
                            worker = new TransferTask(context, TransferTask2.this);
                            if (worker.prepare(null, item.localFile).prepareDirectory()) {
                                beginTransfer();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }).start();
    }

    private void beginTransfer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!stopped && !finished) {
                    TransferResult result = new TransferResult();
                    // started is set inside the lock, so a concurrent cancel either sees it unset
                    // and ends without the handler, or waits and then asks the handler to stop.
                    synchronized (lock) {
                        started = true;
                        handler.start(item, result);
                        result.await();
                    }
                    // On approval the worker learns the remote size; otherwise the task ends with
                    // the result's state.
                    if (result.isSignaled()) {
                        switch (type) {
                            case CUSTOM_DOWNLOAD:
                                worker.setRemoteSize(item.sizeAll);
                                break;
                            default:
                                break;
                        }
                    } else {
                        notifyListener(true, 0, -1, result.getState());
                    }
                }
            }
        }).start();
    }

    /**
     * Reached from an approved cancel with offset 0, and from UPLOAD_STOP with the completed
     * count. On approval the worker is stopped and passed deleteOnStop; a refusal clears stopped
     * so cancel can run again and sends a non-final update.
     */
    private void resumeFrom(final long offset, final long size) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    TransferResult result = new TransferResult();
                    synchronized (lock) {
                        handler.resume(item, offset, result);
                        result.await();
                    }
                    if (result.isSignaled()) {
                        switch (type) {
                            case CUSTOM_DOWNLOAD:
                                worker.stop(deleteOnStop);
                                break;
                            default:
                                break;
                        }
                    } else {
                        stopped = false;
                        notifyListener(false, 0, -1, result.getState());
                    }
                }
            }

        }).start();
    }

    /**
     * Called for DOWNLOADED and UPLOADED. After complete is approved, the listener gets a final
     * DOWNLOADED with the worker's counts; otherwise it gets a final update with the result's
     * state.
     */
    private void finishTransfer(final long completed, final long total) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    TransferResult result = new TransferResult();
                    synchronized (lock) {
                        handler.complete(item, result);
                        result.await();
                    }
                    if (result.isSignaled()) {
                        switch (type) {
                            case CUSTOM_DOWNLOAD:
                                notifyListener(true, completed, total, TransferStatus.DOWNLOADED);
                                break;
                            default:
                                break;
                        }
                    } else {
                        notifyListener(true, 0, -1, result.getState());
                    }
                }
            }
        }).start();
    }

    public TransferTask2 setItem(TransferInfo item) {
        // Fixes the type that run requires to be non-null.
        type = TaskType.CUSTOM_DOWNLOAD;
        this.item = item;
        return this;
    }

    public void setMode(TransferTask.TransferState state) {
        // The worker exists only after connect has run, so this must follow run.
        if (type == TaskType.CUSTOM_DOWNLOAD) {
            worker.setState(state);
        }
    }

    @Override
    public void onProgress(TransferTask task, Object source, long completed, long total, TransferTask.TransferState state) {
        // Maps worker states to listener updates: progress states are non-final, stop and error
        // states are final, completion goes through finishTransfer and UPLOAD_STOP through
        // resumeFrom.
        switch (state) {
            case DOWNLOADING:
                // Thumbnail downloads send no progress updates, only their final result.
                if (item.task != TransferInfo.MediaType.MEDIA_TYPE_THUMB) {
                    notifyListener(false, completed, total, TransferStatus.DOWNLOADING);
                }
                break;
            case DOWNLOADED:
                finishTransfer(completed, total);
                break;
            case DOWNLOAD_STOP:
                notifyListener(true, completed, total, TransferStatus.DOWNLOAD_STOP);
                break;
            case DOWNLOAD_FILE_CREATE_FAIL:
                notifyListener(true, completed, total, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
                break;
            case DOWNLOAD_SOURCE_NOT_FOUND:
                notifyListener(true, completed, total, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                break;
            case DOWNLOAD_READ_WRITE_ERROR:
            case DOWNLOAD_TIMEOUT:
                notifyListener(true, completed, total, TransferStatus.DOWNLOAD_FAIL);
                break;
            case UPLOADING:
                notifyListener(false, completed, total, TransferStatus.UPLOADING);
                break;
            case UPLOADED:
                finishTransfer(completed, total);
                break;
            case UPLOAD_STOP:
                resumeFrom(completed, total);
                break;
            case UPLOAD_SOURCE_NOT_FOUND:
                notifyListener(true, completed, total, TransferStatus.UPLOAD_SOURCE_NOT_FOUND);
                break;
            case UPLOAD_READ_WRITE_ERROR:
            case UPLOAD_TIMEOUT:
                notifyListener(true, completed, total, TransferStatus.UPLOAD_FAIL);
                break;

            default:
                break;
        }
    }

    private void notifyListener(boolean finished, long completed, long total, TransferStatus state) {
        // Only the first call with finished true reaches the listener as final. For example, once
        // DOWNLOADED sets finished, a later DOWNLOAD_STOP is dropped, while non-final calls leave
        // finished false and pass through.
        if (!this.finished) {
            this.finished = finished;
            if (listener != null) {
                listener.onCompleted(
                        TransferTask2.this,
                        item,
                        completed,
                        total,
                        state);
            }
        }
    }

    public void cancel(final boolean deleteFile) {
        if (!stopped) {
            // stopped is set before the thread starts, so repeated cancels are ignored until a
            // refusal clears it.
            stopped = true;
            deleteOnStop = deleteFile;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TransferResult result = new TransferResult();
                    synchronized (lock) {
                        // beginTransfer checks stopped before starting, so a task that has not yet
                        // started can end here without asking the handler.
                        if (!started) {
                            switch (type) {
                                case CUSTOM_DOWNLOAD:
                                    notifyListener(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        handler.stop(item, result);
                        result.await();
                    }
                    // An approved stop is carried out through resumeFrom from offset 0 with the
                    // full size.
                    if (result.isSignaled()) {
                        switch (type) {
                            case CUSTOM_DOWNLOAD:
                                resumeFrom(0, item.sizeAll);
                                break;
                            default:
                                break;
                        }
                    } else {
                        stopped = false;
                        notifyListener(false, 0, -1, result.getState());
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean equals(Object object) {
        boolean success = false;
        if (object != null && object instanceof TransferTask2) {
            TransferTask2 task = (TransferTask2)object;
            // Equal when type and item match, regardless of priority or progress.
            if (task.type == type && task.item.equals(item)) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public void run() {
        if (type == null) {
            throw new RuntimeException("please call init first");
        }
        // Clearing the flags re-arms the task, so a later call to run restarts from connect.
        started = false;
        stopped = false;
        finished = false;
        connect();
    }

    @Override
    public String toString() {
        return "taskType: " + type + ", priority: " + priority + ", transferItem: " + item;
    }
}
