/*
 * Fills process-wide static fields from the Application: the main thread and handler, the version
 * name and channel from the package manager, the device model, display metrics, storage
 * directories, a disk cache and a device ID. init must run on the main thread and before any
 * reader such as DensityUtil, which sees zero density until then.
 */
package com.bralalin.android.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.bralalin.android.cache.Cacheable;
import com.bralalin.android.cache.DiskLruCache;
import com.bralalin.android.storage.StorageDirs;

import java.io.File;

public class AppGlobals {

  public static StorageDirs storage;          // 多媒体存储文件夹.
  public static Cacheable cache;              // 缓存.
  public static Application application;      // 注意该字段的生存周期.

  public static String deviceId;              // 设备ID.
  public static String versionName;           // app版本号
  public static String channel;               // app渠道
  public static String deviceModel;           // 设备型号

  public static int screenWidth;              // 屏幕宽(px)
  public static int screenHeight;             // 屏幕高(px)
  public static float density;                // 像素密度.dp*density=px
  public static float scaledDensity;          // 字体的像素密度.字体的sp*scaledDensity=px
  public static float aspectRatio;            // 屏幕宽高比w/h

  private static Thread mainThread;
  private static Handler mainHandler;

  public static void init(Application application) {

    // Throws on any thread other than main, including threads with no looper, where myLooper
    // returns null.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalThreadStateException("Not on ui thread");
    }

    mainThread = Thread.currentThread();
    // The no-argument Handler binds to the current looper, which the check above guarantees is the
    // main one.
    mainHandler = new Handler();

    PackageInfo packageInfo = null;

    ApplicationInfo appInfo = null;

    // If the first lookup throws, the second is skipped, so both infos stay null and versionName
    // and channel stay unset.
    try {
      packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    if (packageInfo != null) {
      versionName = packageInfo.versionName;
    }
    if (appInfo != null && appInfo.metaData != null) {
      channel = appInfo.metaData.getString("UMENG_CHANNEL");
    }

    deviceModel = Build.MANUFACTURER + ":" + Build.MODEL;

    AppGlobals.application = application;

    DisplayMetrics dm = application.getResources().getDisplayMetrics();
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    density = dm.density;
    // The float cast avoids integer division: 1080 by 1920 gives 0.5625 rather than 0.
    aspectRatio = screenWidth / (float) screenHeight;
    scaledDensity = dm.scaledDensity;

    // Falls back to internal storage when there is no external files dir.
    externalDir = new File(StorageDirs.getStorageRoot(application));
    storage = new StorageDirs(externalDir.getAbsolutePath());

    // The cache lives under the internal files directory even when the storage root above is
    // external.
    cache = new DiskLruCache(application.getFilesDir().getAbsolutePath() + "/.dat");

    deviceId = new DeviceIdProvider(application).getDeviceId().toString();
  }

  public static File externalDir = null;
}
