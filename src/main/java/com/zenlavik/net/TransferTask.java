/*
 * Runs one file transfer over a socket, segmented HTTP or a custom transfer, and wraps each
 * transport step with a hook from TransferOperations that the task waits on. run() resets the
 * state flags and starts a thread that builds the transport. Once the transport is ready,
 * completeTransfer() calls operations.start, and only then do bytes flow. The three progress
 * callbacks map transport states to TransferStatus, send completion to finishTransfer() and upload
 * stops to pauseTransfer(), while cancel() calls operations.prepare before stopping. Each hook
 * runs under lock on its own thread, and notifyListener() drops every report after the first final
 * one.
 */
package com.zenlavik.net;

import android.content.Context;

import com.zenlavik.common.FileTransfer;
import com.zenlavik.common.SegmentedTransfer;
import com.zenlavik.common.SegmentedTransfer.FormField;
import com.zenlavik.common.SegmentedTransfer.ManagerState;
import com.zenlavik.common.SegmentedTransfer.ProgressListener;
import com.zenlavik.common.SocketClient;
import com.zenlavik.common.TransferTask.TransferListener;
import com.zenlavik.common.TransferTask.TransferState;
import com.zenlavik.device.TransferStatus;

import java.net.URL;
import java.util.ArrayList;

/**
 * Implements the three transport progress interfaces so it can be passed as the listener to
 * whichever transport taskType selects, and Runnable so run() begins the transfer.
 */
public class TransferTask implements TransferListener, ProgressListener, FileTransfer.ProgressListener, Runnable {
  /**
   * Held around every TransferOperations call, so hooks from the cancel, pause, start and
   * completion threads run one at a time.
   */
  private final Object lock = new Object();
  private Context context;
  public MediaFileInfo item;
  public int priority;
  public TaskType taskType;
  private TaskListener listener;
  /**
   * Passed to the transport stop calls; cancel() sets it from its keep argument.
   */
  private boolean keepPartial = false;
  private TransferOperations operations;
  /**
   * Set under lock by completeTransfer() just before operations.start. cancel() reads it to decide
   * whether prepare must run or the stop can be reported directly.
   */
  private boolean operationStarted = false;

  /**
   * Both start true, so cancel() and the worker threads do nothing until run() clears them;
   * finished is then set by the first final report in notifyListener().
   */
  private boolean cancelled = true;
  private boolean finished = true;

  /**
   * Only the transport matching taskType is created, by startTransfer(); the others stay null.
   */
  private com.zenlavik.common.TransferTask customTransfer;
  private FileTransfer socketTransfer;
  private SegmentedTransfer httpTransfer;
  private String host;
  private int port;
  private SocketClient socketSettings;
  private int bufferSize;

  /**
   * Used by the HTTP variants; offset is the byte position handed to configureDownload.
   */
  private URL url;
  private int offset;
  private boolean resumable;
  private SegmentedTransfer.ResultListener uploadParams;
  private ArrayList<FormField> formFields;

  /**
   * Selects the transport built in startTransfer() and the status chosen in each switch below;
   * equals() also compares it.
   */
  public enum TaskType {
    SOCKET_DOWNLOAD,
    SOCKET_UPLOAD,
    HTTP_DOWNLOAD,
    HTTP_UPLOAD,
    CUSTOM_DOWNLOAD
  }

  /**
   * Receives every report made through notifyListener(), including the final one; current and
   * total are 0 and -1 when a hook fails or the task stops before starting.
   */
  public interface TaskListener {
    public void onTransferStatus(TransferTask task, MediaFileInfo file, long current, long total, TransferStatus status);
  }

  /**
   * Hooks run around the transfer. Each must resolve its TransferResult, because the caller waits
   * on it while holding lock. This default resolves every call at once with success, so a task
   * built with null operations transfers without extra steps.
   */
  public static class TransferOperations {
    public void prepare(MediaFileInfo item, TransferResult result) {
      result.succeed();
    }

    public void start(MediaFileInfo item, TransferResult result) {
      result.succeed();
    }

    public void pause(MediaFileInfo item, long size, TransferResult result) {
      result.succeed();
    }

    public void checkComplete(MediaFileInfo item, TransferResult result) {
      result.succeed();
    }
  }

  /**
   * A null operations falls back to the default that succeeds every hook; taskType must still be
   * set through a configure call before run().
   */
  public TransferTask(Context context, int priority, TaskListener listener, TransferOperations operations) {
    this.context = context;
    this.priority = priority;
    this.listener = listener;
    this.operations = operations == null ? new TransferOperations() : operations;
  }

  /**
   * Returns this so the configuration can be chained onto the constructor.
   */
  public TransferTask configureHttpDownload(MediaFileInfo item, URL url, int offset, boolean resumable, int bufferSize) {
    this.taskType = TaskType.HTTP_DOWNLOAD;
    this.item = item;
    this.url = url;
    this.offset = offset;
    this.resumable = resumable;
    this.bufferSize = bufferSize;
    return this;
  }

