package com.velbeno.plugin.magicemoji.filter.ksfilter;

import android.graphics.Bitmap;

import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageMakeupFilter;

/**
 * Makeup from a resource folder: the image path + <config path> laid over each face.
 */
public class KSImageMakeupFilterWrapper extends GPUImageMakeupFilter {

    public KSImageMakeupFilterWrapper(Bitmap makeup) {
        super(makeup);
    }

    /**
     * Null without a config or when the image can't be read.
     */
    public static KSImageMakeupFilterWrapper create(String path, MagicEmojiConfig.VPMakeupConfig config) {
        if (config == null) {
            return null;
        }
        Bitmap makeup = new FileBitmapLoader().loadBitmap(path + config.mResPath);
        return makeup == null ? null : new KSImageMakeupFilterWrapper(makeup);
    }
}
