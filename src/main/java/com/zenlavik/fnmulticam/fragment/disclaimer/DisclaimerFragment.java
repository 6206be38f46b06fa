/*
 * Shows the disclaimer screen, whose checkbox decides whether the screen should appear again.
 * Accepting saves that choice, then opens the first-enter tutorial once and the live view on every
 * later accept.
 */
package com.zenlavik.fnmulticam.fragment.disclaimer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenlavik.common.ScreenScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FNFragmentManager;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.teach.FirstEnterFragment;
import com.zenlavik.fnmulticam.prefs.Preferences;

/**
 * 使用聲明
 */
public class DisclaimerFragment extends BaseFragment {

    private ScreenScaler screenScaler;

    private CheckBox acceptCheckBox;
    private Button acceptButton;
    private TextView titleView;

    public static void show(boolean isReplace) {
        DisclaimerFragment fragment = new DisclaimerFragment();
        FNFragmentManager.showFragment(fragment, isReplace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setLeftIcon(0, null);
        getActionBar().setTitleAndMsg(null, null);
        getActionBar().hideAll();

        View v = inflater.inflate(R.layout.fragment_disclaimer, null);
        screenScaler.scaleView(v);

        titleView = (TextView) v.findViewById(R.id.txt_title);
        acceptCheckBox = (CheckBox) v.findViewById(R.id.chk_disclaimer);
        acceptButton = (Button) v.findViewById(R.id.btn_accept);

        // Defaults to true when nothing has been saved, so the box starts checked.
        boolean isShowing = Preferences.getBoolean("disclaimer_permanent", true);

        // Internal and debug builds invert the box on display and invert it again on save, so the
        // stored meaning stays the same. For example, a stored true shows unchecked, and leaving
        // it unchecked saves true.
        if (AppConfig.isInternalBuild || AppConfig.isDebugBuild) {
            isShowing = !isShowing;
        }

        acceptCheckBox.setChecked(isShowing);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 儲存「是否要顯示」
                boolean shouldShow = acceptCheckBox.isChecked();
                if (AppConfig.isInternalBuild || AppConfig.isDebugBuild) {
                    shouldShow = !shouldShow;
                }
                Preferences.putBoolean("disclaimer_permanent", shouldShow);

                // first_enter defaults to true and is set to false before the tutorial opens, so
                // only the first accept reaches FirstEnterFragment.
                boolean firstEnter = Preferences.getBoolean("first_enter", true);
                if (firstEnter) {
                    Preferences.putBoolean("first_enter", false);
                    FirstEnterFragment.show(true);
                } else {
                    LiveFragment.showFragment(true);
                }
            }
        });
        return v;
    }
}
