/*
 * Thin helpers over fastjson: parse returns null instead of throwing on null or malformed text,
 * and create yields an empty array or object. The put methods write only into a JSONObject and
 * silently ignore arrays, other values, a null target or a null key.
 */
package com.bralalin.android.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class JsonUtil {

  private static final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();

  public static Object parse(String json) {
    if (json != null) {
      try {
        return JSON.parse(json);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public static Object create(boolean isArray) {
    return isArray ? new JSONArray() : new JSONObject();
  }

  public static void putLong(Object json, String key, long value) {
    if (json == null || key == null) {
      return;
    }
    if (json instanceof JSONObject) {
      ((JSONObject) json).put(key, value);
    }
  }

  public static void putValue(Object json, String key, Object value) {
    if (json == null || key == null) {
      return;
    }
    if (json instanceof JSONObject) {
      // A null value removes the key rather than storing null, so later lookups see it as absent.
      if (value == null) {
        ((JSONObject) json).remove(key);
      } else {
        ((JSONObject) json).put(key, value);
      }
    }
  }
}
