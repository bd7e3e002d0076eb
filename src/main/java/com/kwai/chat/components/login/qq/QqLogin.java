package com.kwai.chat.components.login.qq;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.chat.components.login.LoginBase;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ login through the QQ open SDK. The SDK answers through this listener, also for the results
 * the host activity forwards to Tencent.onActivityResultData.
 */
public class QqLogin extends LoginBase implements IUiListener {

    private final Tencent tencent;
    private final String scope;

    public QqLogin(Activity activity, String appId, String scope) {
        super(activity);
        this.scope = scope;
        tencent = Tencent.createInstance(appId, activity.getApplicationContext());
    }

    @Override
    protected void requestAuth() {
        tencent.login(activity, scope, this);
    }

    @Override
    public void onComplete(Object response) {
        // The answer is a JSON object carrying openid and access_token; the access token is what
        // the server login takes.
        String token = null;
        if (response instanceof JSONObject) {
            token = ((JSONObject) response).optString("access_token");
        }
        if (TextUtils.isEmpty(token)) {
            onLoginFailed(-1);
        } else {
            onLoginSuccess(token, "qq", response.toString());
        }
    }

    @Override
    public void onError(UiError error) {
        onLoginFailed(error.errorCode);
    }

    @Override
    public void onCancel() {
        onLoginCanceled();
    }
}
