package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;

import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

/**
 * Face paint: the image dir/<config name> laid over each face like makeup.
 */
public class GPUImagePaintFilter extends GPUImageMakeupFilter {

    public GPUImagePaintFilter(Bitmap paint) {
        super(paint);
    }

    /**
     * Null without a config or when the image can't be read.
     */
    public static GPUImagePaintFilter create(Context context, int width, int height, String dir, BitmapLoader loader,
                                             MagicEmojiConfig.PaintConfig config) {
        if (config == null) {
            return null;
        }
        Bitmap paint = loader.loadBitmap(dir + "/" + config.mFileName);
        return paint == null ? null : new GPUImagePaintFilter(paint);
    }
}
