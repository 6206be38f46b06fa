/*
 * Starts an update download through the system DownloadManager and, when the matching completion
 * broadcast arrives, hands the downloaded file to the package installer. The static downloadId
 * links the two. download must run first in the same process, and only the most recent enqueue is
 * followed.
 */
package com.zenlavik.fnmulticam.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class DownloadUtil {
    /**
     * Holds the id of the latest enqueued download; it lives only as long as the process.
     */
    private static long downloadId;

    public static void download(Context context, String url) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        downloadId = downloadManager.enqueue(request);
    }

    private static void installApk(Context context, Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(path, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context may belong to a receiver rather than an activity,
        // and the read grant lets the installer open a content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing ids makes broadcasts for other downloads pass through without effect.
            long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId == refId) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        // From Android 7 on, file URIs may not be passed to other apps, so the
                        // manager's content URI is used there; older versions build a file URI
                        // from the local file name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            installApk(context, downloadManager.getUriForDownloadedFile(downloadId));
                        } else {
                            String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            installApk(context, Uri.parse("file://" + path));
                        }
                    }
                }
            }
        }
    }
}
