/*
 * Parses texture coordinates from strings of the form "index:x,y;index:x,y" into a map from index
 * to an (x, y) Tuple2. The first overload divides x by width and y by height to turn pixel
 * positions into 0..1 values; the second keeps the values as written.
 */
package com.velbeno.plugin.magicemoji.filter.morph.util;

import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;

import java.util.HashMap;
import java.util.Map;

public class UVUtil {

    public static Map<Integer, Tuple2> parseTexCoord(String primeVectorData, int width, int height) {
        Map<Integer, Tuple2> map = new HashMap<Integer, Tuple2>();
        String[] keyValues = primeVectorData.split(";");
        for (String keyValue : keyValues) {
            // Skips blank entries, such as the empty piece after a trailing ";".
            if (StringUtil.isBlank(keyValue)) {
                continue;
            }
            String[] kv = keyValue.split(":");
            // A missing ":" or comma makes the array access throw, and a bad number throws
            // NumberFormatException; a repeated index overwrites the earlier pair.
            int k = Integer.parseInt(kv[0]);
            String[] vts = kv[1].split(",");
            // Example: "3:100,50" with width 200 and height 100 gives (0.5, 0.5); a zero width or
            // height gives infinity or NaN rather than an exception.
            float v1 = Float.parseFloat(vts[0]) / width;
            float v2 = Float.parseFloat(vts[1]) / height;
            map.put(k, new Tuple2(v1, v2));
        }
        return map;
    }

    public static Map<Integer, Tuple2> parseTexCoord(String primeVectorData) {
        Map<Integer, Tuple2> map = new HashMap<Integer, Tuple2>();
        String[] keyValues = primeVectorData.split(";");
        for (String keyValue : keyValues) {
            if (StringUtil.isBlank(keyValue)) {
                continue;
            }
            String[] kv = keyValue.split(":");
            int k = Integer.parseInt(kv[0]);
            String[] vts = kv[1].split(",");
            float v1 = Float.parseFloat(vts[0]);
            float v2 = Float.parseFloat(vts[1]);
            map.put(k, new Tuple2(v1, v2));
        }
        return map;
    }

}
