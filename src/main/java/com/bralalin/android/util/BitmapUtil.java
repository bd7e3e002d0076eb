/*
 * Compresses a bitmap into filePath plus ".tmp", then renames it over the target, so the target is
 * only replaced after compression succeeds. Returns false on null arguments, a quality outside 0
 * to 100, an existing file with cover false, or any failure. Any temp file still present at the
 * end is removed.
 */
package com.bralalin.android.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bitmap 相关的工具类
 */

public class BitmapUtil {
  public static boolean save(Bitmap bitmap, String filePath, Bitmap.CompressFormat format, int quality, boolean cover) {
    boolean success = false;
    if (bitmap != null && format != null && filePath != null && quality >= 0 && quality <= 100) {
      File file = new File(filePath);
      if (cover || !file.exists()) {
        OutputStream outputStream = null;

        if (file.getParentFile() != null) {
          file.getParentFile().mkdirs();
        }

        File tempFile = new File(filePath + ".tmp");

        try {
          if (tempFile.exists()) {
            tempFile.delete();
          }
          tempFile.createNewFile();

          outputStream = new FileOutputStream(tempFile);
          if (bitmap.compress(format, quality, outputStream)) {
            outputStream.flush();
            // The old target is removed first because renameTo can fail when the destination
            // exists; a failed delete aborts through the catch.
            if (file.exists() && !file.delete()) {
              throw new Exception("delete file failed, file name: " + file.getName());
            }

            success = tempFile.renameTo(file);
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          if (tempFile.exists()) {
            tempFile.delete();
          }
        }
      }
    }
    return success;
  }
}
