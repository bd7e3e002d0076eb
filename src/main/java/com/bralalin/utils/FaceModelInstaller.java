/*
 * Prepares files for GPUImage3DFaceFilter: init points the filter at two folders under the storage
 * root and, on a background thread, copies the matching asset trees there. copyAssetDir walks an
 * asset folder recursively and hands each leaf to copyAssetFile, which writes it to the same
 * relative path under the VF folder. init returns before the copying ends, and the copy3d flag is
 * set only after both trees have been copied.
 */
package com.bralalin.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bralalin.android.util.PrefFlags;
import com.bralalin.android.storage.StorageDirs;
import com.velbeno.plugin.magicemoji.filter.GPUImage3DFaceFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FaceModelInstaller
{
   /**
    * Storage root plus /VF/, set by init; copyAssetFile rebuilds the same path itself instead of
    * reading this field.
    */
   public static String basePath;

   public static void init(Context context)
   {
      basePath = StorageDirs.getStorageRoot(context) + "/VF/";
      GPUImage3DFaceFilter.setPath(basePath + "Shader", basePath + "stdface");
      // copy the bundled face model assets once, or again if the target folder is gone
      if (!PrefFlags.isSet("copy3d") || !(new File(basePath)).exists())
         new Thread(new Runnable() {
            @Override
            public void run() {
               copyAssetDir(context, "Shader");
               copyAssetDir(context, "stdface");
               PrefFlags.set("copy3d");
            }
         }).start();
   }

   private static void copyAssetDir(Context context, String path)
   {
      final AssetManager assetManager = context.getAssets();
      try
      {
         String[] dirs = assetManager.list(path);
         // An empty listing means the path is a file, so a Shader tree holding a/x and b leads to
         // copies of Shader/a/x and Shader/b.
         if (dirs.length == 0)
         {
            copyAssetFile(context, path);
         }
         else
         {
            for (int i = 0; i < dirs.length; i++)
            {
               copyAssetDir(context, path + "/" + dirs[i]);
            }
         }
      }
      catch (final IOException ioe)
      {
         Log.e("tag", "I/O Exception", ioe);
      }
   }

   private static void copyAssetFile(Context context, String file)
   {
      final AssetManager assetManager = context.getAssets();
      try
      {
         final InputStream in = assetManager.open(file);
         final File out = new File(StorageDirs.getStorageRoot(context) + "/VF/" + file);
         final File parent_dir = new File(out.getParentFile().getPath());
         // The output stream cannot be opened unless the parent folders exist.
         if (!parent_dir.exists()) {
            parent_dir.mkdirs();
         }
         out.createNewFile();
         final OutputStream outs = new FileOutputStream(out);
         final byte[] buffer = new byte[1024];
         int read;
         while ((read = in.read(buffer)) != -1)
         {
            outs.write(buffer, 0, read);
         }
         in.close();
         outs.flush();
         outs.close();

      }
      catch (final Exception ioe)
      {
         Log.e("tag", ioe.getMessage());
      }
   }

}
