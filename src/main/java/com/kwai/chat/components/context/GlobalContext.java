/*
 * Holds process-wide static state: the application context, a Handler, one shared MessageScheduler
 * thread and screen metrics. init must run before the getters are useful; until then they return
 * null or zero. Calling init again replaces the context and reloads the metrics, but keeps the
 * first Handler and scheduler. The enabled flag is only stored and returned, and nothing in this
 * class reads it.
 */
package com.kwai.chat.components.context;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.kwai.chat.components.threading.MessageScheduler;
import com.kwai.chat.components.utils.PreferenceUtils;

public class GlobalContext {

    private static Context appContext;
    private static Handler mainHandler;
    private static MessageScheduler asyncThread;

    private static float dpiScale = 0;
    private static float density = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int statusBarHeight = 0;

    private static boolean enabled = false;

    private static boolean defaultEnabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        GlobalContext.enabled = enabled;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static MessageScheduler getAsyncThread() {
        return asyncThread;
    }

    public static float getDensity() {
        return density;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getMaxScreenSide() {
        return Math.max(screenHeight, statusBarHeight);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 在使用GlobalContext的任何功能之前需要首先初始化
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Ary you kidding me ? context is null");
        }
        // Stores the application context rather than the one passed in, so this static field does
        // not hold an Activity that was passed.
        appContext = context.getApplicationContext();

        if (mainHandler == null) {
            // new Handler() binds to the Looper of the calling thread and throws if that thread
            // has none, so the first init must run on a thread with a Looper. Calling it on the
            // main thread is what makes getMainHandler post to the main thread.
            mainHandler = new Handler();
        }

        if (asyncThread == null) {
            asyncThread = new MessageScheduler("global_async_thread");
        }

        loadDisplayMetrics(appContext);
    }

    /**
     * 读取屏幕宽高与密度信息，宽度始终取较短的一边
     */
    private static void loadDisplayMetrics(Context context) {
        // Without resources it returns early and leaves the earlier metrics, or zeros, in place.
        if (context == null || context.getResources() == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        statusBarHeight = PreferenceUtils.getStatusBarHeight(context);

        dpiScale = dm.densityDpi / 240f;
        density = dm.density;

        // Makes screenWidth the shorter side and screenHeight the longer, whatever the orientation
        // at load time; for example, 1920x1080 read in landscape is stored as width 1080 and
        // height 1920.
        if (screenWidth > screenHeight) {
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }
    }
}
