/*
 * Second page of the phone login: it shows which number the code went to, runs a resend countdown,
 * enables the next arrow once at least four characters are entered, and submits the code with the
 * face score as an SMS login. LoginPhoneActivity calls onCodeSent after a code is sent; that
 * stores phoneNumber for both submit and resend and starts the countdown. The countdown ticks on a
 * Timer thread, and every UI change, the loading spinner included, is posted to the main handler.
 * On success it opens the home or profile-completion screen and finishes the activity.
 */
package com.kwai.buff.login.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.event.FinishFaceGradeEvent;
import com.kwai.buff.login.LoginHelper;
import com.kwai.buff.main.HomeActivity;
import com.kwai.buff.model.LoginFinishEvent;
import com.kwai.buff.model.IntStringPair;
import com.kwai.buff.profile.ProfileCompleteActivity;
import com.kwai.buff.storage.StoragePaths;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.context.GlobalContext;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.api.dto.FaceScoreData;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class LoginCodeInputFragment extends BaseFragment implements TextWatcher {
    @BindView(R.id.login_code_input)
    protected PinEntryEditText codeInput;
    @BindView(R.id.login_code_next)
    protected AlphaAnimatedImageView nextButton;
    @BindView(R.id.login_code_pre)
    protected AlphaAnimatedImageView preButton;
    @BindView(R.id.login_code_phone)
    protected TextView phoneText;
    @BindView(R.id.login_code_resend)
    protected TextView resendText;
    @BindView(R.id.login_verifying_code)
    protected ProgressBar verifying;

    /**
     * Set only by onCodeSent; both the submit and the resend requests read it.
     */
    private String phoneNumber;
    /**
     * Wall-clock start of the current countdown, read from the Timer thread on each tick.
     */
    private long startTime;
    /**
     * Non-null only while a countdown runs; stopCountdown cancels and clears it.
     */
    private Timer countdownTimer;

    /**
     * Null when the no-arg constructor is used; the submit then sends a face score of 0.
     */
    private FaceScoreData faceScoreData;

    public LoginCodeInputFragment() {
    }

    public LoginCodeInputFragment(FaceScoreData faceScoreData) {
        this.faceScoreData = faceScoreData;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_code_input, container, false);
    }

    @Override
    public void initViews() {
        // The fragment is its own TextWatcher, so onTextChanged re-evaluates the next arrow on
        // every edit.
        codeInput.addTextChangedListener(this);
        // Starts disabled because an empty code is below the four-character threshold.
        setNextEnabled(false);
        nextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Swaps the arrow for the spinner until the login callback reports back; both
                // onError and onSuccess post setLoading(false).
                setLoading(true);
                new SmsLoginRequest(getActivity(), faceScoreData != null ? faceScoreData.faceScore : 0)
                        .sendCode(codeInput.getText().toString().trim(), phoneNumber, new LoginHelper.LoginCallback() {
                            @Override
                            public void onError(int code) {
                                // The callback can arrive after the user has left, so a finishing
                                // or detached activity gets no toast or navigation.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    setLoading(false);
                                    // 40003: the entered verification code was rejected
                                    if (code == 40003) {
                                        getFragmentActivity().postToast(getString(R.string.login_fail_code_error));
                                    } else {
                                        getFragmentActivity().postToast(getString(R.string.login_fail));
                                    }
                                }
                            }

                            @Override
                            public void onSuccess() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    setLoading(false);
                                    // Profile state picks the destination: a complete profile goes
                                    // home and tells the face grade flow to finish; an incomplete
                                    // one opens profile completion with the face data and the
                                    // temporary avatar path.
                                    if (AccountManager.getInstance().isProfileComplete()) {
                                        HomeActivity.start(getFragmentActivity());
                                        EventBus.getDefault().post(new FinishFaceGradeEvent());
                                    } else {
                                        ProfileCompleteActivity.start(getFragmentActivity(), faceScoreData, StoragePaths.TEMP_AVATAR_PATH);
                                    }
                                    // Closes the login type page that is still open under this one.
                                    EventBus.getDefault().post(new LoginFinishEvent());
                                    getFragmentActivity().finish();
                                }
                            }
                        });
            }
        });
        preButton.setOnClickListener(this::goBack);
        resendText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clears any spinner before resending, so the next arrow is visible again.
                setLoading(false);
                BuffApi.requestMobileCode(phoneNumber, new ResultCallback<String>() {
                    @Override
                    public void onResult(ApiResult<String> result) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (result.isSuccess()) {
                                // A successful resend restarts the countdown from 60, so the first
                                // tick disables the resend text again.
                                startCountdown();
                            } else {
                                // Shows the server's message when it has one, otherwise the
                                // generic send-failure string.
                                getFragmentActivity().postToast(TextUtils.isEmpty(result.getData()) ? getString(R.string.login_phone_send_sms_failed) : result.getData());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The back arrow's handler stops the countdown so it doesn't keep ticking while the phone page
     * shows. LoginPhoneActivity.onEvent handles the code-2 event by moving the pager to page 0.
     */
    private void goBack(View v) {
        setLoading(false);
        stopCountdown();
        EventBus.getDefault().post(new IntStringPair(2, null));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Timer so no more ticks are posted once the fragment is destroyed.
        stopCountdown();
    }

    public void onCodeSent(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        phoneText.setText(String.format(getResources().getString(R.string.login_code_sended_to), phoneNumber));
        startCountdown();
    }

    // Ticks every second, counting down 60 seconds until a resend is allowed
    private void startCountdown() {
        // Cancels any running timer first, so a resend or a repeated onCodeSent never leaves two
        // timers ticking.
        stopCountdown();
        startTime = System.currentTimeMillis();
        // A daemon Timer, so its thread doesn't keep the process alive.
        countdownTimer = new Timer(true);
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Integer division floors the elapsed seconds: after 2,500 ms this gives 60 - 2 =
                // 58, and the first tick, at delay 0, gives 60.
                long countdown = 60 - (System.currentTimeMillis() - startTime) / 1000;
                // Runs on the Timer thread, so the UI update is handed to the main handler.
                postCountdown(countdown);
            }
        }, 0, 1000);
    }

    /**
     * Nulling the field makes a second call a no-op. This is reached from goBack, onDestroy,
     * startCountdown and the final countdown tick.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void postCountdown(long countdown) {
        GlobalContext.getMainHandler().post(() -> updateResendText(countdown));
    }

    private void updateResendText(long countdown) {
        // resendText is null once the bindings are cleared, so a tick queued after that is
        // dropped.
        if (resendText != null) {
            // The check is on the computed value, so the first tick at or past 60 seconds (0, or
            // below if ticks were delayed) stops the timer and re-enables resending.
            if (countdown <= 0) {
                stopCountdown();
                resendText.setEnabled(true);
                resendText.setText(getResources().getString(R.string.login_code_resend));
                resendText.setTextColor(getResources().getColor(R.color.color2));
            } else {
                resendText.setEnabled(false);
                // Disabled while counting, showing the remaining seconds, for example 58.
                resendText.setText(String.format(getResources().getString(R.string.login_code_resend_time), countdown));
                resendText.setTextColor(getResources().getColor(R.color.color4));
            }
        }
    }

    private void setLoading(boolean loading) {
        // Posted so that callers on a network or Timer thread can toggle the spinner.
        GlobalContext.getMainHandler().post(() -> updateLoadingState(loading));
    }

    final void updateLoadingState(boolean loading) {
        if (loading) {
            nextButton.setVisibility(View.GONE);
            verifying.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            verifying.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Four or more characters enable the arrow: with 3 digits it stays grey, and the 4th
        // lights it.
        setNextEnabled(s.length() >= 4);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The enabled flag and the arrow image change together, so the look matches whether clicks are
     * accepted.
     */
    private void setNextEnabled(boolean enable) {
        if (enable) {
            nextButton.setEnabled(true);
            nextButton.setImageResource(R.drawable.login_arrow_next_light);
        } else {
            nextButton.setEnabled(false);
            nextButton.setImageResource(R.drawable.login_arrow_next_grey);
        }
    }
}
