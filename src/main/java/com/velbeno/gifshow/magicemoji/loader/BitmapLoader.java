package com.velbeno.gifshow.magicemoji.loader;

import android.graphics.Bitmap;

/**
 * Reads effect resources by name: images and text files.
 */
public interface BitmapLoader {
    Bitmap loadBitmap(String fileName);

    String loadText(String fileName);
}
