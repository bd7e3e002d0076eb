/*
 * Maps one (x, y) point to a new PointF.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.graphics.PointF;

public interface PointTransform {
    PointF transform(float x, float y);
}
