/*
 * Integer codes for which beautify path to use, grouped by an @IntDef annotation so lint can flag
 * ints annotated with it that hold any other value.
 */
package com.velbeno.plugin.magicemoji.util;

import android.support.annotation.IntDef;

public class BeautifyStrategy {

    public static final int ARC_SOFT_BEAUTIFY = 0;
    public static final int FACE_CPP_BEAUTIFY = 1;
    public static final int NO_BEAUTIFY = 2;

    @IntDef({
            ARC_SOFT_BEAUTIFY,
            FACE_CPP_BEAUTIFY,
            NO_BEAUTIFY
    })
    public @interface BeautifyStrategyType {
    }
}
