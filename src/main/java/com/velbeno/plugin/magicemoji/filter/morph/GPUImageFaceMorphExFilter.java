package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;

import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

/**
 * A face-point shader of the effect's own: the fragment shader dir/name/<fs> reads the face
 * points through the location uniforms.
 */
public class GPUImageFaceMorphExFilter extends GPUImageFacePointsFilter {

    public GPUImageFaceMorphExFilter(int width, int height, String fragmentShader) {
        super(width, height, NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Null without a config.
     */
    public static GPUImageFaceMorphExFilter create(Context context, int width, int height, String dir, String name,
                                                   MagicEmojiConfig.MorphExConfig config) {
        if (config == null) {
            return null;
        }
        return new GPUImageFaceMorphExFilter(width, height,
                new FileBitmapLoader().loadText(dir + "/" + name + "/" + config.mFragmentShaderName));
    }
}
