/*
 * Creates four media subdirectories under a root at construction, and picks that root: the app's
 * external files directory, or the internal files directory when the external one is null.
 */
package com.bralalin.android.storage;

import android.content.Context;

import java.io.File;

public class StorageDirs {

  DirHolder dataDir;
  DirHolder audioDir;
  DirHolder videoDir;
  DirHolder imageDir;

  public StorageDirs(String root) {
    dataDir = new DirHolder(root, ".dat");
    imageDir = new DirHolder(root, ".img");
    audioDir = new DirHolder(root, ".aud");
    videoDir = new DirHolder(root, "video");
  }

  public static String getStorageRoot(Context context) {
    File root = context.getExternalFilesDir(null);
    if (root == null)
      root = context.getFilesDir();
    return root.getAbsolutePath();
  }
}
