package com.kwai.buff;

/**
 * Attribute arrays of the app's rounded frame layouts; the callers read them by index, in the
 * order the attributes are declared in res/values/attrs.xml.
 */
public final class Attrs {

    public static final class Styleable {
        public static final int[] RoundedFrameLayout = R.styleable.RoundedFrameLayout;
        public static final int[] BuffPageTitleFrameLayout = R.styleable.BuffPageTitleFrameLayout;
    }
}
