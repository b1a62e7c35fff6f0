/*
 * Collects static one-line wrappers around Android API calls on the action bar, configuration,
 * activity manager and layouts. The class-level lint suppression lets them use newer APIs without
 * version checks here.
 */
package com.norvovik.powergrasp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class CompatibilityUtils
{
  /**
   * The class cannot be instantiated; every member is static.
   */
  private CompatibilityUtils()
  {
  }

  public static boolean hasPermanentMenuKey2(Context context)
  {
    return ViewConfiguration.get(context).hasPermanentMenuKey();
  }

  public static void setActionBarVisible(Activity activity, boolean visible) {
    ActionBar actionBar = activity.getActionBar();
    if (visible)
      actionBar.show();
    else
      actionBar.hide();
  }

  public static void setActionBarCustomView(Activity activity, View view)
  {
    ActionBar actionBar = activity.getActionBar();
    actionBar.setCustomView(view);
    // The mask limits the change to that one display option bit. The bit is set when a view is
    // given and cleared when view is null, and other options are left untouched.
    actionBar.setDisplayOptions(view == null ? 0 : 16, 16);
  }

  public static int getSmallestScreenWidthDp(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp;
  }

  public static int getMemoryClass(ActivityManager activityManager)
  {
    return activityManager.getLargeMemoryClass();
  }

  public static void setDividers(LinearLayout layout, int flags)
  {
    layout.setShowDividers(flags);
  }
}
