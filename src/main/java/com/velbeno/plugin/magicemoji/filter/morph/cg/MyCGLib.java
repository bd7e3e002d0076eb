/*
 * Provides stateless 2D and 3D geometry helpers over Tuple2, Tuple3, Edge and Matrix3, each
 * working only on its arguments. getMeshBoundaries counts directed edges, merges each edge with
 * its reverse, and keeps edges used once as an outline, either as a point set or walked into a
 * chain. The barycentric methods convert a point to triangle weights and back, which is how main
 * carries a point from one triangle to another.
 */
package com.velbeno.plugin.magicemoji.filter.morph.cg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyCGLib {
    public static double distance(Tuple2 a, Tuple2 b){
        return Math.sqrt((a.x-b.x)*(a.x-b.x)  + (a.y -b.y) * (a.y-b.y));
    }

    public static double distance(Tuple3 a, Tuple3 b){
        return Math.sqrt((a.x-b.x)*(a.x-b.x)  + (a.y -b.y) * (a.y-b.y) +  (a.z -b.z) * (a.z-b.z) );
    }



    /**
     * An edge shared by two faces appears as A→B and B→A, so its merged count reaches 2; an edge
     * with a count of 1 lies on the boundary. With ordered false the result is an unordered set of
     * boundary vertices; with ordered true it is a chained list. Empty input gives an empty
     * result.
     */
    public static Collection<Tuple2> getMeshBoundaries(Collection<Edge> triangles, boolean ordered){
        Map<Edge, Integer> occurrence = new HashMap<Edge, Integer>();
        for(Edge e : triangles){
            if(occurrence.containsKey(e)){
                occurrence.put(e, occurrence.get(e)+1);
            }else{
                occurrence.put(e, 1);
            }
        }
        Set<Edge> joined = new HashSet<Edge>();
        // For each pair, only the first edge visited is marked joined, and its count is added to
        // the other. For example, {A→B:1, B→A:1} becomes B→A:2 with A→B joined. When B→A is
        // visited later, its reverse is already joined, so nothing is added twice.
        for(Edge e : occurrence.keySet()){
            Edge re = e.reverse();
            if(occurrence.containsKey(re) && !joined.contains(re)) {
                joined.add(e);
                occurrence.put(re, occurrence.get(re) + occurrence.get(e));
            }
        }
        System.out.println(occurrence.toString());
        occurrence.keySet().removeAll(joined);
        if(!ordered){
            Set<Tuple2> boundaries = new HashSet<Tuple2>();
            for(Edge e : occurrence.keySet()){
                if(occurrence.get(e) == 1){
                    boundaries.add(e.start);
                    boundaries.add(e.end);
                }
            }
            return boundaries;
        }else{
            List<Edge> orderedList = new ArrayList<Edge>();
            for(Edge e : occurrence.keySet()){
                if(occurrence.get(e) == 1){
                    orderedList.add(e);
                }
            }

            Collection<Tuple2> retnBoundaries = new ArrayList<Tuple2>();
            if(orderedList.size() == 0){
                return retnBoundaries;
            }
            Edge first = orderedList.get(0);
            Edge current = first;
            Tuple2 begin = first.start;
            Tuple2 end = first.end;
            retnBoundaries.add(begin);
            retnBoundaries.add(end);
            orderedList.remove(first);
            int dogCount = 0;
            // Each pass takes a remaining edge touching the current end: as is when its start
            // matches, reversed when its end matches. The walk stops when the chain returns to its
            // first point or no edges remain. For example, edges A-B, B-C, C-D, D-A give A, B, C,
            // D, A.
            while(!begin.equals(end) && orderedList.size()>0){
                for(int i=0; i<orderedList.size(); i++){
                    Edge e = orderedList.get(i);
                    if(e.start.equals(current.end)){
                        current = e;
                        end = e.end;
                        orderedList.remove(e);
                        retnBoundaries.add(end);
                        break;
                    }else if(e.end.equals(current.end)){
                        current = e.reverse();
                        end = current.end;
                        orderedList.remove(e);
                        retnBoundaries.add(end);
                        break;
                    }
                }
                // If no remaining edge touches the current end, the for loop finds nothing and the
                // while condition stays true. This count is then the only exit, after a little
                // over 3000 passes.
                if(dogCount > 3000){
                    System.out.println("watch dog bark!");
                    break;
                }
                dogCount ++;
            }
            // Drops the last point, which on a closed loop repeats the first, so A, B, C, D, A
            // becomes A, B, C, D. The cast holds because retnBoundaries is created as an
            // ArrayList.
            if(retnBoundaries.size()>0){
                ((List<Tuple2>) retnBoundaries).remove(retnBoundaries.size()-1);
            }
            return retnBoundaries;
        }
    }

    /**
     * Returns the angle at b in radians, using the law of cosines. For example, a=(1,0), b=(0,0),
     * c=(0,1) gives ab=bc=1 and ac=√2, so the cosine is 0 and the angle is π/2. If a or c
     * coincides with b, the divisor is zero.
     */
    public static double arcABC(Tuple2 a, Tuple2 b, Tuple2 c){
        double ab = distance(a, b);
        double ac = distance(a, c);
        double bc = distance(b, c);
        double arc = Math.acos((ab*ab + bc*bc - ac*ac)/(2*ab*bc));
        return arc;
    }

    /**
     * Linear interpolation: percentage 0 gives a, 1 gives b and 0.5 the midpoint; values outside
     * 0..1 extrapolate past the ends.
     */
    public static Tuple2 midPoint(Tuple2 a, Tuple2 b, float percentage){
        return new Tuple2(a.x + (b.x-a.x) * percentage,
                a.y + (b.y-a.y) * percentage);
    }

    /**
     * Writes into result and returns it, so callers can reuse one object. Passing a or b as result
     * still works, because each coordinate is read before it is written.
     */
    public static Tuple2 midPoint(Tuple2 a, Tuple2 b, float percentage, Tuple2 result){
        result.x = a.x + (b.x-a.x) * percentage;
        result.y = a.y + (b.y-a.y) * percentage;
        return result;
    }

    /**
     * Averages the points; an empty collection divides by a size of zero.
     */
    public static Tuple2 midPoint(Collection<Tuple2> c){
        Tuple2 midPoint = new Tuple2(0, 0);
        for(Tuple2 v : c){
            midPoint.x += v.x;
            midPoint.y += v.y;
        }
        midPoint.x /= c.size();
        midPoint.y /= c.size();
        return midPoint;
    }

    public static Tuple2 midPoint(Tuple2... c){
        Tuple2 midPoint = new Tuple2(0, 0);
        for(Tuple2 v : c){
            midPoint.x += v.x;
            midPoint.y += v.y;
        }
        midPoint.x /= c.length;
        midPoint.y /= c.length;
        return midPoint;
    }

    public static Tuple3 midPoint3(Collection<Tuple3> c){
        Tuple3 midPoint = new Tuple3(0, 0, 0);
        for(Tuple3 v : c){
            midPoint.x += v.x;
            midPoint.y += v.y;
            midPoint.z += v.z;
        }
        midPoint.x /= c.size();
        midPoint.y /= c.size();
        midPoint.z /= c.size();
        return midPoint;
    }

    /**
     * Angles are in radians, and the vector goes on the right, as in multiply(Tuple3). For
     * example, getCCWRotateZ(π/2) maps (1,0,0) to (0,1,0).
     */
    public static Matrix3 getRotateX(double angle ){
        return new Matrix3(
                1,0,0,
                0,Math.cos(angle),-Math.sin(angle),
                0,Math.sin(angle),Math.cos(angle));
    }
    public static Matrix3 getRotateY(double angle ){
        return new Matrix3(
                Math.cos(angle),0,Math.sin(angle),
                0,1,0,
                -Math.sin(angle),0,Math.cos(angle));
    }

    public static Matrix3 getCCWRotateZ(double angle ){
        return new Matrix3(
                Math.cos(angle),-Math.sin(angle),0,
                Math.sin(angle),Math.cos(angle),0,
                0,0,1);
    }


    /**
     * Solves t = u·a + v·b + w·c with u+v+w = 1 from dot products of b−a, c−a and t−a. For main's
     * t=(0.1,0.1), a=(0,1), b=(0,0), c=(1,0): d00=1, d01=1, d11=2, d20=0.9, d21=1.0 and denom=1,
     * so v=0.8, w=0.1 and u=0.1. Collinear a, b and c make denom zero.
     */
    public static Tuple3 barycentricCoorindates(Tuple2 t, Tuple2 a, Tuple2 b, Tuple2 c){
        Tuple2 v0 = b.clone().minus(a);
        Tuple2 v1 = c.clone().minus(a);
        Tuple2 v2 = t.clone().minus(a);

        float d00 = v0.scalarProduct(v0);
        float d01 = v0.scalarProduct(v1);
        float d11 = v1.scalarProduct(v1);
        float d20 = v2.scalarProduct(v0);
        float d21 = v2.scalarProduct(v1);
        float denom = d00 * d11 - d01 * d01;
        float v = (d11 * d20 - d01 * d21) / denom;
        float w = (d00 * d21 - d01 * d20) / denom;
        float u = 1.0f - v - w;
        return new Tuple3(u, v, w);
    }

    /**
     * Reverses barycentricCoorindates. The weights (0.1, 0.8, 0.1) on a=(0,2), b=(0,0), c=(2,0)
     * give (0.2, 0.2).
     */
    public static Tuple2 barycentric2Point(Tuple3 coord, Tuple2 a, Tuple2 b, Tuple2 c){
        return a.clone().product(coord.x)
                .add(b.clone().product(coord.y))
                .add(c.clone().product(coord.z));
    }

    /**
     * Here u is c's weight and v is b's weight relative to a. The point is accepted when both are
     * non-negative and sum to at most 1, so edges and corners count as inside. For example,
     * (0.5,0.5) gives u=0.5, v=0 and passes, while (0.6,0.6) gives v=−0.2 and fails.
     */
    public static boolean insideTriangle(Tuple2 p, Tuple2 a, Tuple2 b, Tuple2 c){
        Tuple2 v0 = c.clone().minus(a);
        Tuple2 v1 = b.clone().minus(a);
        Tuple2 v2 = p.clone().minus(a);

        float d00 = v0.scalarProduct(v0);
        float d01 = v0.scalarProduct(v1);
        float d02 = v0.scalarProduct(v2);
        float d11 = v1.scalarProduct(v1);
        float d12 = v1.scalarProduct(v2);
        float invDenom = 1.0f/(d00 * d11 - d01 * d01);
        float u = (d11 * d02 - d01 * d12) * invDenom;
        float v = (d00 * d12 - d01 * d02) * invDenom;
        if (u>=0 && v>=0 && (u + v <= 1)){
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
        Tuple2 a = new Tuple2(0,1);
        Tuple2 b = new Tuple2(0,0);
        Tuple2 c = new Tuple2(1,0);
        Tuple2 t = new Tuple2(0.1f,0.1f);

        Tuple3 co = barycentricCoorindates(t, a, b, c);
        System.out.println("coord"+co.toString());
        System.out.println("point" + barycentric2Point(co, a, b, c));
        Tuple2 a1 = new Tuple2(0,2);
        Tuple2 c1 = new Tuple2(2,0);
        System.out.println("point2" + barycentric2Point(co, a1, b, c1));

        System.out.println("in 1:"+ insideTriangle(t, a, b, c));
        Tuple2 p1 = new Tuple2(0,1);
        Tuple2 p2 = new Tuple2(1,0);
        Tuple2 p3 = new Tuple2(0,0);
        Tuple2 p4 = new Tuple2(0.5f,0.5f);
        Tuple2 p5 = new Tuple2(1.1f,0.1f);
        Tuple2 p6 = new Tuple2(0.6f,0.6f);
        System.out.println("in 2:"+ insideTriangle(p1, a, b, c));
        System.out.println("in 3:"+ insideTriangle(p2, a, b, c));
        System.out.println("in 4:"+ insideTriangle(p3, a, b, c));
        System.out.println("in 5:"+ insideTriangle(p4, a, b, c));
        System.out.println("in 6:"+ insideTriangle(p5, a, b, c));
        System.out.println("in 7:"+ insideTriangle(p6, a, b, c));



    }


    /**
     * Uses the separating axis test on two quads, each given as four vertices in order around its
     * outline. Both vertex sets are projected onto each edge's perpendicular, and one axis where
     * the ranges don't overlap proves the quads apart. The result is exact for convex quads, and
     * the normal is left unnormalised because only the order of the projections matters.
     */
    public static boolean isQuadInterect(Tuple2 a1, Tuple2 a2, Tuple2 a3, Tuple2 a4,
                                         Tuple2 b1, Tuple2 b2, Tuple2 b3, Tuple2 b4) {
        List<Tuple2> edgesA = Arrays.asList(new Tuple2[]{a1, a2, a3, a4});
        List<Tuple2> edgesB = Arrays.asList(new Tuple2[]{b1, b2, b3, b4});
        // Loop through both shapes
        for (int shape = 0; shape < 2; shape++) {
            List<Tuple2> shapeEdges = (shape == 0) ? edgesA : edgesB;

            // Loop through the edges of the current shape
            for (int i = 0; i < shapeEdges.size(); i++) {
                int j = (i + 1) % shapeEdges.size();
                Tuple2 edgeStart = shapeEdges.get(i);
                Tuple2 edgeEnd = shapeEdges.get(j);

                // Calculate the normal of the current edge
                Tuple2 normal = new Tuple2(edgeEnd.y - edgeStart.y, edgeStart.x - edgeEnd.x);

                // Initialize minimum and maximum projections
                double minA = Double.POSITIVE_INFINITY;
                double maxA = Double.NEGATIVE_INFINITY;
                double minB = Double.POSITIVE_INFINITY;
                double maxB = Double.NEGATIVE_INFINITY;

                // Project each vertex of the first shape onto the normal
                for (Tuple2 vertex : edgesA) {
                    double projection = normal.x * vertex.x + normal.y * vertex.y;
                    if (projection < minA) {
                        minA = projection;
                    }
                    if (projection > maxA) {
                        maxA = projection;
                    }
                }

                // Project each vertex of the second shape onto the normal
                for (Tuple2 vertex : edgesB) {
                    double projection = normal.x * vertex.x + normal.y * vertex.y;
                    if (projection < minB) {
                        minB = projection;
                    }
                    if (projection > maxB) {
                        maxB = projection;
                    }
                }

                // Check for a gap between the projections of the two shapes
                if (maxA < minB || maxB < minA) {
                    return false;
                }
            }
        }

        // No gap found, so they intersect
        return true;
    }
}
