package com.velbeno.plugin.magicemoji.filter.morph.util;

public class StringUtil {
    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
