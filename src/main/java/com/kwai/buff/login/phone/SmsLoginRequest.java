/*
 * Turns LoginBase into an SMS-code login: sendCode passes the code, the "sms" type, the face score
 * given at construction and the phone number to LoginHelper.login, and the prepare and release
 * hooks do nothing.
 */
package com.kwai.buff.login.phone;

import android.app.Activity;

import com.kwai.buff.login.LoginHelper;
import com.kwai.chat.components.login.LoginBase;

public class SmsLoginRequest extends LoginBase {
    private int faceScore;

    public SmsLoginRequest(Activity activity, int faceScore) {
        super(activity);
        this.faceScore = faceScore;
    }

    @Override
    protected void onPrepare() {
    }

    @Override
    protected void onRelease() {
    }

    public void sendCode(String code, String phoneNumber, LoginHelper.LoginCallback callback) {
        LoginHelper.login(code, "sms", faceScore, phoneNumber, callback);
    }
}
