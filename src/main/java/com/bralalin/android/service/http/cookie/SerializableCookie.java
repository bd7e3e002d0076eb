package com.bralalin.android.service.http.cookie;

import okhttp3.Cookie;

public class SerializableCookie {

    private transient final Cookie cookie;
    private transient Cookie decodedCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Returns decodedCookie when set, otherwise the cookie given to the constructor.
     */
    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (decodedCookie != null) {
            bestCookie = decodedCookie;
        }
        return bestCookie;
    }
}
