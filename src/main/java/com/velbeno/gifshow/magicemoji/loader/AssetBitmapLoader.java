/*
 * Loads bitmaps and text from the Android asset folder of the given Context, resolving each file
 * name relative to that folder. Bitmaps are decoded from the asset stream, and text loading is
 * handed to IOUtils.loadString.
 */
package com.velbeno.gifshow.magicemoji.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapLoader implements BitmapLoader {
    private Context context;
    public AssetBitmapLoader(Context context)
    {
        this.context = context;
    }

    @Override
    public Bitmap loadBitmap(String fileName) {
        // Stays null when the asset cannot be opened or its bytes do not decode, so callers must
        // check for null.
        Bitmap bmp = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    public String loadText(String fileName) {
        return IOUtils.loadString(context.getAssets(), fileName);
    }
}
