package com.velbeno.gifshow.magicemoji.model;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One detected face, as the detector fills it: 101 landmark points in preview coordinates
 * (39/57 outer eye corners, 95/96 pupils, 9 chin, 99 nose), the same points in device
 * orientation, and the head angles.
 */
public class FaceInfo {
    public PointF[] points;
    public PointF[] orientedPoints;
    public float confidence;
    /**
     * Radians.
     */
    public float pitch;
    public float yaw;
    /**
     * In-plane angle in degrees, as the detector works it out: the chin-to-nose angle (0 when the
     * nose is straight above the chin in the camera image) less the detection rotation, negated
     * for the back camera. An upright face in portrait gives 90 or -270.
     */
    public float rotation;
    /**
     * Face rectangle in detector image coordinates.
     */
    public Rect bounds;
}
