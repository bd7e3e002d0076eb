/*
 * Stand-in for the Tencent iLive SDK's login manager (com.tencent.ilivesdk.core.ILiveLoginManager),
 * written from the app's calls: a login with a user id and a non-empty signature succeeds, anything
 * else fails; logout forgets the user. Callbacks come on the main thread.
 */
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ilivesdk.ILiveCallBack;

public class ILiveLoginManager {
    private static final ILiveLoginManager INSTANCE = new ILiveLoginManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean login;
    private volatile String myUserId = "";

    public static ILiveLoginManager getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return login;
    }

    public String getMyUserId() {
        return myUserId;
    }

    public void iLiveLogin(final String id, String sig, final ILiveCallBack callBack) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(sig)) {
            mainHandler.post(() -> {
                if (callBack != null) {
                    callBack.onError("ILiveSDK", 1, "no user id or signature");
                }
            });
            return;
        }
        mainHandler.post(() -> {
            myUserId = id;
            login = true;
            if (callBack != null) {
                callBack.onSuccess(null);
            }
        });
    }

    public void iLiveLogout(final ILiveCallBack callBack) {
        mainHandler.post(() -> {
            login = false;
            myUserId = "";
            if (callBack != null) {
                callBack.onSuccess(null);
            }
        });
    }
}
