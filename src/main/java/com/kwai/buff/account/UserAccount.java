/*
 * Holder for a user id, session token and TLS signature that AccountManager copies to and from
 * preferences. isValid requires a non-empty token and a non-empty user id.
 */
package com.kwai.buff.account;

import android.text.TextUtils;

public class UserAccount {

    protected String userId;
    protected String token;
    protected String tlsSign;


    public boolean isValid() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTlsSign() {
        return tlsSign;
    }

    public void setTlsSign(String tlsSign) {
        this.tlsSign = tlsSign;
    }

    public String getToken() {
        return token;
    }
}
