package com.kwai.chat.components.utils;

import java.io.File;

/**
 * 文件目录工具
 */
public class FileUtils2 {

    /**
     * Creates the folder and its parents when missing and returns it.
     */
    public static File ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Like ensureDir, for a path. The returned path ends with "/", so a file name can be appended
     * directly.
     */
    public static String ensureDirPath(String path) {
        ensureDir(new File(path));
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Absolute path of the named file in dir.
     */
    public static String getFile(File dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }
}
