/*
 * Stand-in for the Weibo SDK 4.x entry (com.sina.weibo.sdk.WbSdk): the install is accepted; the
 * stand-in share needs no app key.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    public static void install(Context context, AuthInfo info) {
    }
}
