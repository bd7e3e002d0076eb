package com.kwai.chat.components.login;

import android.app.Activity;

/**
 * Base of a third-party login. setListener starts the authorisation; the outcome reaches the
 * listener once, as (token, login type, json) on success. cancel() stops listening, so a late
 * answer reports nothing.
 */
public abstract class LoginBase {

    public interface LoginListener {
        void onCancel();

        void onError(int stringId);

        /**
         * token and type go to the server login in this order (LoginHelper.login).
         */
        void onAuthorized(String token, String type, String json);
    }

    protected final Activity activity;

    private LoginListener listener;

    public LoginBase(Activity activity) {
        this.activity = activity;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
        onPrepare();
        requestAuth();
    }

    public void cancel() {
        cancelAuth();
        onRelease();
        listener = null;
    }

    protected void requestAuth() {
    }

    protected void cancelAuth() {
    }

    protected void onPrepare() {
    }

    protected void onRelease() {
    }

    protected void onLoginSuccess(String token, String type, String json) {
        if (listener != null) {
            listener.onAuthorized(token, type, json);
        }
    }

    protected void onLoginFailed(int stringId) {
        if (listener != null) {
            listener.onError(stringId);
        }
    }

    protected void onLoginCanceled() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
