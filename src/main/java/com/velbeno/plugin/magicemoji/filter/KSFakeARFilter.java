package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;

import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.virtualface.VirtualFace;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Virtual objects placed in the scene by VirtualFace from the effect's fake-AR config file (the
 * "fakear" entry names it, in the effect folder). setPath is the 3D face filter's.
 */
public class KSFakeARFilter extends GPUImage3DFaceFilter {
    private final String mConfigFile;

    private KSFakeARFilter(int index, String configFile) {
        super(index, null, null);
        mConfigFile = configFile;
    }

    public static GPUImageFilter create(Context context, String dir, MagicEmojiConfig config, int index) {
        String name = config.mFakeARConfig != null && config.mFakeARConfig.isJsonPrimitive()
                ? config.mFakeARConfig.getAsString() : null;
        return new KSFakeARFilter(index, path(dir, name));
    }

    @Override
    protected void onVirtualFaceReady(VirtualFace virtualFace) {
        if (mConfigFile != null) {
            virtualFace.setFakeARConfigFile(mIndex, mConfigFile);
        }
    }
}
