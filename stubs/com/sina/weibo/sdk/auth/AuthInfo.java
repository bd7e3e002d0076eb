/*
 * Stand-in for the Weibo SDK 4.x app identity (com.sina.weibo.sdk.auth.AuthInfo): app key, redirect
 * URL and scopes, which the stand-in does not use.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
