/*
 * Reads facts about the app and the device. It covers installed packages, the app's own version, a
 * channel marker stored in the APK, and screen and system-bar sizes. It also prepares media
 * folders. Lookups that fail return a neutral value (false, 0 or "") instead of throwing.
 * findByPrefix and prepareDirectory log problems through Tracer. prepareDirectory relies on
 * FileUtils2 to create the folder, and findByPrefix on StreamUtils to close the APK.
 */
package com.kwai.chat.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.kwai.chat.components.tracer.Tracer;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 应用与设备信息
 */
public class PreferenceUtils {

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flags 0 ask for the basic package info only; reaching the next line at all means the
            // package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up this app's own package, so a NameNotFoundException is not expected in
            // practice; null covers it anyway.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Falls back to 0 when the package info could not be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Channel packaging marks an APK with an empty entry META-INF/&lt;prefix&gt;NAME. Returns the
     * first such entry name without "META-INF/" (for example "channel_BETA"), or "" when the APK
     * has none.
     */
    public static String findByPrefix(Context context, String prefix) {
        String dirPrefix = "META-INF/" + prefix;
        ZipFile apk = null;
        try {
            // sourceDir is the path of the installed APK, which is a plain zip archive and can be
            // scanned entry by entry.
            apk = new ZipFile(context.getApplicationInfo().sourceDir);
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(dirPrefix)) {
                    // Strips only "META-INF/" and keeps the prefix. With prefix "channel_" the
                    // entry "META-INF/channel_BETA" gives "channel_BETA".
                    return name.substring("META-INF/".length());
                }
            }
        } catch (IOException e) {
            Tracer.warn("no channel entry: " + e.getMessage());
        } finally {
            // Runs on the early return from inside the loop as well, so the APK is closed on every
            // path.
            StreamUtils.closeQuietly(apk);
        }
        return "";
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Full height of the screen, navigation bar included.
     */
    public static int getScreenHeight(Context context) {
        Point size = new Point();
        // getRealSize includes the system bars, unlike getSize, which is why the navigation bar is
        // counted here.
        getDisplay(context).getRealSize(size);
        return size.y;
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimension, and the method then
        // reports 0 px.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // A missing platform flag counts as "no navigation bar".
        return id > 0 && res.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /**
     * True while the navigation bar takes screen space, so the usable size is below the real size.
     */
    public static boolean isNavigationBarShown(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        // Both axes are compared because in landscape the bar can sit at the side and shrink the
        // width instead of the height.
        return realSize.y > size.y || realSize.x > size.x;
    }

    /**
     * Puts a .nomedia file in the folder so the gallery does not list its images.
     */
    public static void prepareDirectory(File dir) {
        // ensureDir runs first so the parent folder exists before createNewFile. An existing
        // .nomedia file makes createNewFile return false without throwing.
        File noMedia = new File(FileUtils2.ensureDir(dir), ".nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e) {
            Tracer.warn("cannot create " + noMedia.getPath());
        }
    }
}