  /**
   * Works on a new thread so run() returns at once. Each branch builds its transport with this
   * task as progress listener and, if setup succeeds, hands off to completeTransfer(); when setup
   * returns false, nothing further is reported here.
   */
  private void startTransfer() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // A cancel or a final report that arrives before this thread runs skips building the
        // transport.
        if (!cancelled && !finished) {
          switch (taskType) {
            case SOCKET_DOWNLOAD:
              socketTransfer = new FileTransfer(context, socketSettings, TransferTask.this);
              // A true result from start() only means the link is up. The bytes flow once
              // completeTransfer() has finished operations.start and set the size limit.
              if (socketTransfer.prepareDownload(host, port, null, item.localFile, resumable, bufferSize).start()) {
                completeTransfer();
              }
              break;
            case SOCKET_UPLOAD:
              socketTransfer = new FileTransfer(context, socketSettings, TransferTask.this);
              if (socketTransfer.prepareUpload(host, port, null, item.localFile, bufferSize).start()) {
                completeTransfer();
              }
              break;
            case HTTP_DOWNLOAD:
              httpTransfer = new SegmentedTransfer(context, TransferTask.this);
              if (httpTransfer.configureDownload(offset, url, null, item.localFile, resumable, bufferSize).ensureDirectory()) {
                completeTransfer();
              }
              break;
            case HTTP_UPLOAD:
              httpTransfer = new SegmentedTransfer(context, TransferTask.this);
              if (httpTransfer.configureUpload(url, null, formFields, bufferSize, uploadParams).ensureDirectory()) {
                completeTransfer();
              }
              break;
            case CUSTOM_DOWNLOAD:
              customTransfer = new com.zenlavik.common.TransferTask(context, TransferTask.this);
              if (customTransfer.configure(null, item.localFile).ensureDirectory()) {
                completeTransfer();
              }
              break;
          }
        }
      }
    }).start();
  }

  /**
   * Progress from the custom transport. Progress states are reported as non-final, completion goes
   * through finishTransfer() so checkComplete runs first, and failure states end the task.
   */
  @Override
  public void onTransferUpdate(com.zenlavik.common.TransferTask task, Object owner, long current, long total, TransferState state) {
    switch (state) {
      case DOWNLOADING:
        notifyListener(false, current, total, TransferStatus.DOWNLOADING);
        break;
      case DOWNLOADED:
        finishTransfer(current, total);
        break;

      case DOWNLOAD_STOP:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_STOP);
        break;
      case DOWNLOAD_FILE_CREATE_FAIL:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
        break;
      case DOWNLOAD_SOURCE_NOT_FOUND:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
        break;
      case DOWNLOAD_READ_WRITE_ERROR:
      // Read/write errors and timeouts collapse into the single DOWNLOAD_FAIL status.
      case DOWNLOAD_TIMEOUT:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_FAIL);
        break;

      case UPLOADING:
        notifyListener(false, current, total, TransferStatus.UPLOADING);
        break;
      case UPLOADED:
        finishTransfer(current, total);
        break;
      // An upload stop goes through pauseTransfer(), so operations.pause runs before UPLOAD_STOP
      // is reported, while a download stop is final right away.
      case UPLOAD_STOP:
        pauseTransfer(current, total);
        break;
      case UPLOAD_SOURCE_NOT_FOUND:
        notifyListener(true, current, total, TransferStatus.UPLOAD_SOURCE_NOT_FOUND);
        break;
      case UPLOAD_READ_WRITE_ERROR:
      case UPLOAD_TIMEOUT:
        notifyListener(true, current, total, TransferStatus.UPLOAD_FAIL);
        break;
    }
  }

  /**
   * Same mapping as onTransferUpdate, applied to the segmented HTTP transport's states.
   */
  @Override
  public void onProgress(SegmentedTransfer transfer, Object owner, long current, long total, ManagerState state) {
    switch (state) {
      case DOWNLOADING:
        notifyListener(false, current, total, TransferStatus.DOWNLOADING);
        break;
      case DOWNLOADED:
        finishTransfer(current, total);
        break;

      case DOWNLOAD_STOP:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_STOP);
        break;
      case DOWNLOAD_FILE_CREATE_FAIL:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
        break;
      case DOWNLOAD_SOURCE_NOT_FOUND:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
        break;
      case DOWNLOAD_READ_WRITE_ERROR:
      case DOWNLOAD_TIMEOUT:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_FAIL);
        break;

      case UPLOADING:
        notifyListener(false, current, total, TransferStatus.UPLOADING);
        break;
      case UPLOADED:
        finishTransfer(current, total);
        break;
      case UPLOAD_STOP:
        pauseTransfer(current, total);
        break;
      case UPLOAD_SOURCE_NOT_FOUND:
        notifyListener(true, current, total, TransferStatus.UPLOAD_SOURCE_NOT_FOUND);
        break;
      case UPLOAD_READ_WRITE_ERROR:
      case UPLOAD_TIMEOUT:
        notifyListener(true, current, total, TransferStatus.UPLOAD_FAIL);
        break;
    }
  }

  /**
   * Same mapping again, applied to the socket transport's states.
   */
  @Override
  public void onProgress(FileTransfer transfer, Object owner, long current, long total, FileTransfer.TransferState state) {
    switch (state) {
      case DOWNLOADING:
        notifyListener(false, current, total, TransferStatus.DOWNLOADING);
        break;
      case DOWNLOADED:
        finishTransfer(current, total);
        break;

      case DOWNLOAD_STOP:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_STOP);
        break;
      case DOWNLOAD_FILE_CREATE_FAIL:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
        break;
      case DOWNLOAD_SOURCE_NOT_FOUND:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
        break;
      case DOWNLOAD_READ_WRITE_ERROR:
      case DOWNLOAD_TIMEOUT:
        notifyListener(true, current, total, TransferStatus.DOWNLOAD_FAIL);
        break;

      case UPLOADING:
        notifyListener(false, current, total, TransferStatus.UPLOADING);
        break;
      case UPLOADED:
        finishTransfer(current, total);
        break;
      case UPLOAD_STOP:
        pauseTransfer(current, total);
        break;
      case UPLOAD_SOURCE_NOT_FOUND:
        notifyListener(true, current, total, TransferStatus.UPLOAD_SOURCE_NOT_FOUND);
        break;
      case UPLOAD_READ_WRITE_ERROR:
      case UPLOAD_TIMEOUT:
        notifyListener(true, current, total, TransferStatus.UPLOAD_FAIL);
        break;
    }
  }

  /**
   * Stops the task asynchronously; keep says whether partial data is kept. A second call, or a
   * call before run(), returns at once because cancelled is already true.
   */
  public void cancel(boolean keep) {
    if (cancelled)
      return;
    cancelled = true;
    this.keepPartial = keep;

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Created outside the lock so it stays readable after the synchronized block ends.
        TransferResult result = new TransferResult();
        synchronized (lock) {
          // Once operations.start may have run, prepare must succeed before the transport is
          // halted.
          if (operationStarted) {
            operations.prepare(item, result);
            result.await();
          }
          else {
            // Nothing has been started yet, so report the stop directly
            switch (taskType) {
              case SOCKET_DOWNLOAD:
                notifyListener(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                break;
              case SOCKET_UPLOAD:
                notifyListener(true, 0, -1, TransferStatus.UPLOAD_STOP);
                break;
              case HTTP_DOWNLOAD:
                notifyListener(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                break;
              case HTTP_UPLOAD:
                notifyListener(true, 0, -1, TransferStatus.UPLOAD_STOP);
                break;
              case CUSTOM_DOWNLOAD:
                notifyListener(true, 0, -1, TransferStatus.DOWNLOAD_STOP);
                break;
            }
            return;
          }
        }

        // Downloads go through pauseTransfer(), so operations.pause runs before the transport
        // stops; uploads stop the transport directly, with -1 as the socket offset.
        if (result.isSucceeded()) {
          switch (taskType) {
            case SOCKET_DOWNLOAD:
              pauseTransfer(0, item.totalSize);
              break;
            case SOCKET_UPLOAD:
              socketTransfer.stopAfter(keepPartial, -1);
              break;
            case HTTP_DOWNLOAD:
              pauseTransfer(0, item.totalSize);
              break;
            case HTTP_UPLOAD:
              httpTransfer.stop(keepPartial);
              break;
            case CUSTOM_DOWNLOAD:
              pauseTransfer(0, item.totalSize);
              break;
          }
        }
        else {
          // A failed prepare leaves the task running. cancelled is cleared so cancel() can be
          // tried again, and the hook's status is reported as non-final.
          cancelled = false;
          notifyListener(false, 0, -1, result.getStatus());
        }
      }
    }).start();
  }

  /**
   * Runs operations.checkComplete on a new thread after the transport reports that it is done, and
   * only then reports DOWNLOADED or UPLOADED as final. If the check fails, its own status becomes
   * the final report instead, with current 0 and total -1.
   */
  private void finishTransfer(final long current, final long total) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // A task that has already made a final report, such as after a stop, ignores late
        // completion callbacks.
        if (finished)
          return;

        TransferResult result = new TransferResult();
        synchronized (lock) {
          operations.checkComplete(item, result);
          result.await();
        }

        if (result.isSucceeded()) {
          switch (taskType) {
            case SOCKET_DOWNLOAD:
              notifyListener(true, current, total, TransferStatus.DOWNLOADED);
              break;
            case SOCKET_UPLOAD:
              notifyListener(true, current, total, TransferStatus.UPLOADED);
              break;
            case HTTP_DOWNLOAD:
              notifyListener(true, current, total, TransferStatus.DOWNLOADED);
              break;
            case HTTP_UPLOAD:
              notifyListener(true, current, total, TransferStatus.UPLOADED);
              break;
            case CUSTOM_DOWNLOAD:
              notifyListener(true, current, total, TransferStatus.DOWNLOADED);
              break;
          }
        }
        else {
          notifyListener(true, 0, -1, result.getStatus());
        }
      }
    }).start();
  }

  /**
   * Runs operations.pause with the bytes transferred so far, then acts by type. Downloads are
   * halted on the transport and no status is reported here. Uploads, which only arrive from an
   * UPLOAD_STOP callback, get their final UPLOAD_STOP reported here.
   */
  private void pauseTransfer(final long current, final long total) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (finished)
          return;

        TransferResult result = new TransferResult();
        synchronized (lock) {
          operations.pause(item, current, result);
          result.await();
        }

        if (result.isSucceeded()) {
          switch (taskType) {
            case SOCKET_DOWNLOAD:
              socketTransfer.stopAfter(keepPartial, item.resumeOffset);
              break;
            case SOCKET_UPLOAD:
              notifyListener(true, current, total, TransferStatus.UPLOAD_STOP);
              break;
            case HTTP_DOWNLOAD:
              httpTransfer.stop(keepPartial);
              break;
            case HTTP_UPLOAD:
              notifyListener(true, current, total, TransferStatus.UPLOAD_STOP);
              break;
            case CUSTOM_DOWNLOAD:
              customTransfer.stop(keepPartial);
              break;
          }
        }
        else {
          // As in cancel(), a failed pause clears cancelled and reports the hook's status as
          // non-final.
          cancelled = false;
          notifyListener(false, 0, -1, result.getStatus());
        }
      }
    }).start();
  }

  /**
   * Second stage of starting: on its own thread, calls operations.start and only on success lets
   * the prepared transport move data. Socket transfers get a size limit from item.totalSize or the
   * local file's length, HTTP transfers start, and the custom transfer starts with item.totalSize.
   */
  private void completeTransfer() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (cancelled || finished)
          return;

        TransferResult result = new TransferResult();
        synchronized (lock) {
          // Checked again under lock because cancel() may set cancelled between the first check
          // and acquiring lock. Without this check, start could run after cancel() had seen
          // operationStarted as false and already reported the stop.
          if (cancelled || finished)
            return;
          operationStarted = true;
          operations.start(item, result);
          result.await();
        }

        if (result.isSucceeded()) {
          switch (taskType) {
            case SOCKET_DOWNLOAD:
              socketTransfer.setSizeLimit(item.totalSize);
              break;
            case SOCKET_UPLOAD:
              socketTransfer.setSizeLimit(item.localFile.length());
              break;
            case HTTP_DOWNLOAD:
              httpTransfer.start();
              break;
            case HTTP_UPLOAD:
              httpTransfer.start();
              break;
            case CUSTOM_DOWNLOAD:
              customTransfer.startWithSize(item.totalSize);
              break;
          }
        }
        else {
          // A failed start ends the task with the hook's status.
          notifyListener(true, 0, -1, result.getStatus());
        }
      }
    }).start();
  }

  /**
   * Forwards a report only while no final report has been made. Example: a DOWNLOAD_STOP with
   * finished true sets the flag, so a later DOWNLOADING update is dropped, and finishTransfer()
   * and pauseTransfer() then return early.
   */
  private void notifyListener(boolean finished, long current, long total, TransferStatus status) {
    if (!TransferTask.this.finished) {
      // The parameter shadows the field, hence the qualified name; a non-final report leaves the
      // field false.
      TransferTask.this.finished = finished;
      if (listener != null)
        listener.onTransferStatus(TransferTask.this, item, current, total, status);
    }
  }

  /**
   * Two tasks are equal when they share taskType and an equal item; priority, listener and
   * transport state are ignored.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj != null && obj instanceof TransferTask) {
      TransferTask task = (TransferTask) obj;
      if (task.taskType == taskType && task.item.equals(item)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Starts or restarts the task. The flags are reset here, so a task that finished or was
   * cancelled can run again with the same configuration.
   */
  @Override
  public void run() {
    // taskType is set only by a configure call such as configureHttpDownload().
    if (taskType == null) {
      throw new RuntimeException("please call init first");
    }

    operationStarted = false;
    cancelled = false;
    finished = false;
    startTransfer();
  }

  @Override
  public String toString() {
    return "taskType: " + taskType + ", priority: " + priority + ", transferItem: " + item;
  }
}
