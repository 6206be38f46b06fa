package com.zenlavik.fnmulticam.vrimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppHost;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.folder.Browser;
import com.zenlavik.fnmulticam.map.MapsHost;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.prefs.Preferences.DisplayMode;
import com.zenlavik.fnmulticam.widget.GridListView;
import com.zenlavik.vrplayer.view.image.VrImageRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The photo viewer: a photo's shape picks its display mode; a plain photo pans and zooms. */
@RunWith(RobolectricTestRunner.class)
public class FNVRImageViewTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aFisheyePhotoOpensInTheVrViewerInTheSingleFisheyeModeAndTheSettingsTurnItPlain() throws Exception {
        Browser.photo(new File(MyApplication.mediaPath), "fisheye.jpg", 800, 800, 2000_000L);
        Browser app = new Browser(AppHost.startAtLive());
        app.openFolder("App folder");
        app.tap(0, "fisheye.jpg", false);
        FNVRImageView image = MapsHost.find(app.top().getView(), FNVRImageView.class);
        Browser.await(() -> MapsHost.find(image, VrImageRenderer.class) != null);
        assertEquals(DisplayMode.MODE_SINGLE_FISHEYES.ordinal(), Preferences.getInt("vr_display_mode", -1));

        image.findViewById(R.id.img_scale).performClick();
        Browser.idle();
        image.findViewById(R.id.img_settings).performClick();
        Browser.idle();
        GridListView modes = MapsHost.find(image.findViewById(R.id.vr_image_setting), GridListView.class);
        assertEquals("Normal", ((TextView) modes.getItemView(2).findViewById(R.id.txt_item)).getText().toString());
        modes.getItemView(2).performClick();
        Browser.idle();
        assertFalse(image.findViewById(R.id.vr_image_setting).isShown());
        assertNull(MapsHost.find(image, VrImageRenderer.class));
        assertEquals(DisplayMode.MODE_NORMAL.ordinal(), Preferences.getInt("vr_display_mode", -1));
    }

    @Test
    public void theDisplayModeFollowsThePhotoShapeTheCameraReports() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        String[][] cases = {{"3840x1920", "MODE_FULL_DEWARP"}, {"1920x960", "MODE_HALF_DEWARP"}, {"", "MODE_HALF_DEWARP"},
            {"1000x1000", "MODE_SINGLE_FISHEYES"}, {"640x480", "MODE_NORMAL"}};
        for (String[] c : cases) {
            FNVRImageView image = new FNVRImageView(activity);
            image.setImage(photo, c[0]);
            assertEquals(c[0], DisplayMode.valueOf(c[1]).ordinal(), Preferences.getInt("vr_display_mode", -1));
            assertEquals(c[0], c[1].equals("MODE_NORMAL"), MapsHost.find(image, VrImageRenderer.class) == null);
        }
    }

    @Test
    public void theNextPhotoReplacesThePreviousOneInTheVrViewer() {
        Preferences.putInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
        Activity activity = Robolectric.setupActivity(Activity.class);
        FNVRImageView image = new FNVRImageView(activity);
        Bitmap next = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        image.setImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), "");
        image.setImage(next, "");
        assertSame(next, ((BitmapDrawable) MapsHost.find(image, VrImageRenderer.class).getDrawable()).getBitmap());
    }

    @Test
    public void aPlainPhotoZoomsByPinchUpToFifteenTimesAndFitsBackWhenPinchedSmall() {
        Preferences.putInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_NORMAL.ordinal());
        Activity activity = Robolectric.setupActivity(Activity.class);
        FNVRImageView image = new FNVRImageView(activity);
        image.setScalable(true);
        activity.setContentView(image, new ViewGroup.LayoutParams(400, 300));
        image.setImage(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), null);
        image.measure(exactly(400), exactly(300));
        image.layout(0, 0, 400, 300);
        assertEquals(400, image.getImgWidth(), 0.5);

        pinch(image, 100, 200);
        assertTrue(image.isZoomed());
        assertEquals(800, image.getImgWidth(), 0.5);
        pinch(image, 10, 400);
        assertEquals(800, image.getImgWidth(), 0.5);
        pinch(image, 200, 50);
        assertFalse(image.isZoomed());
        assertEquals(400, image.getImgWidth(), 0.5);

        // a zoomed photo replaced by the next one, the view's size unchanged: the next one is fitted
        pinch(image, 100, 200);
        image.setImage(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888), null);
        image.measure(exactly(400), exactly(300));
        assertFalse(image.isZoomed());
        assertEquals(400, image.getImgWidth(), 0.5);
    }

    private static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    /** Two fingers on a horizontal line through (200, 150), from one distance apart to another. */
    private static void pinch(FNVRImageView image, float from, float to) {
        long time = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, from));
        image.dispatchTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        image.dispatchTouchEvent(touch(time, MotionEvent.ACTION_MOVE, to));
        image.dispatchTouchEvent(touch(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        image.dispatchTouchEvent(touch(time, MotionEvent.ACTION_UP, to));
    }

    private static MotionEvent touch(long time, int action, float apart) {
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 200 + (i == 0 ? -apart : apart) / 2;
            at[i].y = 150;
        }
        return MotionEvent.obtain(time, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
