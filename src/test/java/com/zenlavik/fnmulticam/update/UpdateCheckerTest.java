/*
 * Tests UpdateChecker.isUpdateAvailable against the app version set in Robolectric's package
 * manager, covering newer, equal, older and longer server versions and an empty one.
 */
package com.zenlavik.fnmulticam.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The version compare behind the update dialogs: is the server's version newer than the app's? */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Test
    public void onlyANewerVersionIsAnUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The installed version carries a leading "V" that the server strings lack, so the asserts
        // below hold only if the compare gets past that prefix.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "V2.0.1";
        assertTrue(UpdateChecker.isUpdateAvailable(activity, "2.1.0"));
        assertFalse(UpdateChecker.isUpdateAvailable(activity, "2.0.1"));
        assertFalse(UpdateChecker.isUpdateAvailable(activity, "1.9.9"));
        // more parts than the app's version: the missing ones count as 0
        assertTrue(UpdateChecker.isUpdateAvailable(activity, "2.0.1.1"));
    }

    @Test
    public void aReleaseWithoutAVersionIsNoUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A fresh activity with its default versionName; an empty server version must never count
        // as an update.
        assertFalse(UpdateChecker.isUpdateAvailable(activity, ""));
    }
}
