/*
 * Lets the user pick WeChat, QQ or phone login. A third-party button creates a LoginBase kept in
 * loginCall and wired to loginListener. On authorization, the token and face score go to
 * LoginHelper.login, whose outcome arrives in loginCallback. Every outcome cancels loginCall and
 * hides the loading dialog. Success opens the home or profile-completion screen and finishes the
 * host activity. The phone button hands off to LoginPhoneActivity. Tapping the blank root, or a
 * back press routed through isEnabled(), finishes the host activity. The host forwards activity
 * results here for the QQ flow.
 */
package com.kwai.buff.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.event.FinishFaceGradeEvent;
import com.kwai.buff.login.phone.LoginPhoneActivity;
import com.kwai.buff.main.HomeActivity;
import com.kwai.buff.profile.ProfileCompleteActivity;
import com.kwai.buff.storage.StoragePaths;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.webview.BuffWebViewActivity;
import com.kwai.chat.components.login.LoginBase;
import com.kwai.chat.components.login.qq.QqLogin;
import com.kwai.chat.components.login.wechat.WxLogin;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.tencent.tauth.Tencent;
import com.bralalin.android.widget.ToastUtil;
import com.bralalin.api.dto.FaceScoreData;

import org.greenrobot.eventbus.EventBus;

public class LoginTypeSelectFragment extends BaseFragment {

    @BindView(R.id.login_we_chat_btn)
    protected TextView mLoginWeChatBtn;
    @BindView(R.id.login_qq_btn)
    protected TextView mLoginQQBtn;
    @BindView(R.id.login_phone_btn)
    protected TextView mLoginPhoneBtn;
    private LoginBase loginCall;

