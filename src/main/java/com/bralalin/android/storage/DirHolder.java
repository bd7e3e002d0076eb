/*
 * Wraps one directory under a root, creating it and any missing parents when constructed.
 */
package com.bralalin.android.storage;

import java.io.File;

/**
 * 目录包装
 */

public class DirHolder {
  private File dir;

  public DirHolder(String root, String subDir) {
    File dir = new File(root, subDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    this.dir = dir;
  }

}
