/*
 * Copies an asset to a file path in 1024-byte chunks, but only when the destination does not yet
 * exist. A false result therefore means either an existing file or a failed copy, and after a
 * failed copy the partial file is deleted.
 */
package com.bralalin.android.util;

import android.content.res.AssetManager;
import android.util.Log;

import com.kwai.chat.components.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * assets资源文件辅助类.
 */

public class AssetUtil {

  /**
   * @param assetName 将要复制到指定位置的asset文件路径
   * @param destPath  复制到本地的全路径
   */
  public static boolean copyAsset(AssetManager assetManager, String assetName, String destPath) {
    File file = new File(destPath);
    if (!file.exists()) {
      FileOutputStream fos = null;
      InputStream is = null;
      try {
        // Opening the output creates the destination before the asset is opened, so a missing
        // asset still leaves an empty file for the later delete.
        fos = new FileOutputStream(destPath);
        is = assetManager.open(assetName);
        int size = -1;
        byte[] buffer = new byte[1024];
        // For example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
        while ((size = is.read(buffer)) != -1) {
          fos.write(buffer, 0, size);
        }
        is.close();
        fos.close();
        return true;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        Log.d("camera", "copy assets file failed:" + e.getMessage());
      } catch (IOException e) {
        Log.d("camera", "copy assets file failed:" + e.getMessage());
        e.printStackTrace();
      } finally {
        StreamUtils.closeQuietly(is);
        StreamUtils.closeQuietly(fos);
      }
      // Reached only when the copy did not complete; remove any partial file.
      file.delete();
    }
    return false;
  }
}
