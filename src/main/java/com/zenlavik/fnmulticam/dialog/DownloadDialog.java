/*
 * Shows a non-cancelable dialog that describes one file being fetched from a camera, and refreshes
 * it each time bindFile is called with a new transfer status and byte counts. The dialog and its
 * views are built once, on the first bindFile call, and reused afterwards. Later calls only swap
 * the button actions and update text, visibility and progress. The last status seen is kept so the
 * code can tell when a download has just started.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.device.TransferStatus;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.media.BitmapLoader;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.text.SimpleDateFormat;

public class DownloadDialog {
    private Activity activity;
    private DialogBuilder dialog;

    private ImageView thumbView, lockView;
    private TextView nameView, progressTextView, durationView, dateView, resolutionView, frameRateView;
    private ProgressBar progressBar;

    /**
     * Status passed to the previous bindFile call; null before the first call.
     */
    private TransferStatus downloadState;

    public DownloadDialog(Activity activity) {
        this.activity = activity;
    }

    // return a string representing an event time, such as 00:00, 00:00:00
    private String formatDuration(int seconds) {
        // Splits the seconds into parts: 3725 gives 1 h, 2 min and 5 s and prints 01:02:05, while
        // 125 has no hours and prints 02:05.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        seconds = seconds % 60;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    private void createDialog() {
        // Built only once; every later bindFile reuses the same dialog and view references, so the
        // views must be found here before anything sets them.
        if (dialog == null) {
            View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_download, null);
            thumbView = (ImageView) layout.findViewById(R.id.img_thumb);
            lockView = (ImageView) layout.findViewById(R.id.img_lock);
            durationView = (TextView) layout.findViewById(R.id.txt_duration);
            nameView = (TextView) layout.findViewById(R.id.txt_name);
            dateView = (TextView) layout.findViewById(R.id.txt_date);
            resolutionView = (TextView) layout.findViewById(R.id.txt_resolution);
            frameRateView = (TextView) layout.findViewById(R.id.txt_framerate);
            progressTextView = (TextView) layout.findViewById(R.id.txt_progress);
            progressBar = (ProgressBar) layout.findViewById(R.id.pb);

            dialog = new DialogBuilder(activity).setTitleText(activity.getString(R.string.fn_title_event_download))
                    .setCustomView(layout)
                    .setCancelableState(false);

            // Shown right after creation, so the first bindFile call opens the dialog and later
            // calls update it in place.
            dialog.show();
        }
    }

    public void bindFile(final CameraDevice camera, final FileInfo file, TransferStatus status, long downloaded, long total) {
        createDialog();

        // Buttons are replaced on each call to match the status: share plus cancel once
        // downloaded, stop while downloading, cancel otherwise.
        if (status == TransferStatus.DOWNLOADED) {
            dialog.setNegativeAction(activity.getString(R.string.btn_share), new DialogBuilder.ButtonListener() {
                @Override
                public void onButtonClicked(DialogBuilder dialog, int which) {
                    FileManager.getInstance().share(MainActivity.instance, file);
                }
            }, true);
            dialog.setPositiveAction(activity.getString(R.string.fn_btn_cancel), null, true);
        } else if (status == TransferStatus.DOWNLOADING) {
            // The stop action is installed only on the transition into DOWNLOADING, so repeated
            // progress updates do not rebuild the button.
            if (downloadState != TransferStatus.DOWNLOADING) {
                dialog.setNegativeAction(activity.getString(R.string.fn_btn_stop_download), new DialogBuilder.ButtonListener() {
                    @Override
                    public void onButtonClicked(DialogBuilder dialog, int which) {
                        // The stop action passes false to the camera's addDevice for this file.
                        camera.addDevice(file, false);
                    }
                }, true);
            }
        } else {
            dialog.setNegativeAction(activity.getString(R.string.fn_btn_cancel), null, true);
        }

        downloadState = status;

        // A cached thumbnail takes priority; otherwise a default image is chosen by file type,
        // with a transparent color for any other type.
        if (file.getThumbFile().exists()) {
            thumbView.setImageBitmap(BitmapLoader.decodeFile(file.getThumbFile().getAbsolutePath()));
        } else if (file.fileType == FileInfo.FileType.TYPE_FOLDER) {
            thumbView.setImageResource(R.drawable.file_defalut_folder);
        } else if (file.fileType == FileInfo.FileType.TYPE_VIDEO) {
            thumbView.setImageResource(R.drawable.file_default_video);
        } else if (file.fileType == FileInfo.FileType.TYPE_PHOTO) {
            thumbView.setImageResource(R.drawable.file_default_photo);
        } else {
            thumbView.setImageResource(R.color.transparent);
        }

        nameView.setText(file.name);

        // Folders show only the name and thumbnail; the file details and the progress bar are
        // hidden.
        if (file.fileType == FileInfo.FileType.TYPE_FOLDER) {
            lockView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);

            dateView.setVisibility(View.GONE);
            resolutionView.setVisibility(View.GONE);
            frameRateView.setVisibility(View.GONE);

            progressBar.setVisibility(View.GONE);
        } else {
            lockView.setVisibility(file.locked ? View.VISIBLE : View.GONE);
            if (file.duration > -1) {
                durationView.setText(formatDuration(file.duration));
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setVisibility(View.GONE);
            }

            dateView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(file.date));
            dateView.setVisibility(View.VISIBLE);

            resolutionView.setText(file.resolution != null ? file.resolution : "");
            resolutionView.setVisibility(View.VISIBLE);

            if (file.height > -1) {
                // The height field is shown with a P suffix, so 1080 reads 1080P; -1 hides the
                // view.
                frameRateView.setText(file.height + "P");
                frameRateView.setVisibility(View.VISIBLE);
            } else {
                frameRateView.setVisibility(View.GONE);
            }

            int percent = 0;
            // A zero total leaves the percentage at 0 instead of dividing by zero; 512 of 2048
            // bytes gives 25, and the long product keeps large byte counts from overflowing.
            if (total != 0)
                percent = (int) (downloaded * 100 / total);

            progressTextView.setText(downloaded + " / " + total + " (" + percent + " %)");
            progressBar.setProgress(percent);

            progressTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
