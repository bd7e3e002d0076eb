package com.velbeno.gifshow.magicemoji.expressiondetect;

import android.graphics.PointF;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

/**
 * Tells from one frame's 101 face points whether a face shows an expression. Trigger types 0,
 * 101, 102 and 301 are not expressions (always, clicks, time) and never match here.
 */
public class ExpressionDetect {
    public static final int MOUTH_OPEN = 1;
    public static final int EYES_CLOSED = 2;
    public static final int BROWS_RAISED = 3;

    /**
     * Inner lip gap (89 to 93) over mouth width (75 to 81) above which the mouth counts as open.
     */
    static final float MOUTH_OPEN_RATIO = 0.2f;
    /**
     * Eye height (42-48, 54-60) over eye width (39-45, 51-57) below which an eye counts as closed,
     * the same ratio the iris filter uses.
     */
    static final float EYE_CLOSED_RATIO = 0.1f;
    /**
     * Brow middle (22, 31) to eye top (42, 54) over eye width above which the brows count as
     * raised.
     */
    static final float BROWS_RAISED_RATIO = 0.8f;

    public static boolean detect(PointF[] points, int type) {
        if (points == null || points.length < 101) {
            return false;
        }
        switch (type) {
            case MOUTH_OPEN:
                return ratio(points, 89, 93, 75, 81) > MOUTH_OPEN_RATIO;
            case EYES_CLOSED:
                return ratio(points, 42, 48, 39, 45) < EYE_CLOSED_RATIO
                        && ratio(points, 54, 60, 51, 57) < EYE_CLOSED_RATIO;
            case BROWS_RAISED:
                return ratio(points, 22, 42, 39, 45) > BROWS_RAISED_RATIO
                        && ratio(points, 31, 54, 51, 57) > BROWS_RAISED_RATIO;
            default:
                return false;
        }
    }

    /**
     * A game's expression on a face; false for no expression or no face.
     */
    public static boolean detect(Expression expression, FaceInfo face) {
        return expression != null && face != null && detect(face.points, expression.type);
    }

    /**
     * Distance a-b over distance c-d; 0 when c and d coincide.
     */
    private static float ratio(PointF[] points, int a, int b, int c, int d) {
        float base = distance(points[c], points[d]);
        return base == 0 ? 0 : distance(points[a], points[b]) / base;
    }

    private static float distance(PointF p, PointF q) {
        return (float) Math.hypot(p.x - q.x, p.y - q.y);
    }
}
