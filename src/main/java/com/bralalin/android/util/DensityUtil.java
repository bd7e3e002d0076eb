/*
 * Converts dp to px with rounding: 10dp at density 2.75 gives 28.
 */
package com.bralalin.android.util;

/**
 * 像素工具
 */

public class DensityUtil {

  public static int dp2px(float dpValue) {
    return (int) (AppGlobals.density * dpValue + 0.5f);
  }
}
