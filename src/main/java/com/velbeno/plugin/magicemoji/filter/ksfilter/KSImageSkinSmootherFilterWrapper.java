package com.velbeno.plugin.magicemoji.filter.ksfilter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

/**
 * Beautify: skin smoothing by the soften level with brightening by the bright level (both 0..1),
 * then the skin-tone lookup when one was loaded.
 */
public class KSImageSkinSmootherFilterWrapper extends GPUImageFilterGroup {
    private final KSImageSmoothingFilter mSmoother = new KSImageSmoothingFilter();

    public KSImageSkinSmootherFilterWrapper() {
        super(null);
        mSmoother.setTexelSpacing(2.0f);
        addFilter(mSmoother);
    }

    public void setBright(float bright) {
        mSmoother.setBrightness(bright);
    }

    public void setSoften(float soften) {
        mSmoother.setWeight(soften);
    }

    public void setFastMode(boolean fastMode) {
        mSmoother.setFastMode(fastMode);
    }

    /**
     * The lookup image at path among the app's assets, read through the class loader as the app's
     * package carries it. Without it no lookup stage is added.
     */
    public void loadLookupFromPath(String path) {
        Bitmap lookup = null;
        InputStream in = getClass().getClassLoader().getResourceAsStream("assets/" + path);
        if (in != null) {
            lookup = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (lookup != null) {
            GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
            lookupFilter.setBitmap(lookup);
            addFilter(lookupFilter);
        }
    }
}
