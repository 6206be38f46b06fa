/*
 * Shows the disclaimer as a dialog fragment whose layout is scaled to the screen, with the
 * checkbox row hidden and the accept button closing it.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.R;

public class DisclaimerDialog extends DialogFragment {

    private LinearLayout checkboxLayout;
    private Button acceptButton;
    private ScreenScaler layoutScaler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the disclaimer theme. The scaler is built here so that onCreateView can scale
        // the inflated layout against a 1080 by 1920 reference size.
        setStyle(0, R.style.Disclaimer_Dialog);

        layoutScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A transparent window background means only the layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = inflater.inflate(R.layout.fragment_disclaimer, container);
        layoutScaler.scaleView(v);
        checkboxLayout = (LinearLayout) v.findViewById(R.id.ll_checkbox);
        acceptButton = (Button) v.findViewById(R.id.btn_accept);

        // INVISIBLE hides the row but keeps its space in the layout.
        checkboxLayout.setVisibility(View.INVISIBLE);

        acceptButton.setOnClickListener(clickListener);

        return v;
    }

    /**
     * Only the accept button uses this listener, and any other view id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.btn_accept) {
                dismiss();
            }
        }
    };
}
