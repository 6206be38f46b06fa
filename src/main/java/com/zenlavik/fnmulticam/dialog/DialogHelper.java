/*
 * Static shortcuts that build and immediately show a DialogBuilder with a title, an aligned
 * message and one or two buttons; no reference to the dialog is kept.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.widget.DialogBuilder;

public class DialogHelper {
    /**
     * The single button goes into the builder's negative-action slot with true as the third
     * argument, the same setting both two-button actions use.
     */
    public static void showMessage(Activity activity, CharSequence title, CharSequence message,
                                   int messageAlignment, CharSequence positiveButtonText,
                                   DialogBuilder.ButtonListener listener) {
        new DialogBuilder(activity)
                .setTitleText(title)
                .setMessageText(message, messageAlignment)
                .setNegativeAction(positiveButtonText, listener, true).show();
    }

    /**
     * Left maps to the negative action and right to the positive action.
     */
    public static void showMessageWithTwoButtons(Activity activity, CharSequence title,
                                                 CharSequence message,
                                                 int messageAlignment,
                                                 CharSequence leftButtonText,
                                                 DialogBuilder.ButtonListener leftButtonListener,
                                                 CharSequence rightButtonText,
                                                 DialogBuilder.ButtonListener rightButtonListener) {
        new DialogBuilder(activity)
                .setTitleText(title)
                .setMessageText(message, messageAlignment)
                .setNegativeAction(leftButtonText, leftButtonListener, true)
                .setPositiveAction(rightButtonText, rightButtonListener, true).show();
    }
}