    /**
     * Receives LoginHelper's result. Both branches assume loginCall is non-null, which holds
     * because only a third-party flow started through setCropResult leads here.
     */
    private LoginHelper.LoginCallback loginCallback = new LoginHelper.LoginCallback() {
        @Override
        public void onError(int errorCode) {
            if(errorCode == 40005){ // 等级过低，无法登录
                // The toast is posted through the button view's message queue rather than shown
                // directly.
                mLoginPhoneBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortToast(R.string.low_grade_login_fail);
                    }
                });
                loginCall.cancel();
                getFragmentActivity().hideLoading();
                // Called only for its side effect of finishing the host activity, which closes the
                // login page after the low-grade toast. The returned value is ignored.
                isEnabled();
                return ;
            }
            loginCall.cancel();
            getFragmentActivity().hideLoading();
            getFragmentActivity().postToast(getString(R.string.login_fail));
        }

        @Override
        public void onSuccess() {
            loginCall.cancel();
            getFragmentActivity().hideLoading();
            // With a complete profile, the user goes straight to the home screen. Otherwise
            // ProfileCompleteActivity opens with the face score and the temporary avatar path.
            if (AccountManager.getInstance().isProfileComplete()) {
                HomeActivity.start(getFragmentActivity());
                // The face-grade page under the login page is done as well.
                EventBus.getDefault().post(new FinishFaceGradeEvent());
            } else {
                ProfileCompleteActivity.start(getFragmentActivity(), faceScoreData, StoragePaths.TEMP_AVATAR_PATH);
            }

            // Runs on both branches, so the login screen never stays behind the next page.
            getFragmentActivity().finish();
        }
    };

    /**
     * Set by LoginActivity before the fragment is added. It is read both when a third-party login
     * is authorized and when the phone flow starts.
     */
    private FaceScoreData faceScoreData;

    /**
     * Receives the third-party SDK's outcome. Cancel and error end the attempt, while
     * authorization continues into the server login.
     */
    private LoginBase.LoginListener loginListener = new LoginBase.LoginListener() {
        @Override
        public void onCancel() {
            // Only this path checks loginCall for null. onError dereferences it directly.
            if (loginCall != null)
                loginCall.cancel();
            getFragmentActivity().hideLoading();
        }

        @Override
        public void onError(int stringId) {
            loginCall.cancel();
            getFragmentActivity().hideLoading();
            getFragmentActivity().postToast(getString(R.string.login_fail));
        }

        @Override
        public void onAuthorized(String accessToken, String loginType, String json) {
            // phone is null because this is a WeChat or QQ login. faceScoreData must already be
            // set, or reading faceScore throws.
            LoginHelper.login(accessToken, loginType, faceScoreData.faceScore, null, loginCallback);
        }
    };

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_type_select, container, false);
    }

    @Override
    public void initViews() {
        // The WeChat button's enabled state, icon, background and text colour are chosen once
        // here, from whether the WeChat app is installed. The QQ button gets no such check and is
        // tested only when clicked.
        if (PreferenceUtils.isAppInstalled("com.tencent.mm", getFragmentActivity())) {
            mLoginWeChatBtn.setEnabled(true);
            mLoginWeChatBtn.setBackgroundResource(R.drawable.login_wechat_btn_bg);
            mLoginWeChatBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_icon_wechat, 0, 0, 0);
            mLoginWeChatBtn.setTextColor(getFragmentActivity().getResources().getColor(R.color.white));
        } else {
            mLoginWeChatBtn.setEnabled(false);
            mLoginWeChatBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_icon_wechat_disable, 0, 0, 0);
            mLoginWeChatBtn.setBackgroundResource(R.drawable.login_wechat_disable_btn_bg);
            mLoginWeChatBtn.setTextColor(getFragmentActivity().getResources().getColor(R.color.white_20_transparent));

        }
        // 点击空白处关闭登录页
        rootView.setOnClickListener(view -> onRootClick(view));
    }

    /**
     * Clicking the blank area closes the login page through isEnabled(), which finishes the host
     * activity.
     */
    private void onRootClick(View view) {
        isEnabled();
    }

    @OnClick(R.id.login_we_chat_btn)
    protected void onClickLoginWeChatBtn() {
        StatisticsAgent.onEvent("USER_LOGIN_WECHAT");
        StatisticsAgent.onEvent("user_login");
        // The install check is repeated at click time because the button state was fixed only once
        // in initViews.
        if (PreferenceUtils.isAppInstalled("com.tencent.mm", getFragmentActivity())) {
            WxLogin login = new WxLogin(getFragmentActivity(), "YOUR_WECHAT_APP_ID");
            setCropResult(login);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    @OnClick(R.id.login_qq_btn)
    protected void onClickLoginQQBtn() {
        StatisticsAgent.onEvent("USER_LOGIN_QQ");
        StatisticsAgent.onEvent("user_login");
        if (PreferenceUtils.isAppInstalled("com.tencent.mobileqq", getFragmentActivity())) {
            // The third argument is the permission scope requested from QQ. The QqLogin kept in
            // loginCall is also the listener that onActivityResult forwards to.
            QqLogin login = new QqLogin(getFragmentActivity(), "YOUR_QQ_APP_ID","get_user_info");
            setCropResult(login);
        } else {
            getFragmentActivity().postToast(getString(R.string.no_app));
        }
    }

    @OnClick(R.id.login_phone_btn)
    protected void onClickLoginPhoneBtn() {
        StatisticsAgent.onEvent("USER_LOGIN_PHONE");
        StatisticsAgent.onEvent("user_login");
        LoginPhoneActivity.start(getFragmentActivity(),faceScoreData);
    }

    @OnClick(R.id.user_agreement)
    protected void onClickAgreement() {
        BuffWebViewActivity.start(getFragmentActivity(),getString(R.string.profile_setting_protocol),
                "https://api.app.example/v1/agreement");
    }

    /**
     * Serves as the Toggleable hook that LoginActivity checks on back press. The fragment finishes
     * the host activity itself and returns true, so the caller takes no further action.
     */
    @Override
    public boolean isEnabled() {
        getFragmentActivity().finish();
        return true;
    }

    /**
     * Shows the loading dialog and cancels any earlier attempt before replacing it, so only one
     * LoginBase holds loginListener. Later callbacks cancel whatever is stored here.
     */
    private void setCropResult(LoginBase login) {
        getFragmentActivity().showLoading(getString(R.string.logining), false);
        if (loginCall != null)
            loginCall.cancel();
        loginCall = login;
        loginCall.setListener(loginListener);
    }

    public void setFaceScoreData(FaceScoreData faceScoreData) {
        this.faceScoreData = faceScoreData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the QQ flow needs activity results; the listener must be the current QqLogin.
        if(loginCall instanceof QqLogin){
            Tencent.onActivityResultData(requestCode, resultCode, data, (QqLogin) loginCall);
        }
    }
}
