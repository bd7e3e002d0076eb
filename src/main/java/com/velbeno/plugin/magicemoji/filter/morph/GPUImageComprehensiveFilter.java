package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageSmoothingFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

/**
 * Colour and skin in one entry: a colour lookup (key "lookup", an image in the effect folder, with
 * "intensity") followed by skin smoothing (key "smoothing", the weight). Either may be left out;
 * with neither the frame passes through.
 */
public class GPUImageComprehensiveFilter extends GPUImageFilterGroup {

    private GPUImageComprehensiveFilter() {
        super(null);
    }

    public static GPUImageComprehensiveFilter create(Context context, String dir, int width, int height, JsonObject config) {
        GPUImageComprehensiveFilter group = new GPUImageComprehensiveFilter();
        if (config != null && config.has("lookup")) {
            float intensity = config.has("intensity") ? config.get("intensity").getAsFloat() : 1.0f;
            Bitmap lut = new FileBitmapLoader().loadBitmap(dir + "/" + config.get("lookup").getAsString());
            if (lut != null) {
                GPUImageLookupFilter lookup = new GPUImageLookupFilter(intensity);
                lookup.setBitmap(lut);
                group.addFilter(lookup);
            }
        }
        if (config != null && config.has("smoothing")) {
            KSImageSmoothingFilter smoothing = new KSImageSmoothingFilter();
            smoothing.setWeight(config.get("smoothing").getAsFloat());
            group.addFilter(smoothing);
        }
        if (group.getFilters().isEmpty()) {
            group.addFilter(new GPUImageFilter());
        }
        return group;
    }
}
