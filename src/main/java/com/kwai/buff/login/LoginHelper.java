/*
 * Runs a two-step login. BuffApi.login trades a third-party access token for an app account and
 * stores the token, user id and profile in AccountManager. A TLS signature is then fetched and
 * used to log into the ILive SDK. Both steps report to one LoginCallback: onError gets a server
 * code or -100, and onSuccess fires once the signature arrives. The loginLiveSdk* methods can also
 * be called on their own to repeat the SDK login. Their result sets AccountManager's enabled flag
 * to true or false.
 */
package com.kwai.buff.login;

import com.kwai.buff.account.AccountManager;
import com.kwai.buff.account.UserAccount;
import com.kwai.buff.api.BuffApi;
import com.kwai.chat.components.tracer.Tracer;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.bralalin.api.ApiResult;
import com.bralalin.api.MainThreadCallback;
import com.bralalin.api.ResultCallback;
import com.bralalin.api.dto.LoginData;
import com.bralalin.api.dto.SignTLSData;

public class LoginHelper {

    /**
     * onError receives the Integer extra of a failed server result, or -100 when nothing more
     * specific is known. onSuccess means the TLS signature was obtained; it does not mean the
     * ILive login finished.
     */
    public interface LoginCallback {
        void onError(int resId);

        void onSuccess();
    }

    /**
     * faceScore and phone go to the server unchanged. loginCallback may be null, and every branch
     * checks it before calling.
     */
    public static void login(String accessToken, String loginType, int faceScore, String phone, LoginCallback loginCallback) {
        Tracer.verbose("loginBuff from=" + loginType);
        BuffApi.login(accessToken, loginType, faceScore, phone, new ResultCallback<LoginData>() {
            @Override
            public void onResult(ApiResult<LoginData> result) {
                if (!result.isSuccess()) {
                    // A failed result with an extra is reported with that extra, which must be an
                    // Integer for the cast to hold. For example, 40005 is the code the selection
                    // fragment treats specially.
                    if (null != result.getExtra()) {
                        Tracer.verbose("login buff fail.result.getExtraData()=" + result.getExtra());
                        if (null != loginCallback) {
                            loginCallback.onError((Integer) result.getExtra());
                        }
                    } else {
                        Tracer.verbose("login buff fail.result.getExtraData() is null");
                        if (null != loginCallback) {
                            loginCallback.onError(-100);
                        }
                    }
                } else if (result.getData() != null) {
                    Tracer.verbose("login buff success");

                    // The account is saved, with at least the token, before the user is checked.
                    // When user is null, AccountManager therefore still holds the new token even
                    // though onError(-100) follows.
                    UserAccount account = new UserAccount();
                    account.setToken(result.getData().p);
                    if (result.getData().user != null) {
                        account.setUserId(result.getData().user.getId());
                    }
                    AccountManager.getInstance().setAccount(account);
                    // The profile is stored even when null.
                    AccountManager.getInstance().setProfile(result.getData().user);
                    if (result.getData().user != null) {
                        // The user id must come from the server's user object because the TLS step
                        // logs the ILive SDK in under that id.
                        loginWithTlsSign(result.getData().user.getId(), loginCallback);
                    } else {
                        Tracer.verbose("login buff success but result.getObject().user is null");
                        if (null != loginCallback) {
                            loginCallback.onError(-100);
                        }

                    }
                } else {
                    Tracer.verbose("login buff success but result.getObject() is null");
                    if (null != loginCallback) {
                        loginCallback.onError(-100);
                    }
                }
            }
        });
    }

    /**
     * Completes the login started by login(). A missing signature, or a failed answer, is reported
     * as onError(-100).
     */
    protected static void loginWithTlsSign(final String userId, final LoginCallback loginCallback) {
        BuffApi.fetchTlsSign(new MainThreadCallback<SignTLSData>() {
            @Override
            protected void deliverResult(ApiResult<SignTLSData> result) {
                // fetchTlsSign counts any parsed answer as success: a refused one carries no data.
                if (!result.isSuccess() || result.getData() == null) {
                    Tracer.verbose("getTLSSign fail");
                    if (null != loginCallback) {
                        loginCallback.onError(-100);
                    }
                } else {
                    // onSuccess runs before the signature is saved and before the ILive login
                    // starts. Code reacting to it cannot rely on getTlsSign() being current or on
                    // the SDK being logged in. An ILive failure never reaches loginCallback; it
                    // only clears the enabled flag.
                    if (null != loginCallback) {
                        loginCallback.onSuccess();
                    }
                    AccountManager.getInstance().setTlsSign(result.getData().sig);
                    LoginHelper.loginLiveSdkWithAccount(userId, result.getData().sig);
                }
            }
        });
    }

    public static void loginLiveSdkDefault(){
        // Same as loginLiveSdkWithCallback with no callback, for callers that only need the
        // enabled flag updated.
        loginLiveSdkWithCallback(null);
    }

    /**
     * Uses the user id and signature already stored in AccountManager, so a successful
     * loginWithTlsSign must have run earlier. When the SDK reports it is already logged in,
     * nothing happens and the callback is never invoked.
     */
    public static void loginLiveSdkWithCallback(final ILiveCallBack callback){
        Tracer.verbose("loginLiveSDK start");
        if(!isLiveSdkLoggedIn()){
            loginLiveSdkWithAccountAndCallback(AccountManager.getInstance().getUserId(), AccountManager.getInstance().getTlsSign(), callback);
        }
    }

    public static boolean isLiveSdkLoggedIn(){
        return ILiveLoginManager.getInstance().isLogin();
    }

    public static void loginLiveSdkWithAccount(final String userId, final String userSig){
        loginLiveSdkWithAccountAndCallback(userId, userSig, null);
    }

    /**
     * Logs into the ILive SDK. The enabled flag in AccountManager always mirrors the latest
     * outcome: true on success, false on error. The optional callback is then passed the SDK's own
     * arguments.
     */
    public static void loginLiveSdkWithAccountAndCallback(final String userId, final String userSig, final ILiveCallBack callback){
        ILiveLoginManager.getInstance().iLiveLogin(userId, userSig, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Tracer.verbose("loginLiveSDK success");
                AccountManager.getInstance().setEnabled(true);
                if(callback != null){
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Tracer.verbose("loginLiveSDK error "+module+"|"+errCode + "|"+errMsg);
                AccountManager.getInstance().setEnabled(false);
                if(callback != null){
                    callback.onError(module,errCode,errMsg);
                }
            }
        });
    }
}
