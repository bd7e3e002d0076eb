package com.velbeno.plugin.magicemoji.filter.morph;

import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;

/**
 * Maps a face point from camera pixels to the space a filter draws in.
 */
public interface PointVertexTransform {
    Tuple2 transform(Tuple2 position);
}
