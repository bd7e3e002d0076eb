/*
 * Checks under Robolectric that AppUtils posts its toasts to the main looper instead of showing
 * them on the calling thread, and that the storage and network checks return false and toast the
 * reason. A toast becomes visible only once the main looper is idled, so every assertion on toast
 * text follows an idle() call.
 */
package com.kwai.chat.components.toast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.kwai.chat.components.context.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsToastTest {

    /**
     * A toast asked for on a worker thread shows on the main thread.
     */
    @Test
    public void showToastFromAnyThread() throws Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast("日志级别修改已经生效");
            }
        });
        worker.start();
        worker.join();
        // The worker has finished, yet no toast shows: the request is still queued on the main
        // looper.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Running the queued main-looper work is what shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("日志级别修改已经生效", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The storage and network checks tell the user why they fail, with the texts behind the
     * hard-coded string ids.
     */
    @Test
    public void checksToastTheReason() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(AppUtils.isSdcardAvailable());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未检测到存储卡", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // The arguments are block count, free blocks and available blocks. With 100 available
        // blocks the card counts as full, while the 50000 registered below passes the check.
        ShadowStatFs.registerStats(sdcard, 1000, 100, 100);
        assertFalse(AppUtils.isSdcardAvailable());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("存储卡已满", ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(sdcard, 100000, 50000, 50000);
        assertTrue(AppUtils.isSdcardAvailable());

        ConnectivityManager cm = (ConnectivityManager) GlobalContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's connectivity shadow reports an active network by default, so the check
        // passes until the active network info is cleared to null.
        assertTrue(AppUtils.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppUtils.isNetworkAvailable());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }
}
