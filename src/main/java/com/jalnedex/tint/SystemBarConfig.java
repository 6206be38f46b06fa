/*
 * Reads the status and navigation bar sizes once, at construction, for the activity's current
 * orientation and screen width, so a configuration change needs a new instance. Whether a
 * navigation bar exists combines the platform flag with SystemBarTint.mainKeys, and the navigation
 * size getters report 0 when there is none.
 */
package com.jalnedex.tint;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Sizes and placement of the system bars, read from the platform's dimension resources.
 */
public class SystemBarConfig {
  private final boolean mHasNavBar;
  private final boolean mNavAtBottom;
  private final int mStatusBarHeight;
  private final int mNavBarHeight;
  private final int mNavBarWidth;

  public SystemBarConfig(Activity activity, boolean translucentStatus, boolean translucentNavigation) {
    Resources res = activity.getResources();
    Configuration config = res.getConfiguration();
    // e.g. a smallest width of 411 dp in landscape leaves mNavAtBottom false.
    boolean portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
    // A phone (smallest width under 600dp) moves the bar to the side in landscape; tablets keep it
    // at the bottom.
    mNavAtBottom = config.smallestScreenWidthDp >= 600 || portrait;
    mStatusBarHeight = dimen(res, "status_bar_height");
    // Landscape reads its own height resource. Names are looked up at runtime, so a missing one
    // gives 0.
    mNavBarHeight = dimen(res, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
    mNavBarWidth = dimen(res, "navigation_bar_width");
    // qemu.hw.mainkeys overrides the platform flag: "1" means hardware keys, "0" a soft bar.
    int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
    boolean show = id != 0 && res.getBoolean(id);
    mHasNavBar = !"1".equals(SystemBarTint.mainKeys) && ("0".equals(SystemBarTint.mainKeys) || show);
  }

  /**
   * Looks up an "android" dimen by name and returns 0 when the platform has no such resource.
   */
  private static int dimen(Resources res, String name) {
    int id = res.getIdentifier(name, "dimen", "android");
    return id != 0 ? res.getDimensionPixelSize(id) : 0;
  }

  public boolean hasNavBar() {
    return mHasNavBar;
  }

  public int getStatusBarHeight() {
    return mStatusBarHeight;
  }

  public boolean isNavigationAtBottom() {
    return mNavAtBottom;
  }

  public int getNavigationBarHeight() {
    return mHasNavBar ? mNavBarHeight : 0;
  }

  public int getNavigationBarWidth() {
    return mHasNavBar ? mNavBarWidth : 0;
  }
}
