package com.kwai.buff.storage;

import com.kwai.buff.app.AppHelper;

/**
 * Computes fixed storage paths once at class initialization from AppHelper's storage root and temp
 * image directory. initFresco uses FRESCO_DIR as its disk cache base.
 */
public class StoragePaths {
    public static final String FRESCO_DIR = AppHelper.getStorageRoot(false) + "/fresco/";

    public static final String TEMP_AVATAR_PATH = AppHelper.getTempImageDir() + "/temp_avatar.jpg";
    public static final String TEMP_FACE_PATH = AppHelper.getTempImageDir() + "/temp_face.jpg";
    public static final String CAMERA_PLACEHOLDER_PATH = AppHelper.getTempImageDir() + "/camera_placeholder.jpg";
}
