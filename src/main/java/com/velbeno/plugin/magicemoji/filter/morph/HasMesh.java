package com.velbeno.plugin.magicemoji.filter.morph;

/**
 * Triangle meshes over the 101 face points, as index lists (three per triangle).
 */
public interface HasMesh {

    /**
     * Each eye as a fan around its pupil (95 left, 96 right) over its 12 contour points (39-50 and
     * 51-62).
     */
    int[] PUPIL_INDEX = {
            95, 39, 40, 95, 40, 41, 95, 41, 42, 95, 42, 43, 95, 43, 44, 95, 44, 45,
            95, 45, 46, 95, 46, 47, 95, 47, 48, 95, 48, 49, 95, 49, 50, 95, 50, 39,
            96, 51, 52, 96, 52, 53, 96, 53, 54, 96, 54, 55, 96, 55, 56, 96, 56, 57,
            96, 57, 58, 96, 58, 59, 96, 59, 60, 96, 60, 61, 96, 61, 62, 96, 62, 51
    };

    /**
     * The whole face as a fan around the nose (99) over the face contour (0-18) and the forehead
     * line: the brow points pushed out from the nose, kept under their index + 200 (234-229,
     * 224-219).
     */
    int[] SWAP_FACE_MESH_INDEX = {
            99, 0, 1, 99, 1, 2, 99, 2, 3, 99, 3, 4, 99, 4, 5, 99, 5, 6,
            99, 6, 7, 99, 7, 8, 99, 8, 9, 99, 9, 10, 99, 10, 11, 99, 11, 12,
            99, 12, 13, 99, 13, 14, 99, 14, 15, 99, 15, 16, 99, 16, 17, 99, 17, 18,
            99, 18, 234, 99, 234, 233, 99, 233, 232, 99, 232, 231, 99, 231, 230, 99, 230, 229,
            99, 229, 224, 99, 224, 223, 99, 223, 222, 99, 222, 221, 99, 221, 220, 99, 220, 219,
            99, 219, 0
    };
}
