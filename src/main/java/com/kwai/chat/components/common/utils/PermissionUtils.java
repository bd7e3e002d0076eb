/*
 * Checks whether the app holds each permission the launch page asks for.
 */
package com.kwai.chat.components.common.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import com.kwai.chat.components.context.GlobalContext;

/**
 * 运行时权限检查
 */
public class PermissionUtils {

    /**
     * The runtime permissions the launch page asks for.
     */
    private static final String[] REQUIRED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Stops at the first permission not granted and returns false; true only when all four are
     * granted. Checks go through the application context.
     */
    public static boolean hasGranted() {
        for (String permission : REQUIRED) {
            if (GlobalContext.getAppContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
