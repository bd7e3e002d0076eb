/*
 * Re-exports the keyboard dimension ids and the RippleTextView and SpinKitView styleable ids from
 * the app's generated R class, so code in this package reads them through one holder.
 */
package com.kwai.chat.components.commonview;

import com.kwai.buff.R;

/**
 * 管理本module下 R 文件相关内容，最终的 R.java
 */
public final class ResourceIds {
    public static final class Dimen {
        public static final int keyboard_default_height = R.dimen.keyboard_default_height;
        public static final int keyboard_min_height = R.dimen.keyboard_min_height;
    }

    public static final class Styleable {
        // styleable
        public static final int RippleTextView_pressedBackgroudColor =  R.styleable.RippleTextView_pressedBackgroudColor;
        public static final int RippleTextView_rippleColor = R.styleable.RippleTextView_rippleColor;
        public static final int SpinKitView_spinKitColor = R.styleable.SpinKitView_spinKitColor;

        /**
         * The int[] arrays are the attribute sets passed when reading styled attributes; the int
         * indices above pick entries out of that result.
         */
        public static final int[] RippleTextView = R.styleable.RippleTextView;
        public static final int[] SpinKitView = R.styleable.SpinKitView;
    }
}
