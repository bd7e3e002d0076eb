package com.velbeno.plugin.magicemoji.filter.morph;

/**
 * Blend modes of the makeup and sprite filters. The order follows the blend table of the sprite
 * filters, which index it by ordinal; value() indexes FUNC_NAME, the blend function each mode
 * plugs into the blend shader template.
 */
public interface Blendable {

    String[] FUNC_NAME = {"blendNormal", "blendMultiply", "blendDarken", "blendColorBurn",
            "blendLinearBurn", "blendLighten", "blendScreen", "blendColorDodge", "blendOverlay",
            "blendSoftLight", "blendHardLight"};

    enum BlendMode {
        NORMAL, MULTIPLY, DARKEN, COLORBURN, LINEARBURN, LIGHTEN, SCREEN, COLORDODGE, OVERLAY,
        SOFTLIGHT, HARDLIGHT;

        public int value() {
            return ordinal();
        }
    }
}
