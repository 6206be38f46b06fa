/*
 * Shows a non-cancelable dialog with a title and a message over a progress layout, kept in static
 * fields so any caller can dismiss it later.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

public class ProgressDialog2 {
    private static ProgressBar progressBar;
    private static TextView messageView;
    private static DialogBuilder dialog;

    public static void dismiss() {
        // Does nothing before the first show or when the dialog is no longer shown.
        if (dialog != null && dialog.isContentShown()) {
            dialog.dismissIfShown();
        }

    }

    public static void show(Activity activity, CharSequence title, CharSequence message) {
        // Each call replaces the static reference, so dismiss reaches only the most recently shown
        // dialog.
        dialog = new DialogBuilder(activity);
        dialog.setCancelableState(false);
        dialog.setTitleText(title);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_none_progress, null);
        progressBar = (ProgressBar) contentView.findViewById(R.id.img_progress_bar);
        messageView = (TextView) contentView.findViewById(R.id.txt_message);
        messageView.setText(message);
        dialog.setCustomView(contentView);
        dialog.show();
    }
}
