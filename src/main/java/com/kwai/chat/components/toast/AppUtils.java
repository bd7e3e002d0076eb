/*
 * Collects app-level helpers. They post toasts to the main thread from any caller, check SD card
 * and network state with a toast on failure, pick cache and files directories with a fallback,
 * kill the app's processes, zip the log directory, and sign request parameters with an MD5 digest.
 * Most helpers reach the app through GlobalContext.
 */
package com.kwai.chat.components.toast;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.resources.ResourceIds;
import com.kwai.chat.components.utils.FileUtils2;
import com.kwai.chat.components.utils.NetworkUtils;
import com.kwai.chat.components.utils.StorageUtils;
import com.kwai.chat.components.utils.StringUtils;
import com.kwai.chat.components.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 涉及其他库的与logic相关的帮助类。
 */
public class AppUtils {

  public static void showToast(final CharSequence message) {
    // Posting to the main handler lets any thread call this, because Toast needs a Looper thread.
    // The toast appears after the post runs, not before this method returns.
    GlobalContext.getMainHandler().post(() -> AppUtils.showShortToastNow(message));
  }

  /**
   * Shows the toast immediately, so the caller must already be on the main thread.
   */
  static void showShortToastNow(final CharSequence message) {
    Toast.makeText(GlobalContext.getAppContext(), message, Toast.LENGTH_SHORT).show();
  }

  public static void showShortResToast(final int msgResId) {
    GlobalContext.getMainHandler().post(() -> AppUtils.showShortResToastNow(msgResId));
  }

  private static void showShortResToastNow(final int msgResId) {
    Toast.makeText(GlobalContext.getAppContext(), msgResId, Toast.LENGTH_SHORT).show();
  }

  public static void showLongToast(final CharSequence message) {
    GlobalContext.getMainHandler().post(() -> AppUtils.showLongToastNow(message));
  }

  private static void showLongToastNow(final CharSequence message) {
    Toast.makeText(GlobalContext.getAppContext(), message, Toast.LENGTH_LONG).show();
  }


  /** SDCard是否可用 **/
  public static boolean isSdcardAvailable() {
    boolean sdcardAvailable = false;
    // The checks run in order: unmounted, then busy, then full. Only the first match shows its
    // toast, and true is returned only when none of them match.
    if (StorageUtils.isSdcardUnmounted()) {
      showShortResToast(ResourceIds.StringIds.sdcard_unmounted);
    } else if (StorageUtils.isSdcardBusy()) {
      showShortResToast(ResourceIds.StringIds.sdcard_is_busy);
    } else if (StorageUtils.isSdcardFull()) {
      showShortResToast(ResourceIds.StringIds.sdcard_is_full);
    } else {
      sdcardAvailable = true;
    }
    return sdcardAvailable;
  }

  /** 网络可用 **/
  public static boolean isNetworkAvailable() {
    boolean networkAvailable = NetworkUtils.isNetworkAvailable(GlobalContext.getAppContext());
    if (!networkAvailable) {
      // The message is resolved on the calling thread, and only the toast is posted to the main
      // thread.
      String unavailableText = GlobalContext.getAppContext().getResources().getString(ResourceIds.StringIds.network_unavailable);
      AppUtils.showToast(unavailableText);
    }
    return networkAvailable;
  }

  /**
   * The external cache dir is always tried first, and the internal one is used when it is null.
   */
  public static File getCacheDirectory(boolean preferExternal) {
    File cacheDirectory = null;

    cacheDirectory = GlobalContext.getAppContext().getExternalCacheDir();
    if (cacheDirectory == null) {
      cacheDirectory = GlobalContext.getAppContext().getCacheDir();
    }

    return cacheDirectory;
  }

  public static String getCacheDirectoryPath(boolean preferExternal) {
    // Calls getAbsolutePath on the returned directory with no null check.
    return getCacheDirectory(preferExternal).getAbsolutePath();
  }

  /**
   * The external files dir is always tried first, and the internal one is used when it is null.
   */
  public static File getFilesDirectory(boolean preferExternal) {
    File filesDirectory = null;

    filesDirectory = GlobalContext.getAppContext().getExternalFilesDir(null);
    if (filesDirectory == null) {
      filesDirectory = GlobalContext.getAppContext().getFilesDir();
    }
    return filesDirectory;
  }

  public static File getExternalStorageFile(String subDirectory) {
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    // subDirectory is resolved under the external storage root and created by ensureDir. For
    // example, "logs" gives <root>/logs.
    File file = new File(externalStorageDirectory.getAbsolutePath(), subDirectory);
    return FileUtils2.ensureDir(file);
  }

  /**
   * Kill the other sub process of {@link GlobalContext#getAppContext()}
   */
  public static void killOtherProcesses() {
    ActivityManager am = (ActivityManager) GlobalContext.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> plist = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo proc : plist) {
      // Matches every process whose name starts with the package name, such as "pkg:push", except
      // the calling process itself.
      if (proc.pid != android.os.Process.myPid() && proc.processName.startsWith(GlobalContext.getAppContext().getPackageName())) {
        android.os.Process.killProcess(proc.pid);
      }
    }
  }

  /**
   * Kill the current process
   */
  public static void killCurrentProcess() {
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public static void exitProcess() {
    // Other processes are killed first, because killing the current process ends this method.
    killOtherProcesses();
    killCurrentProcess();
  }

  public static String zipLogFile(File logDir, File outputDir) {
    String logZipPath = "";
    if (outputDir != null) {
      File output = new File(outputDir, "log.zip");
      // An existing log.zip is deleted so the new archive replaces it.
      if (output.exists()) {
        output.delete();
      }
      boolean succeed = ZipUtils.zip(logDir, output);
      if (succeed) {
        logZipPath = output.getAbsolutePath();
      }
    }
    // The result is an empty string when outputDir is null or zipping fails. Otherwise it is the
    // absolute path of log.zip.
    return logZipPath;
  }

  // MD5 over the sorted "key=value" pairs followed by the secret key (BuffApi signs
  // /requestMobileCode with it; callers reach it as AppHelper.signParams too)
  public static String signParams(Map<String, String> params, String secretKey) {
    List<String> encryptFormat = new ArrayList<>();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      encryptFormat.add(entry.getKey() + "=" + entry.getValue());
    }
    // Sorting the whole "key=value" strings joined with no separator means {b=2, a=1} hashes
    // "a=1b=2" plus the secret key. md5Hex returns 32 lowercase hex characters.
    Collections.sort(encryptFormat);
    String str = StringUtils.join(encryptFormat, "") + secretKey;
    return DigestUtils.md5Hex(str);
  }

}
