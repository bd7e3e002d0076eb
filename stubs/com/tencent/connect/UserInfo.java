/*
 * Stand-in for the QQ open SDK's user info request (com.tencent.connect.UserInfo): with no QQ
 * service here, the request calls the listener's onError on the main thread ("not logged in" when
 * the token holds no access token).
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String message = TextUtils.isEmpty(token.getAccessToken())
                ? "not logged in" : "QQ user info is not available";
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError(-1, message)));
    }
}
