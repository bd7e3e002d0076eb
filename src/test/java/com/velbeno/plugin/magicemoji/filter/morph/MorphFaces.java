package com.velbeno.plugin.magicemoji.filter.morph;

import android.graphics.PointF;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

/**
 * A face of 101 distinct points on a 720x1280 preview, laid out like the detector's: contour 0-18,
 * brows 19-38, eye rings 39-50 / 51-62 around pupils 95 / 96, nose 63-74 and 97-99, lips 75-94.
 */
final class MorphFaces {
    private MorphFaces() {
    }

    /**
     * The face moved by (dx, dy) and scaled by s about its nose tip 99.
     */
    static FaceInfo face(float dx, float dy, float s) {
        PointF[] p = new PointF[101];
        for (int i = 0; i <= 18; i++) {
            double a = Math.PI * i / 18;
            p[i] = new PointF((float) (360 - 220 * Math.cos(a)), (float) (600 + 300 * Math.sin(a)));
        }
        for (int i = 0; i < 10; i++) {
            p[19 + i] = new PointF(200 + 12 * i, i < 6 ? 480 - 2 * i : 495);
            p[29 + i] = new PointF(410 + 12 * i, i < 6 ? 470 + 2 * i : 495);
        }
        ring(p, 39, 12, 270, 560, 40, 15);
        ring(p, 51, 12, 450, 560, 40, 15);
        ring(p, 63, 12, 360, 660, 30, 40);
        ring(p, 75, 12, 360, 780, 60, 25);
        ring(p, 87, 8, 360, 780, 40, 8);
        p[95] = new PointF(270, 560);
        p[96] = new PointF(450, 560);
        p[97] = new PointF(360, 580);
        p[98] = new PointF(360, 640);
        p[99] = new PointF(360, 700);
        p[100] = new PointF(360, 450);
        FaceInfo face = new FaceInfo();
        face.points = new PointF[101];
        for (int i = 0; i < 101; i++) {
            face.points[i] = new PointF(360 + dx + (p[i].x - 360) * s, 700 + dy + (p[i].y - 700) * s);
        }
        return face;
    }

    private static void ring(PointF[] p, int first, int count, float cx, float cy, float rx, float ry) {
        for (int i = 0; i < count; i++) {
            double a = Math.PI - 2 * Math.PI * i / count;
            p[first + i] = new PointF((float) (cx + rx * Math.cos(a)), (float) (cy - ry * Math.sin(a)));
        }
    }
}
