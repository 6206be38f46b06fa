/*
 * Makes thumbnails for named remote files one at a time and reports each file's metadata back on
 * the main thread. enqueue adds a task to a list shared by every instance. processNext claims the
 * first unclaimed task through pollNextTask, which hands out at most one task at a time across all
 * instances because runningCount is static. The worker thread asks the device for connection info,
 * saves the thumbnail with BitmapLoader and posts the result through notifyResult. It then removes
 * the task under the class lock and calls processNext again, so the queue drains itself.
 */
package com.zenlavik.fnmulticam.camera.player;

import android.graphics.Bitmap;

import com.zenlavik.device.DeviceManager;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.media.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaInfoQueue {
   /**
    * Shared by all instances and guarded by the class lock; a running task stays in the list,
    * marked active, so enqueue still treats its name as a duplicate.
    */
   private static final ArrayList<MediaInfoQueue.Task> tasks = new ArrayList();
   /**
    * pollNextTask claims a task only while this is 0, and each worker decrements it when done, so
    * it stays at 0 or 1.
    */
   private static int runningCount = 0;
   private DeviceManager apiClient;
   private MediaInfoQueue.Callback callback;

   public MediaInfoQueue(DeviceManager api) {
      this.apiClient = api;
   }

   /**
    * On success the callback gets the file length as both size and total size, plus a resolution
    * such as 1920x1080 and, for files detected as video, the duration. On failure it gets size 0,
    * total -1 and an empty map. The callback is read when the runnable runs, so a callback set or
    * cleared in between decides delivery.
    */
   private void notifyResult(final MediaInfoQueue.Task task, final BitmapLoader.ImageSize size) {
      MyApplication.runOnMainThread(new Runnable() {
         @Override
         public void run() {
            if (MediaInfoQueue.this.callback != null) {
               if (size != null) {
                  HashMap<String, Object> result = new HashMap();
                  if (FileInfo.detectFileType(task.name) == FileInfo.FileType.TYPE_VIDEO) {
                     result.put("duration", String.valueOf(size.duration));
                  }

                  result.put("resolution", "" + size.width + "x" + size.height);
                  MediaInfoQueue.this.callback.onResult(true, task.data, task.file, task.name, task.file.length(), task.file.length(), result);
               } else {
                  MediaInfoQueue.this.callback.onResult(false, task.data, task.file, task.name, 0L, -1L, new HashMap());
               }
            }

         }
      });
   }

   /**
    * Counts tasks of every instance, since the counter is static.
    */
   public static boolean hasRunningTasks() {
      return runningCount > 0;
   }

   // Runs the next pending task on a worker thread, one at a time.
   private void processNext() {
      final MediaInfoQueue.Task task = pollNextTask();
      if (task != null) {
         (new Thread(new Runnable() {
            @Override
            public void run() {
               HashMap<String, Object> meta = MediaInfoQueue.this.apiClient.getConnectionInfo(task.name, null);
               // Success means errorCode equals a boxed Integer 0, and the reply's "param" becomes
               // the thumbnail source; any other code reports failure with a null size.
               if (meta.get("errorCode").equals(0)) {
                  BitmapLoader.ImageSize size = BitmapLoader.saveVideoThumbnail(task.file, meta.get("param").toString(), task.offset, task.width, task.height, task.format, task.quality);
                  MediaInfoQueue.this.notifyResult(task, size);
               } else {
                  MediaInfoQueue.this.notifyResult(task, null);
               }
               // The task is released after its result is posted, so hasRunningTasks stays true
               // until then; without the decrement no later task could ever be claimed.
               synchronized (MediaInfoQueue.class) {
                  task.active = false;
                  MediaInfoQueue.tasks.remove(task);
                  --MediaInfoQueue.runningCount;
               }
               MediaInfoQueue.this.processNext();
            }
         })).start();
      }
   }

   private static synchronized MediaInfoQueue.Task pollNextTask() {
      // Returns null while a task runs; otherwise it claims the first inactive task in insertion
      // order, so tasks run first in, first out.
      if (runningCount < 1 && tasks.size() > 0) {
         for(int i = 0; i < tasks.size(); ++i) {
            MediaInfoQueue.Task task = tasks.get(i);
            if (!task.active) {
               ++runningCount;
               task.active = true;
               return task;
            }
         }
      }

      return null;
   }

   public void setCallback(MediaInfoQueue.Callback callback) {
      this.callback = callback;
   }

   /**
    * duration is stored as the task's offset and handed to the thumbnail saver as such. A second
    * call with a name this instance already has queued or running is ignored, even if its other
    * arguments differ.
    */
   public void enqueue(Object data, File file, String name, long duration, int width, int height, Bitmap.CompressFormat format, int quality) {
      synchronized (MediaInfoQueue.class) {
      for(int i = 0; i < tasks.size(); ++i) {
         MediaInfoQueue.Task task = tasks.get(i);
         if (task.owner == this && task.name.equals(name)) {
            return;
         }
      }

      MediaInfoQueue.Task task = new MediaInfoQueue.Task(this, data, file, name, duration, width, height, format, quality);
      tasks.add(task);
      }
      // Called outside the lock; if a task is already running it finds nothing to claim, and the
      // finishing worker picks up the new task instead.
      this.processNext();
   }

   // Removes pending tasks of this queue; all of them when name is null.
   public void cancel(String name) {
      synchronized (MediaInfoQueue.class) {
      for(int i = 0; i < tasks.size(); ++i) {
         MediaInfoQueue.Task task = tasks.get(i);
         // Active tasks are skipped, so a running thumbnail still completes and its result is
         // still delivered.
         if (task.owner == this && !task.active) {
            if (name == null) {
               // i-- makes the loop revisit the index the next element shifted into after the
               // removal.
               tasks.remove(i--);
            } else if (name.equals(task.name)) {
               tasks.remove(i);
               break;
            }
         }
      }
      }

   }

   private class Task {
      public boolean active = false;
      /**
       * Carried unchanged to the callback so the caller can match a result to its request.
       */
      public Object data;
      public int width;
      public long offset;
      public int height;
      public File file;
      public String name;
      public Bitmap.CompressFormat format;
      public int quality;
      public MediaInfoQueue owner;

      public Task(MediaInfoQueue owner, Object data, File file, String name, long offset, int width, int height, Bitmap.CompressFormat format, int quality) {
         this.owner = owner;
         this.data = data;
         this.file = file;
         this.name = name;
         this.offset = offset;
         this.width = width;
         this.height = height;
         this.format = format;
         this.quality = quality;
      }
   }

   public interface Callback {
      void onResult(boolean success, Object data, File file, String name, long size, long totalSize, HashMap info);
   }
}
