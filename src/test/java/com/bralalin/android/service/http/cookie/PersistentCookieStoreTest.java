/*
 * Checks that PersistentCookieStore writes cookies through to storage, so a second store built on
 * the same Context reads them back with their attributes. It also checks that saving an already
 * expired cookie removes the stored cookie of the same name, and that the removal persists too.
 * Results are compared through names, which sorts "name=value" strings, so the order the store
 * returns them in does not matter.
 */
package com.bralalin.android.service.http.cookie;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    /**
     * Cookies parsed against this URL without a Domain attribute become host-only for
     * api.example.test.
     */
    private final HttpUrl url = HttpUrl.get("http://api.example.test/login");

    @Test
    public void unexpiredCookiesAreKeptAndSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        PersistentCookieStore store = new PersistentCookieStore(context);
        // The expected expiry is taken just before saving; the reload check allows 5 s either way
        // for the time that passes in between.
        long expires = System.currentTimeMillis() + 3600_000;
        store.saveCookie(url, Cookie.parse(url, "uid=42; Max-Age=3600; Path=/; HttpOnly"));
        store.saveCookie(url, Cookie.parse(url, "sid=s1; Path=/"));
        assertEquals("[sid=s1, uid=42]", names(store.getCookies(url)));

        // A new store reads what the old one wrote, with the cookie's attributes.
        PersistentCookieStore reloaded = new PersistentCookieStore(context);
        assertEquals("[sid=s1, uid=42]", names(reloaded.getCookies(url)));
        for (Cookie cookie : reloaded.getCookies(url)) {
            if (cookie.name().equals("uid")) {
                // uid had Max-Age, so it stays persistent after the reload; with no Domain
                // attribute it stays host-only.
                assertTrue(cookie.persistent() && cookie.httpOnly() && cookie.hostOnly());
                assertTrue(Math.abs(cookie.expiresAt() - expires) < 5000);
                assertEquals("api.example.test", cookie.domain());
            } else {
                // sid had neither Max-Age nor Expires, so it comes back as a session cookie.
                assertTrue(!cookie.persistent());
            }
        }
    }

    @Test
    public void anExpiredCookieDeletesTheStoredOne() {
        Context context = RuntimeEnvironment.getApplication();
        PersistentCookieStore store = new PersistentCookieStore(context);
        store.saveCookie(url, Cookie.parse(url, "uid=42; Max-Age=3600"));
        store.saveCookie(url, Cookie.parse(url, "sid=s1"));
        // Max-Age=0 gives an expiry that has already passed; saving it deletes the stored uid
        // instead of adding a cookie.
        store.saveCookie(url, Cookie.parse(url, "uid=; Max-Age=0"));
        assertEquals("[sid=s1]", names(store.getCookies(url)));
        assertEquals("[sid=s1]", names(new PersistentCookieStore(context).getCookies(url)));
        // A different host gets none of the cookies stored for api.example.test.
        assertEquals("[]", names(store.getCookies(HttpUrl.get("http://other.example.test/"))));
    }

    private static String names(List<Cookie> cookies) {
        List<String> list = new ArrayList<>();
        for (Cookie cookie : cookies) {
            list.add(cookie.name() + "=" + cookie.value());
        }
        java.util.Collections.sort(list);
        return list.toString();
    }
}
