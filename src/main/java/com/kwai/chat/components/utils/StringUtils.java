/*
 * Null-safe and joining string helpers built on the platform TextUtils.
 */
package com.kwai.chat.components.utils;

import android.text.TextUtils;

import java.util.Collection;

/**
 * 字符串工具
 */
public class StringUtils {

    public static String join(Collection<String> parts, String separator) {
        // Each element goes in via toString; an empty collection yields "".
        return TextUtils.join(separator, parts);
    }

    public static String safeString(String str) {
        return str == null ? "" : str;
    }
}
