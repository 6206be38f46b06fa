package com.jalnedex.tint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout.LayoutParams;

import java.lang.reflect.Method;

/**
 * A tint that can be applied to a specific system bar.
 */
public class SystemBarTint {
  private final SystemBarConfig mConfig;
  private boolean mStatusBarAvailable;
  private boolean mNavBarAvailable;
  private View mStatusBarTintView;
  private View mNavBarTintView;
  
  /**
  * Value of the qemu.hw.mainkeys system property, or null if it cannot be read.
  */
  static String mainKeys;
  static {
	  // The property is read by reflection because SystemProperties is not public API; any failure
	  // leaves mainKeys null rather than failing class loading.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		  try {
		    Class<?> c = Class.forName("android.os.SystemProperties");
		    Method getter = c.getDeclaredMethod("get", String.class);
		    getter.setAccessible(true);
		    mainKeys = (String) getter.invoke(null, "qemu.hw.mainkeys");
		  } catch (Throwable e) {
			  mainKeys = null;
		  }
	  }
  }

  /**
   * Adds tint views for the translucent system bars of the activity.
   *
   * @param activity The activity whose system bars are tinted.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public SystemBarTint(Activity activity) {
    final Window win = activity.getWindow();
    final ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();
    // Below API 19 both flags stay false, so no tint views are added and the setters do nothing.
    if (Build.VERSION.SDK_INT >= 19) {
      TypedArray a = activity.obtainStyledAttributes(new int[] {
        android.R.attr.windowTranslucentStatus,
        android.R.attr.windowTranslucentNavigation
      });
      try {
        mStatusBarAvailable = a.getBoolean(0, false);
        mNavBarAvailable = a.getBoolean(1, false);
      } finally {
        a.recycle();
      }

      // Window flags set in code count as well as theme attributes, so either source makes a bar
      // available.
      WindowManager.LayoutParams winParams = win.getAttributes();
      int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      if ((winParams.flags & bits) != 0) {
        mStatusBarAvailable = true;
      }
      bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
      if ((winParams.flags & bits) != 0) {
        mNavBarAvailable = true;
      }
    }

    // The config is built from the flags before hasNavBar can clear mNavBarAvailable, so it sees
    // the requested state, not the final one.
    mConfig = new SystemBarConfig(activity, mStatusBarAvailable, mNavBarAvailable);
    // device does not have a navigation bar
    if (!mConfig.hasNavBar()) {
      mNavBarAvailable = false;
    }

    if (mStatusBarAvailable) {
    	addStatusBar(activity, decorViewGroup);
    }
    if (mNavBarAvailable) {
    	addNavigationBar(activity, decorViewGroup);
    }
  }

  private void addStatusBar(Context context, ViewGroup decorViewGroup) {
    mStatusBarTintView = new View(context);
    LayoutParams params = new LayoutParams(
      LayoutParams.MATCH_PARENT, mConfig.getStatusBarHeight());
    params.gravity = Gravity.TOP;
    // When the navigation bar sits on the right, the status tint stops short of it so the two
    // views do not overlap.
    if (mNavBarAvailable && !mConfig.isNavigationAtBottom()) {
      params.rightMargin = mConfig.getNavigationBarWidth();
    }
    mStatusBarTintView.setLayoutParams(params);
    // Default tint is black at alpha 153 of 255, about 60% opacity; views start GONE until
    // setStatusBarVisible shows them.
    mStatusBarTintView.setBackgroundColor(Color.argb(153, 0, 0, 0));
    mStatusBarTintView.setVisibility(View.GONE);
    decorViewGroup.addView(mStatusBarTintView);
  }

  private void addNavigationBar(Context context, ViewGroup decorViewGroup) {
    mNavBarTintView = new View(context);
    LayoutParams params = null;
    // A bottom bar spans the full width at the bar height; a side bar spans the full height at the
    // bar width, pinned right.
    if (mConfig.isNavigationAtBottom()) {
      params = new LayoutParams(LayoutParams.MATCH_PARENT, mConfig.getNavigationBarHeight());
      params.gravity = Gravity.BOTTOM;
    } else {
      params = new LayoutParams(mConfig.getNavigationBarWidth(), LayoutParams.MATCH_PARENT);
      params.gravity = Gravity.RIGHT;
    }
    mNavBarTintView.setLayoutParams(params);
    mNavBarTintView.setBackgroundColor(Color.argb(153, 0, 0, 0));
    mNavBarTintView.setVisibility(View.GONE);
    decorViewGroup.addView(mNavBarTintView);
  }

  /**
   * Apply the specified color tint to the status bar.
   *
   * @param color The color of the background tint.
   */
  public void setStatusBarColor(int color) {
    // mStatusBarTintView exists only when mStatusBarAvailable is true, so this check also guards
    // against a null view.
    if (mStatusBarAvailable) {
      mStatusBarTintView.setBackgroundColor(color);
    }
  }
  
  private boolean visible;
  /**
   * Show/hide the status bar tint, if present
   *
   * @param visible Assign true to show or false to hide the status bar tint.
   */
  public void setStatusBarVisible(boolean visible) {
	  this.visible = visible;
    if (mStatusBarAvailable) {
      mStatusBarTintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

}
