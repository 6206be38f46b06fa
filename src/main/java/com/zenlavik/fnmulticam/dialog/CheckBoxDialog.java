/*
 * Shows a titled dialog whose body holds a message and a labelled checkbox, built with
 * DialogBuilder and put on screen as soon as it is constructed. The two factory methods choose
 * between a single neutral button and a positive/negative pair. Both paths inflate the same
 * layout, so the four view IDs must exist in it. Tapping anywhere on the checkbox row flips the
 * box, and the caller learns of each flip, from the row or from the box itself, only through the
 * supplied check listener. The returned object keeps its view references but exposes no methods,
 * so the listeners drive everything.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

public class CheckBoxDialog {
    private TextView messageView;
    private CheckBox checkBox;
    private LinearLayout checkLayout;
    private TextView checkTextView;

    /**
     * Single-button variant: the caller's listener goes on the neutral action, and the dialog is
     * already showing when the constructor returns.
     */
    private CheckBoxDialog(Activity activity,
                           CharSequence title, CharSequence msg,
                           CharSequence checkText, CharSequence btnText,
                           DialogBuilder.ButtonListener btnListener, CompoundButton.OnCheckedChangeListener checkListener) {
        DialogBuilder dlg = new DialogBuilder(activity);

        dlg.setTitleText(title);
        dlg.setNeutralAction(btnText, btnListener, true);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view is inflated without a parent and is attached only later, through setCustomView.
        View view = inflater.inflate(R.layout.dialog_chk_box, null);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        checkBox = (CheckBox) view.findViewById(R.id.chk_auto_connect);
        checkLayout = (LinearLayout) view.findViewById(R.id.ll_checkbox);
        checkTextView = (TextView) view.findViewById(R.id.txt_chk);

        messageView.setText(msg);
        checkTextView.setText(checkText);
        // The row sets the checkbox from code, which still fires the change listener set below. A
        // tap on the row and a tap on the box therefore report the same way.
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        // No getter exposes the checkbox state, so this listener is the caller's only way to read
        // it.
        checkBox.setOnCheckedChangeListener(checkListener);

        dlg.setCustomView(view);

        dlg.show();
    }

    /**
     * Two-button variant: the body is the same, with positive and negative actions in place of the
     * neutral one.
     */
    private CheckBoxDialog(Activity activity,
                           CharSequence title, CharSequence msg,
                           CharSequence checkText, CharSequence posBtnText,
                           CharSequence negBtnText, DialogBuilder.ButtonListener posBtnListener,
                           DialogBuilder.ButtonListener negBtnListener, CompoundButton.OnCheckedChangeListener checkListener) {
        DialogBuilder dlg = new DialogBuilder(activity);

        dlg.setTitleText(title);
        dlg.setPositiveAction(posBtnText, posBtnListener, true);
        dlg.setNegativeAction(negBtnText, negBtnListener, true);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_chk_box, null);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        checkBox = (CheckBox) view.findViewById(R.id.chk_auto_connect);
        checkLayout = (LinearLayout) view.findViewById(R.id.ll_checkbox);
        checkTextView = (TextView) view.findViewById(R.id.txt_chk);

        messageView.setText(msg);
        checkTextView.setText(checkText);
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        checkBox.setOnCheckedChangeListener(checkListener);

        dlg.setCustomView(view);

        dlg.show();
    }

    /**
     * Builds and shows the single-button dialog in one call.
     */
    public static CheckBoxDialog create(Activity activity,
                                        CharSequence title, CharSequence msg,
                                        CharSequence checkText, CharSequence btnText,
                                        DialogBuilder.ButtonListener btnListener, CompoundButton.OnCheckedChangeListener checkListener) {
        return new CheckBoxDialog(activity, title, msg, checkText, btnText, btnListener, checkListener);
    }

    /**
     * Builds and shows the dialog with separate positive and negative listeners. Both use the same
     * checkbox listener.
     */
    public static CheckBoxDialog createWithTwoButtons(Activity activity,
                                        CharSequence title, CharSequence msg, CharSequence checkText,
                                        CharSequence posBtnText, CharSequence negBtnText,
                                        DialogBuilder.ButtonListener posBtnListener, DialogBuilder.ButtonListener negBtnListener,
                                        CompoundButton.OnCheckedChangeListener checkListener) {
        return new CheckBoxDialog(activity, title, msg, checkText,
                                    posBtnText, negBtnText, posBtnListener, negBtnListener, checkListener);
    }
}
