/*
 * Copies a collection of Integer into a new int array in iteration order.
 */
package com.velbeno.plugin.magicemoji.util;

import android.support.annotation.NonNull;

import java.util.Collection;

public class ArrayUtils {
    @NonNull
    public static int[] toIntArray(@NonNull Collection<Integer> integerCollection) {
        int[] result;
        // A null collection gives an empty array; a null element would throw NullPointerException
        // when unboxed.
        if (integerCollection == null) {
            result = new int[0];
        } else {
            result = new int[integerCollection.size()];
            int cur = 0;
            for (Integer x : integerCollection) {
                result[cur++] = x.intValue();
            }
        }
        return result;
    }
}
