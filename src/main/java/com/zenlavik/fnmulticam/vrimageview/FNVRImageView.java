/*
 * Shows one still image inside a FrameLayout, either as a plain bitmap in an ImageView placed by
 * an explicit matrix or through a VrImageRenderer whose MDVRLibrary is switched between
 * projection, display and interactive modes. setImage stores the bitmap, guesses a display mode
 * from the image size and stores it in Preferences, then applyVrSettings reads the stored
 * preferences to choose which child is shown and which library modes to set. Whichever image child
 * is active sits at index 0, beneath the inflated control layout. When scalable, touch input pans
 * and pinch-zooms the plain bitmap and records its on-screen bounds for the getters. A registered
 * OnVRImageListener is told after most mode changes.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.common.Logger;
import com.zenlavik.vrplayer.view.image.VrImageRenderer;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.media.TouchTracker;
import com.zenlavik.fnmulticam.prefs.Preferences;

public class FNVRImageView extends FrameLayout {

    /**
     * Ordinals of Preferences.DisplayMode. They are compared with the fisheyesMode argument of
     * applyProjectionForMode and setProjectionMode, which applyVrSettings fills from the
     * "vr_display_mode" preference.
     */
    public static final int DISPLAY_NORMAL = Preferences.DisplayMode.MODE_NORMAL.ordinal();
    public static final int DISPLAY_SINGLE_FISHEYES = Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal();
    public static final int DISPLAY_HALF_DEWARP = Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal();
    public static final int DISPLAY_DUAL_FISHEYES = Preferences.DisplayMode.MODE_DUAL_FISHEYES.ordinal();
    public static final int DISPLAY_FULL_DEWARP = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();

    /**
     * currentMatrix is the matrix set on bitmapView. savedMatrix is a snapshot taken at
     * ACTION_DOWN, so each move is applied to the gesture's starting matrix and does not build on
     * the previous move.
     */
    private Matrix currentMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * Fit scale from onMeasure, the smaller of the view-to-image ratios. For example, a 1080x1920
     * view and a 4000x2000 image give 0.27 and 0.96, so 0.27. restrictZoom falls back to this
     * value.
     */
    private float minScale = 1.0f;

    private ImageView bitmapView;
    private VrImageRenderer vrView;

    private Context context;

    /**
     * The view size the matrix was last fitted to. setImage zeroes lastWidth so the next measure
     * refits.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * Intrinsic drawable size read in onMeasure. limitTranslation maps this rectangle; both values
     * stay 0 until a drawable has been measured.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Created anew on every ACTION_DOWN. The pointer-down and move branches use it without a null
     * check, so they rely on an ACTION_DOWN having come first.
     */
    private TouchTracker gestureTracker;
    /**
     * Set when a second pointer goes down and cleared only by the next ACTION_DOWN, so
     * isGestureActive stays true for the rest of that gesture.
     */
    private boolean multiTouch;
    private boolean zoomed;

    /* 0: none, 1: drag, 2: zoom */
    private int touchMode = 0;

    private PointF lastTouch = new PointF();
    private PointF midPoint = new PointF();

    /* Distance between the two pointers when zooming starts. */
    private float startDistance = 1.0f;

    boolean initialized = false;

    private RelativeLayout seekLayout;
    private ImageSettingLayout settingLayout;

    private boolean fullScreen;
    private ImageView scaleButton;
    private ImageView settingsButton;
    private View.OnClickListener scaleListener;

    private OnVRImageListener vrListener;

    /**
     * Static, so these values are shared by every instance. They hold the preference values last
     * seen by setImage or refreshIfChanged, which lets refreshIfChanged skip work when nothing
     * differs.
     */
    private static int cachedFisheyeMode;
    private static int cachedSettings;
    private static int cachedDirection;

    private Bitmap currentBitmap;

    /**
     * onChanged is called after showPlainBitmap succeeds and after most of the mode-switching
     * methods, whether or not the switch took effect.
     */
    public interface OnVRImageListener
    {
        void onChanged();
    }


    public FNVRImageView(Context context)
    {
        super(context);
        this.context = context;
        // attachToRoot is true, so the control layout becomes a child here; bitmapView is then
        // added at index 0 so it draws beneath the controls.
        View view = LayoutInflater.from(context).inflate(R.layout.ui_vr_image_ctrl, this, true);

        // The plain bitmap is positioned by an explicit image matrix.
        bitmapView = new ImageView(context);
        bitmapView.setScaleType(ImageView.ScaleType.MATRIX);

        bindViews(view);
        addView(bitmapView, 0);
    }

    public FNVRImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.ui_vr_image_ctrl, this, true);
        // The plain bitmap is positioned by an explicit image matrix.
        bitmapView = new ImageView(context);
        bitmapView.setScaleType(ImageView.ScaleType.MATRIX);

        bindViews(view);
        addView(bitmapView, 0);
    }

    /**
     * Looks up the controls in the inflated layout and routes both buttons to one shared listener.
     * It hides the settings button and the seek bar until setControllerShown reveals them.
     */
    private void bindViews(View view)
    {
        settingLayout = (ImageSettingLayout)view.findViewById(R.id.vr_image_setting);
        seekLayout = (RelativeLayout)view.findViewById(R.id.rl_seek);
        settingsButton = (ImageView) view.findViewById(R.id.img_settings);
        scaleButton = (ImageView) view.findViewById(R.id.img_scale);

        settingsButton.setOnClickListener(controlClickListener);
        scaleButton.setOnClickListener(controlClickListener);

        settingsButton.setVisibility(View.INVISIBLE);
        seekLayout.setVisibility(View.INVISIBLE);
    }

    private View.OnClickListener controlClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if(id == R.id.img_settings)
            {
                // The settings panel opens only when this view is at least half the display
                // height. For example, a 900 px view on a 2000 px display gives 900 < 1000, so
                // only a toast appears. The cast requires an Activity context.
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                if(getHeight() < dm.heightPixels / 2)
                    MyApplication.showToast(R.string.fn_msg_switch_to_full_screen, Toast.LENGTH_SHORT);
                else
                {
                    if(settingLayout.isShown())
                        settingLayout.hide();
                    else
                        settingLayout.show(FNVRImageView.this);
                }
            }
            else if(id == R.id.img_scale)
            {
                // A scale tap does nothing unless setOnScaleClickListener supplied a listener.
                if(scaleListener != null)
                    scaleListener.onClick(v);
            }
        }
    };

    public void setControllerShown(boolean shown)
    {
        // The settings button only appears when AppConfig.vrEnabled is set; the seek layout always
        // follows the flag.
        if(AppConfig.vrEnabled)
            settingsButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        seekLayout.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isControllerVisible()
    {
        // Visibility is judged by the seek layout alone, because the settings button can stay
        // hidden while the controller is shown.
        return seekLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Swaps the renderer out and puts bitmapView back at index 0. It returns false and changes
     * nothing while no bitmap has been set.
     */
    public boolean showPlainBitmap()
    {
        boolean result = false;
        /* To show the bitmap. */
        if (currentBitmap != null)
        {
            if (vrView != null)
                removeView(vrView);
            // bitmapView is removed before being added again, because addView throws if the child
            // already has a parent.
            removeView(bitmapView);
            bitmapView.setImageBitmap(currentBitmap);
            bitmapView.setVisibility(View.VISIBLE);
            addView(bitmapView, 0);
            result = true;

            if(vrListener != null)
                vrListener.onChanged();
        }
        return result;
    }

    public boolean isGestureActive()
    {
        // onTouchEvent consumes events while this is true: once a second pointer has gone down, or
        // once the tracker reports movement.
        return multiTouch || (gestureTracker != null && gestureTracker.isMoved());
    }

    public boolean getMotionSupport()
    {
        // Returns false until a VR image has created the renderer.
        return vrView != null ? vrView.getMotionSupport() : false;
    }

    /**
     * Forwards the mode to the library. It returns false when there is no renderer or library, so
     * callers can tell whether anything was applied.
     */
    private boolean setDisplayMode(Activity activity, int mode)
    {
        boolean result = false;

        if (vrView != null && vrView.getVRLibrary() != null)
        {
            vrView.getVRLibrary().switchDisplayMode(activity, mode);
            result = true;
        }

        return result;
    }

    public boolean isZoomed()
    {
        return zoomed;
    }

    /**
     * Makes the renderer the visible child first, because the switch needs vrView. fisheyesMode
     * then picks one of three index tables; indices other than 0, 1 or 2 return false. The
     * listener is notified either way.
     */
    public boolean applyProjectionForMode(int index, int fisheyesMode)
    {
        showVrView(currentBitmap);
        boolean result = false;
        if (fisheyesMode == DISPLAY_HALF_DEWARP)
            result = switchHalfDewarpProjection(index);
        else if (fisheyesMode == DISPLAY_FULL_DEWARP)
            result = switchFullDewarpProjection(index);
        else
            result = switchFisheyeProjection(index);
        if (vrListener != null)
            vrListener.onChanged();
        return result;
    }

    public boolean setDisplayModeByIndex(int index)
    {
        boolean result = false;
        // Index 1 sends 102; any other index, including out-of-range values, sends 101.
        if (index == 1) {
            result = setDisplayMode((Activity) context, 102);
        } else {
            result = setDisplayMode((Activity) context, 101);
        }

        if(vrListener != null)
            vrListener.onChanged();
        return result;
    }

    /**
     * Uses the ball tables: dewarp display modes take switchDewarpBallProjection, all others take
     * switchFisheyeBallProjection.
     */
    public boolean setProjectionMode(int index, int fisheyesMode)
    {
        showVrView(currentBitmap);
        boolean result = false;
        if (fisheyesMode != DISPLAY_HALF_DEWARP && fisheyesMode != DISPLAY_FULL_DEWARP)
            result = switchFisheyeBallProjection(index);
        else
            result = switchDewarpBallProjection(index);
        if (vrListener != null)
            vrListener.onChanged();
        return result;
    }

    /**
     * Neither creates the renderer nor notifies the listener, so it only takes effect once an
     * earlier call has built vrView.
     */
    public boolean setAsteroidProjection()
    {
        return switchProjectionMode((Activity) context, 225);
    }

    /**
     * The listener is notified before display mode 103 is sent.
     */
    public boolean setSegmentationMode()
    {
        showVrView(currentBitmap);
        if (vrListener != null)
            vrListener.onChanged();
        return setDisplayMode((Activity) context, 103);
    }

    public boolean setInteractiveMode(Activity activity, int mode)
    {
        boolean result = false;
        // The requested mode is replaced by 2 on devices without motion support; 2 is also the
        // value applyControlSetting sends for CONTROL_TOUCH.
        if (vrView != null && vrView.getVRLibrary() != null) {
            // Without motion support only touch control is used.
            if(vrView.getMotionSupport())
                vrView.getVRLibrary().switchInteractiveMode(activity, mode);
            else
                vrView.getVRLibrary().switchInteractiveMode(activity, 2);
            result = true;
        }
        return result;
    }

    public boolean setGestureListener(MDVRLibrary.IGestureListener listener)
    {
        boolean result = false;

        // Returns false while the renderer does not exist, so this must be called after an image
        // has been shown in VR mode.
        if (vrView != null && vrView.getVRLibrary() != null)
        {
            vrView.getVRLibrary().setGestureListener(listener);
            result = true;
        }

        return result;
    }

    /**
     * Only indices 1 and 3 switch anything. The codes match index-1 entries of the tables below:
     * 220 and 214 are the ball tables, 218 and 205 the half-dewarp and fisheye tables.
     */
    public boolean setControlByIndex(int index, boolean value)
    {
        boolean result = false;

        if (value)
        {
            if(index == 3)
                result = switchProjectionMode((Activity) context, 220);
            else if(index == 1)
                result = switchProjectionMode((Activity) context, 218);
        }
        else
        {
            if(index == 3)
                result = switchProjectionMode((Activity) context, 214);
            else if(index == 1)
                result = switchProjectionMode((Activity) context, 205);
        }

        if (vrListener != null)
            vrListener.onChanged();

        return result;
    }

    /**
     * Same shape as setControlByIndex. These codes match the index-0 entries: 221 and 201 when
     * value is true, 213 and 203 when it is false.
     */
    public boolean setProjectionByIndex(int index, boolean value)
    {
        boolean result = false;
        if (value)
        {
            if(index == 3)
                result = switchProjectionMode((Activity) context, 221);
            else if(index == 1)
                result = switchProjectionMode((Activity) context, 201);
        }
        else
        {
            if(index == 3)
                result = switchProjectionMode((Activity) context, 213);
            else if(index == 1)
                result = switchProjectionMode((Activity) context, 203);
        }

        if (vrListener != null)
            vrListener.onChanged();

        return result;
    }

    /**
     * Same shape again. These codes match the index-2 entries: 219 and 217 when value is true, 215
     * and 212 when it is false.
     */
    public boolean setDisplayByIndex(int index, boolean value)
    {
        boolean result = false;
        if (value)
        {
            if(index == 3)
                result = switchProjectionMode((Activity) context, 219);
            else if(index == 1)
                result = switchProjectionMode((Activity) context, 217);
        }
        else
        {
            if(index == 3)
                result = switchProjectionMode((Activity) context, 215);
            else if(index == 1)
                result = switchProjectionMode((Activity) context, 212);
        }

        if (vrListener != null)
            vrListener.onChanged();

        return result;
    }

    private void showVrView(Bitmap bmp)
    {
        // bitmapView is detached even when no renderer exists, so a null bitmap with no renderer
        // leaves no image child at all.
        if(bitmapView != null)
            removeView(bitmapView);
        // The renderer is built once, from the first non-null bitmap; later calls only move it
        // back to index 0, and setImage hands it each new bitmap.
        if(bmp != null && vrView == null)
        {
            vrView = new VrImageRenderer(context);
            vrView.setBitmap(bmp);
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else if(vrView != null)
        {
            removeView(vrView);
            // Re-adding at index 0 with MATCH_PARENT keeps the renderer below the controls and
            // filling the frame.
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Compares three preferences with the static cache. It returns false and does nothing when all
     * three match, and otherwise stores them and reapplies everything through applyVrSettings.
     */
    public boolean refreshIfChanged()
    {
        boolean result = false;
        int fisheyes = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
        int setting = Preferences.getInt("vr_settings", 0);
        int direction = Preferences.getInt("vr_direction", 0);

        if(fisheyes != cachedFisheyeMode || setting != cachedSettings || direction != cachedDirection)
        {
            cachedFisheyeMode = fisheyes;
            cachedSettings = setting;
            cachedDirection = direction;

            // normal mode
            if(fisheyes == 0)
                bitmapView.setImageBitmap(currentBitmap);
            else
                showVrView(currentBitmap);

            applyVrSettings();
            result = true;
        }
        return result;
    }
    /**
     * Combines vr_display_mode, set by detectVrMode in setImage, with the user's fisheye, setting
     * and direction preferences. The renderer is used only when AppConfig.vrEnabled is set and the
     * display mode is one of the three VR modes; otherwise the plain bitmap is shown. Projection
     * is always switched before setDisplayModeByIndex, because the projection call creates vrView
     * and the display switch needs it. A fisheye value matching no branch leaves the view as it
     * was.
     */
    public void applyVrSettings()
    {
        int vrMode = Preferences.getInt("vr_display_mode", 0);
        int fisheyes = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
        int setting = Preferences.getInt("vr_settings", 0);
        int direction = Preferences.getInt("vr_direction", 0);

        if(vrMode == (Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal()))
        {
        }
        // vr mode
        if(AppConfig.vrEnabled && (vrMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal() || vrMode == Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal() || vrMode == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal()))
        {
            // A normal view mode shows the plain bitmap even when the image was detected as VR.
            if(fisheyes == Preferences.ViewMode.MODE_NORMAL.ordinal())
                showPlainBitmap();
            else if(fisheyes == Preferences.ViewMode.MODE_360_VR.ordinal())
            {
                applyProjectionForMode(direction, vrMode);
                setDisplayModeByIndex(setting);
            }
            else if(fisheyes == Preferences.ViewMode.MODE_SEGMENTATION_4IN1.ordinal())
            {
                applyProjectionForMode(direction, vrMode);
                setDisplayModeByIndex(setting);
                // Runs after setDisplayModeByIndex so that display mode 103 replaces the 101 or
                // 102 just set.
                setSegmentationMode();
            }
            else if(fisheyes == Preferences.ViewMode.MODE_BALL.ordinal())
            {
                setProjectionMode(direction, vrMode);
                // Ball and asteroid views force display index 0 and ignore the "vr_settings"
                // preference.
                setDisplayModeByIndex(0);
            }
            else if(fisheyes == Preferences.ViewMode.MODE_ASTEROID.ordinal())
            {
                setAsteroidProjection();
                setDisplayModeByIndex(0);
            }
            else if(fisheyes == Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal()
                    || fisheyes == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal())
            {
                applyProjectionForMode(direction, vrMode);
                setDisplayModeByIndex(setting);
            }
        }
        else
        {
            showPlainBitmap();
        }
        // Control settings are applied on every path; with no renderer this returns false.
        applyControlSetting((Activity) getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (bitmapView != null) {
            // super.onMeasure runs first so the children and this view's own size are measured
            // before the fit scale is derived from the spec sizes.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            Drawable drawable = (bitmapView).getDrawable();
            // With no drawable, imageWidth, imageHeight and minScale keep their previous values.
            if (drawable != null) {
                imageWidth = drawable.getIntrinsicWidth();
                imageHeight = drawable.getIntrinsicHeight();
                // First, fit the image into the view
                float scaleX = viewWidth / imageWidth;
                float scaleY = viewHeight / imageHeight;
                minScale = Math.min(scaleX, scaleY);
                // The matrix is reset to fit only when the view size changes or a new image is
                // set, so a zoom survives re-measures at the same size.
                if (lastWidth != viewWidth || lastHeight != viewHeight)
                {
                    lastWidth = viewWidth;
                    lastHeight = viewHeight;
                    fitToScreen();
                }
            }
        }
    }

    /**
     * setScale replaces the whole matrix with a pure scale, dropping any pan. limitTranslation
     * then centres the result. For example, scale 0.27 maps a 4000x2000 image to 1080x540 in a
     * 1080x1920 view, so deltaY = 960 - 270 = 690.
     */
    public void fitToScreen()
    {
        currentMatrix.set(bitmapView.getImageMatrix());
        currentMatrix.setScale(minScale, minScale);
        bitmapView.setImageMatrix(currentMatrix);
        limitTranslation();
        zoomed = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;
        if (event != null)
        {
            // Unless setScalable(true) was called, touches get only the FrameLayout's default
            // handling.
            if (!scalable)
                result = super.onTouchEvent(event);
            else
            {
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        gestureTracker = new TouchTracker(getContext());
                        gestureTracker.trackTouch(event);
                        multiTouch = false;
                        // The matrix at touch-down is the base for every move and the rollback
                        // target when zoom goes over the limit.
                        savedMatrix.set(currentMatrix);
                        lastTouch.set(event.getX(), event.getY());
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        multiTouch = true;
                        /* Record the start distance. */
                        startDistance = spacing(event);
                        // A pinch starts only when the two pointers are farther apart than the
                        // touch slop; otherwise touchMode stays 1 and movement keeps panning.
                        if (spacing(event) > gestureTracker.getTouchSlop())
                        {
                            midPoint(midPoint, event);
                            touchMode = 2;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        gestureTracker.trackTouch(event);
                        if(touchMode == 1)
                        {
                            // The matrix is rebuilt from the snapshot plus the total offset since
                            // touch-down, then clamped, so repeated moves do not compound.
                            currentMatrix.set(savedMatrix);
                            currentMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                            limitTranslation();
                        }
                        else if(touchMode == 2)
                        {
                            // Set as soon as the pinch moves, even for moves where the spacing is
                            // under the slop and no scaling happens.
                            zoomed = true;
                            float newDist = spacing(event);
                            if (newDist > gestureTracker.getTouchSlop()) {
                                currentMatrix.set(savedMatrix);
                                // Scale is relative to the spacing at pointer-down, about the
                                // midpoint captured then. For example, spacing growing from 200 to
                                // 300 px gives 1.5 times the saved matrix.
                                float scale = newDist/startDistance;
                                currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                        }
                        bitmapView.setImageMatrix(currentMatrix);

                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        // Runs when any pointer lifts. touchMode is then 0, so moves of the
                        // remaining finger neither pan nor zoom until a new ACTION_DOWN.
                        restrictZoom();

                        touchMode = 0;
                        break;
                }
                if (isGestureActive() || super.onTouchEvent(event))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /* Midpoint of the first two pointers. */
    private void midPoint(PointF point, MotionEvent event) {
        // Uses pointers 0 and 1 only; any further pointers are ignored.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /* Distance between the first two pointers. */
    private float spacing(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        double distance = Math.sqrt(x * x + y * y);
        return (float) distance;
    }

    /**
     * Checks scale bounds only after a pinch. Below minScale it refits; above 15 it reverts to the
     * gesture-start matrix. Reading MSCALE_X as the scale holds because only scale and translation
     * are ever applied. For example, with minScale 0.27, pinching to 0.2 refits. The clamp always
     * runs afterwards.
     */
    private void restrictZoom()
    {
        float[] values = new float[9];
        currentMatrix.getValues(values);

        if(touchMode == 2)
        {
            // If current scale is smaller than the fit scale, fit to screen.
            if(values[Matrix.MSCALE_X] < minScale)
                fitToScreen();
            else if(values[Matrix.MSCALE_X] > 15.0f)
            {
                currentMatrix.set(savedMatrix);
                bitmapView.setImageMatrix(currentMatrix);
            }
        }
        limitTranslation();
    }

    /**
     * Maps the image rectangle through the current matrix and, on each axis, centres it if it is
     * smaller than the view, or otherwise removes any gap at an edge. With a 1080 px-wide view and
     * a 2000 px-wide image at left 100, deltaX is -100; at left -1100 (right 900), deltaX is 180.
     * It uses measured sizes, so results are only meaningful after a measure pass.
     */
    private void limitTranslation()
    {
        RectF bounds = new RectF(0, 0, imageWidth, imageHeight);
        Matrix limitMatrix = new Matrix();
        limitMatrix.set(currentMatrix);

        // Map bounds to with the current matrix.
        limitMatrix.mapRect(bounds);

        // deltaX == translation delta.
        float deltaX = 0;
        float deltaY = 0;
        // Check the boundaries.
        if(bounds.width() < getMeasuredWidth()) // Smaller than the view's width.
            deltaX = getMeasuredWidth() / 2  - (bounds.left + bounds.width() / 2);  // Align to center.
        else if(bounds.left > 0)  // Out of the view's range toward to right side.
            deltaX = -bounds.left;
        else if(bounds.right < getMeasuredWidth()) // Out of the view's range toward to left side.
            deltaX = getMeasuredWidth() - bounds.right;

        if(bounds.height() < getMeasuredHeight()) // Smaller than the view's height.
            deltaY = getMeasuredHeight() / 2  - (bounds.top + bounds.height() / 2);  // Align to center.
        else if(bounds.top > 0) // Out of the view's range toward downward.
            deltaY = -bounds.top;
        else if(bounds.bottom < getMeasuredHeight()) // Out of the view's range toward to upward.
            deltaY = getMeasuredHeight() - bounds.bottom;

        currentMatrix.postTranslate(deltaX, deltaY);

        bitmapView.setImageMatrix(currentMatrix);

        // Stores the image boundary of the current matrix.
        imgWidth = bounds.width();
        imgHeight = bounds.height();
        imgTop = bounds.top + deltaY;
        imgBottom = bounds.bottom + deltaY;
        imgLeft = bounds.left + deltaX;
        imgRight = bounds.right + deltaX;
    }

    /**
     * False by default, so touches reach the FrameLayout's default handling until this is enabled.
     */
    private boolean scalable = false;
    public void setScalable(boolean scalable)
    {
        this.scalable = scalable;
    }

    /**
     * On-screen bounds of the bitmap in view pixels, as of the last limitTranslation call; all are
     * 0 before the first one.
     */
    private float imgTop;
    private float imgLeft;
    private float imgRight;
    private float imgBottom;
    private float imgWidth;
    private float imgHeight;

    public float getImgWidth()
    {
        return imgWidth;
    }

    public float getImgHeight()
    {
        return imgHeight;
    }

    public float getImgBottom()
    {
        return imgBottom;
    }

    public float getImgLeft()
    {
        return imgLeft;
    }

    public float getImgRight()
    {
        return imgRight;
    }

    public float getImgTop()
    {
        return imgTop;
    }

    /**
     * Stores the bitmap and forces a refit, then caches the preferences so a following
     * refreshIfChanged does not repeat the work. It hands the bitmap to any existing renderer,
     * detects and stores the display mode, and applies everything. With a null source, detection
     * is skipped and vr_display_mode keeps its previous value.
     */
    public void setImage(Bitmap source, String info)
    {
        currentBitmap = source;
        // The next measure fits the new image to the view, as a new view size would.
        lastWidth = 0;

        cachedFisheyeMode = Preferences.getInt("vr_fisheyes_mode", Preferences.ViewMode.MODE_360_VR.ordinal());
        cachedSettings = Preferences.getInt("vr_settings", 0);
        cachedDirection = Preferences.getInt("vr_direction", 0);

        if(vrView != null && source != null)
            vrView.setBitmap(source);
        // In normal mode the ImageView only receives the bitmap here; applyVrSettings decides
        // which child is attached.
        if(cachedFisheyeMode == 0) // normal mode
            bitmapView.setImageBitmap(source);
        else
            showVrView(source);

        if(source != null)
        {
            int imageWidth = source.getWidth();
            int imageHeight = source.getHeight();

            // An info string such as "3840x1920" replaces the bitmap's own size for detection,
            // giving full dewarp here. If parsing fails, the bitmap's dimensions are kept.
            if(info != null && info.length() > 0)
            {
                String[] parts = info.split("x");
                try
                {
                    if(parts[0] != null && parts[1] != null)
                    {
                        imageWidth = Integer.parseInt(parts[0]);
                        imageHeight = Integer.parseInt(parts[1]);
                    }
                } catch(NumberFormatException e) {}
            }
            // detect vr mode auto by images size
            Preferences.putInt("vr_display_mode", detectVrMode(imageWidth, imageHeight));
        }
        applyVrSettings();
    }

    /**
     * Square images give single fisheye. Exact 2:1 images give full dewarp when wider than 1920 or
     * taller than 1080, and half dewarp otherwise. Any other shape, or a non-positive size, gives
     * normal. For example: 1920x960 is half, 3840x1920 is full, 1600x1600 is single.
     */
    private int detectVrMode(int width, int height) {
        int vrMode = Preferences.DisplayMode.MODE_NORMAL.ordinal();
        if (width > 0 && height > 0) {
            // detect single fisheyes mode
            if (width == height)
                vrMode = Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal();
            else if (width == height * 2) {
                /*
                 * When resolution is over 1080p. Change display to full mode. If not, keep the half mode.
                 */
                if (width > 1920 || height > 1080)
                    vrMode = Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal();
                else
                    vrMode = Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal();
            } else
                vrMode = Preferences.DisplayMode.MODE_NORMAL.ordinal();
        }
        Logger.debug("FNVRImageView", "detectVRMode(): VR Mode = " + vrMode + ", width = " + width + ", height = " + height);
        return vrMode;
    }

    public boolean applyControlSetting(Activity activity)
    { /*
        * Supports both touch and motion.
        * Supports separation touch & motion.
        */
        boolean result = false;
        int control = Preferences.getInt("vr_control", 0);

        // A renderer without motion support is forced to touch control, whatever the preference
        // says.
        if(vrView != null && vrView.getMotionSupport() == false)
            control = 2;

        // A control value matching none of the three types switches nothing and returns false; the
        // listener is still notified.
        if(control == Preferences.ControlType.CONTROL_MOTION_WITH_TOUCH.ordinal())
            result = setInteractiveMode(activity, 3);
        else if(control == Preferences.ControlType.CONTROL_MOTION.ordinal())
            result = setInteractiveMode(activity, 1);
        else if(control == Preferences.ControlType.CONTROL_TOUCH.ordinal())
            result = setInteractiveMode(activity, 2);

        if (vrListener != null)
            vrListener.onChanged();

        return result;
    }

    /**
     * Maps direction index 0, 1 or 2 to a projection code; any other index returns false without
     * switching.
     */
    private boolean switchFisheyeBallProjection(int index) {
        boolean result = false;
        if (index == 1)
            result = switchProjectionMode((Activity) context, 214);
        else if (index == 0)
            result = switchProjectionMode((Activity) context, 213);
        else if (index == 2)
            result = switchProjectionMode((Activity) context, 215);

        return result;
    }

    private boolean switchDewarpBallProjection(int index) {
        boolean result = false;
        if (index == 1)
            result = switchProjectionMode((Activity) context, 220);
        else if (index == 0)
            result = switchProjectionMode((Activity) context, 221);
        else if (index == 2)
            result = switchProjectionMode((Activity) context, 219);

        return result;
    }

    /**
     * All projection switches go through here; it returns false when no renderer or library exists
     * yet.
     */
    private boolean switchProjectionMode(Activity activity, int mode)
    {
        boolean result = false;

        if (vrView != null && vrView.getVRLibrary() != null)
        {
            vrView.getVRLibrary().switchProjectionMode(activity, mode);
            result = true;
        }

        return result;
    }

    /**
     * Fisheye table for indices 0, 1 and 2; other indices return false.
     */
    private boolean switchFisheyeProjection(int index) {
        boolean result = false;
        if (index == 1)
            result = switchProjectionMode((Activity) context, 205);
        else if (index == 0)
            result = switchProjectionMode((Activity) context, 203);
        else if (index == 2)
            result = switchProjectionMode((Activity) context, 212);

        return result;
    }

    /**
     * Half-dewarp table; the same three indices are handled.
     */
    private boolean switchHalfDewarpProjection(int index) {
        boolean result = false;
        if (index == 1)
            result = switchProjectionMode((Activity) context, 218);
        else if (index == 0)
            result = switchProjectionMode((Activity) context, 201);
        else if (index == 2)
            result = switchProjectionMode((Activity) context, 217);

        return result;
    }

    /**
     * Full-dewarp table; the same three indices are handled.
     */
    private boolean switchFullDewarpProjection(int index) {
        boolean result = false;
        if (index == 1)
            result = switchProjectionMode((Activity) context, 223);
        else if (index == 0)
            result = switchProjectionMode((Activity) context, 224);
        else if (index == 2)
            result = switchProjectionMode((Activity) context, 222);

        return result;
    }

    public void setOnScaleClickListener(View.OnClickListener listener) {
        scaleListener = listener;
    }

    /**
     * Swaps the scale button's icon to match the state; the layout itself is not resized here.
     */
    public void setFullScreen(boolean fullScreen)
    {
        this.fullScreen = fullScreen;
        if(fullScreen)
            scaleButton.setImageResource(R.drawable.file_btn_scale_down);
        else
            scaleButton.setImageResource(R.drawable.file_btn_scale_up);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null disables
     * notifications.
     */
    public void setOnVRImageListener(OnVRImageListener listener)
    {
        vrListener = listener;
    }
}
