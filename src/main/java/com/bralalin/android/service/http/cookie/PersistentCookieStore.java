/*
 * Keeps OkHttp cookies in an in-memory map keyed by request host, then by a name@domain key, and
 * mirrors them into SharedPreferences so they survive restarts. Each host's pref holds a
 * comma-joined list of that host's cookie keys. Each cookie key's pref holds the cookie serialized
 * through SerializableCookie and hex-encoded. The constructor rebuilds the map from those prefs,
 * saveCookie updates the map and the prefs together, and getCookies reads only the map.
 */
package com.bralalin.android.service.http.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies 持久化策略
 *
 */
public class PersistentCookieStore{

    /**
     * The outer map goes from host to an inner map, which goes from cookie key to cookie. The
     * inner maps are ConcurrentHashMaps because saveCookie writes to them outside its lock.
     */
    private final Map<String, ConcurrentHashMap<String, Cookie>> cookies;
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("Cookies_Prefs", 0);
        cookies = new ConcurrentHashMap<>();

        // 将持久化的cookies缓存到内存中 即map cookies
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Every pref entry is tried as a host list. The cast assumes each value in this prefs
            // file is a string, which matches saveCookie, since it only uses putString.
            if (!TextUtils.isEmpty((String) entry.getValue())) {
                String[] entryArray = TextUtils.split((String) entry.getValue(), ",");  // 将保存的cookie unique key提取出来
                for (String entryValue : entryArray) {
                    // A listed key whose entry is missing or fails to decode is skipped, so one
                    // bad cookie doesn't stop the others from loading.
                    String encodedCookie = prefs.getString(entryValue, null);
                    if (encodedCookie != null) {
                        Cookie decodedCookie = decodeCookie(encodedCookie);
                        if (decodedCookie != null) {
                            if (!cookies.containsKey(entry.getKey())) {
                                cookies.put(entry.getKey(), new ConcurrentHashMap<String, Cookie>());
                            }
                            cookies.get(entry.getKey()).put(entryValue, decodedCookie);
                        }
                    }
                }
            }
        }
    }

    protected String cookieKey(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain();
    }

    public void saveCookie(HttpUrl url, Cookie cookie) {

        final String cookieKey = cookieKey(cookie);

        // 未过期的cookie存入内存Map<HttpUrl.host(), Map<cookie.name() + "@" + cookie.domain(), cookie>>
        // (a session cookie never expires here)
        if (cookie.expiresAt() > System.currentTimeMillis()) {
            // The lock only guards creating a host's inner map, so two threads can't each put a
            // fresh map and lose one another's cookie. The put below runs outside the lock.
            synchronized (cookies) {
                if (!cookies.containsKey(url.host())) {
                    cookies.put(url.host(), new ConcurrentHashMap<String, Cookie>());
                }
            }
            cookies.get(url.host())
                    .put(cookieKey, cookie);
        } else {
            // An expired cookie (the server deleting it) drops the stored one.
            if (cookies.containsKey(url.host())) {      // 存在unique key的话 就删掉
                cookies.get(url.host()).remove(cookieKey);
            }
        }

        // 序列化到Prefs中保存
        if (cookies.get(url.host()) != null) {
            // Reached only when the host already has a map, so an expired cookie for a host never
            // seen before writes nothing.
            SharedPreferences.Editor prefsWriter = prefs.edit();
            // The host list is rebuilt from the map's current keys, so a removed key drops out of
            // it. The cookie's own entry is still written, but with nothing listing it the
            // constructor won't load it.
            prefsWriter.putString(url.host(), TextUtils.join(",", cookies.get(url.host()).keySet()));
            prefsWriter.putString(cookieKey, encodeCookie(new SerializableCookie(cookie)));
            // apply writes asynchronously, but the in-memory map is already updated, so getCookies
            // sees the change at once.
            prefsWriter.apply();
        }
    }

    public List<Cookie> getCookies(HttpUrl url) {
        ArrayList<Cookie> ret = new ArrayList<>();
        if (cookies.containsKey(url.host())) {
            long now = System.currentTimeMillis();
            for (Cookie cookie : cookies.get(url.host()).values()) {
                // Expired cookies can stay in the map and are filtered out here by time. matches
                // checks the cookie's domain, path and secure flag against the URL.
                if (cookie.expiresAt() > now && cookie.matches(url)) {
                    ret.add(cookie);
                }
            }
        }
        return ret;
    }

    protected String encodeCookie(SerializableCookie cookie) {
        if (cookie == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            return null;
        }

        return toHex(os.toByteArray());
    }

    protected Cookie decodeCookie(String cookieString) {
        // Any read or class failure leaves cookie null, which the constructor treats as a skip.
        byte[] bytes = fromHex(cookieString);
        ByteArrayInputStream byteArrayInputStream =
                new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            SerializableCookie serializableCookie = (SerializableCookie) objectInputStream.readObject();
            cookie = serializableCookie.getCookie();
        } catch (IOException | ClassNotFoundException ignored) {
        }
        return cookie;
    }

    protected String toHex(byte[] bytes) {
        final StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking gives a value from 0 to 255. Byte -1 becomes 255 and is written FF. Byte 10
            // stays 10 and is padded to 0A, so every byte takes exactly two characters.
            int v = b & 0xFF;
            if (v < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(v));
        }
        return hex.toString().toUpperCase(Locale.US);    // 字节转16进制再转大写XX -> 0-9A-F
    }

    protected byte[] fromHex(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters rebuilds one byte; for example 0A gives (0 << 4) + 10 = 10.
            // This expects an even-length string, as toHex produces.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)       // 不关心大小写的
                    + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }
}
