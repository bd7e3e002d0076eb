/*
 * Classifies the primary external storage from Environment's state string: unmounted or removed,
 * busy, or short of free space. The full check uses StatFs.
 */
package com.kwai.chat.components.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * 外部存储卡状态
 */
public class StorageUtils {

    /**
     * Below this many free bytes the card counts as full.
     */
    private static final long MIN_FREE_BYTES = 10 * 1024 * 1024L;

    public static boolean isSdcardUnmounted() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED and the busy states return false here; only the four listed states count
        // as unmounted.
        return Environment.MEDIA_UNMOUNTED.equals(state) || Environment.MEDIA_REMOVED.equals(state)
                || Environment.MEDIA_BAD_REMOVAL.equals(state) || Environment.MEDIA_UNMOUNTABLE.equals(state);
    }

    /**
     * Busy while the card is checked, shared over USB or only readable.
     */
    public static boolean isSdcardBusy() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_CHECKING.equals(state) || Environment.MEDIA_SHARED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isSdcardFull() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The threshold is MIN_FREE_BYTES, 10 × 1024 × 1024 = 10,485,760 bytes. For example, 9
            // MiB free reports full.
            return stat.getAvailableBytes() < MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            // StatFs throws this for a path it cannot stat; the card is then not reported as full.
            return false;
        }
    }
}
