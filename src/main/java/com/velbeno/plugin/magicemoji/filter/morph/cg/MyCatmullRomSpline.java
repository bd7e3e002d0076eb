/*
 * Builds smooth 2D curves through control points with uniform Catmull-Rom splines. interpolate
 * walks each pair of neighbouring points, uses the points on either side as tangent guides, and
 * evaluates catmullRom separately for x and y at evenly spaced t.
 */
package com.velbeno.plugin.magicemoji.filter.morph.cg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyCatmullRomSpline {
    /**
     * Evaluates the cubic for one coordinate: it equals p1 at t=0 and p2 at t=1, so the curve
     * passes through every control point.
     */
    private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        return 0.5f * (
                (2 * p1)
                        + (p2 - p0) * t
                        + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                        + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t
        );
    }

    /**
     * At the ends, the first or last point is reused as the missing neighbour. Each segment yields
     * pointsBetween points starting at t=0, and only the last segment also adds t=1. So n points
     * give (n−1)·pointsBetween+1 results; main's 19 points with 2 give 37. Fewer than two points
     * give an empty list.
     */
    public static List<Tuple2> interpolate(List<Tuple2> controlPoints, int pointsBetween) {
        List<Tuple2> interpolatedPoints = new ArrayList<Tuple2>();
        float step = 1.0f / pointsBetween;
        for (int i=0; i < controlPoints.size()-1; i++) {
            Tuple2 p0 = controlPoints.get(i==0? i:i-1);
            Tuple2 p1 = controlPoints.get(i);
            Tuple2 p2 = controlPoints.get(i+1);
            Tuple2 p3 = controlPoints.get(i+2==controlPoints.size() ? i+1:i+2);
            for (int j=0; j <= pointsBetween; j++) {
                // Prevent duplicate point from Catmullrom logic (will add in next pass)
                if (i != controlPoints.size()-2 && j == pointsBetween)
                    continue;
                float t = j * step;
                interpolatedPoints.add(new Tuple2(
                        catmullRom(p0.x, p1.x, p2.x, p3.x, t),
                        catmullRom(p0.y, p1.y, p2.y, p3.y, t)
                        ));
            }
        }
        return interpolatedPoints;
    }


    public static void main(String[] args) {
        Tuple2 a = new Tuple2(0, 0);
        Tuple2 b = new Tuple2(1, 1);
        Tuple2 c = new Tuple2(2, 2);
        Tuple2 d = new Tuple2(3, 2);
        Tuple2 e = new Tuple2(4, 1);
        Tuple2 f = new Tuple2(5, 0);
        Tuple2 g = new Tuple2(6, -1);
        Tuple2 h = new Tuple2(7, -2);
        Tuple2 i = new Tuple2(8, -1);
        Tuple2 j = new Tuple2(9, 0);
        Tuple2 k = new Tuple2(10, 1);

        Tuple2 k1 = new Tuple2(11, 1);
        Tuple2 k2 = new Tuple2(12, 1);

        Tuple2 k3 = new Tuple2(13, 1);
        Tuple2 k4 = new Tuple2(14, 1);

        Tuple2 k5 = new Tuple2(15, 1);
        Tuple2 k6 = new Tuple2(16, 1);

        Tuple2 k7 = new Tuple2(17, 1);
        Tuple2 k8 = new Tuple2(18, 1);

        List<Tuple2> controlPoints = Arrays.asList(a, b, c, d, e, f, g, h, i, j, k, k1, k2, k3, k4, k5, k6, k7, k8);
        List<Tuple2> points = interpolate(controlPoints, 2);
        System.out.println(points.size());
        System.out.println(points);
    }
}
