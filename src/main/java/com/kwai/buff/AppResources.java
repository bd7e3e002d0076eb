package com.kwai.buff;

/**
 * Attribute array of RoundProgressBarTextView; the view reads it by index, in the order the
 * attributes are declared in res/values/attrs.xml.
 */
public final class AppResources {

    public static final class Styleable {
        public static final int[] RoundProgressBarTv = R.styleable.RoundProgressBarTv;
    }
}
