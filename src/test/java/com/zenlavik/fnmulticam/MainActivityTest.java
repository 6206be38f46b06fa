package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenlavik.fnmulticam.fragment.LaunchFragment;
import com.zenlavik.fnmulticam.fragment.disclaimer.DisclaimerFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.teach.FirstEnterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start: MainActivity hosts the screens, the splash routes, back exits on the second press. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private MainActivity start(boolean locationGranted) {
        return activity = AppHost.start(locationGranted);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunGoesFromSplashThroughDisclaimerAndGuideToLive() {
        start(true);
        assertTrue(AppHost.top(activity) instanceof LaunchFragment);
        assertTrue(activity.findViewById(R.id.img_logo).isShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(AppHost.top(activity) instanceof DisclaimerFragment);

        click(AppHost.top(activity).getView(), R.id.btn_accept);
        assertTrue(AppHost.top(activity) instanceof FirstEnterFragment);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp);
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(R.id.txt_start);
            if (start.getVisibility() == View.VISIBLE) {
                click(start, R.id.txt_start);
                break;
            }
        }
        assertTrue(AppHost.top(activity) instanceof LiveFragment);
    }

    @Test
    public void backOnTheLastScreenExitsOnlyOnTheSecondPress() {
        start(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedLocationShowsTheDialogWhoseCancelGoesOn() {
        start(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(AppHost.top(activity) instanceof LaunchFragment);

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        click(dialog.getWindow().getDecorView(), R.id.btn3);
        assertTrue(AppHost.top(activity) instanceof DisclaimerFragment);
    }
}
