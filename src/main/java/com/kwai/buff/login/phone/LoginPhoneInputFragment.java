/*
 * First page of the phone login: a numeric field of at most 15 characters, prefilled with the
 * device's own number when that has 11 digits, and a next arrow that lights once the field is not
 * empty. Tapping next shows a spinner and asks BuffApi to send an SMS code, then handles the
 * result on the main thread. On success it posts IntStringPair(1, number), which
 * LoginPhoneActivity turns into a switch to the code page; on failure it shows a toast.
 */
package com.kwai.buff.login.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.kwai.buff.R;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.model.IntStringPair;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.ui.view.AutoFocusEditText;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.device.PhoneNumberUtils;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

import org.greenrobot.eventbus.EventBus;

public class LoginPhoneInputFragment extends BaseFragment implements TextWatcher {
    @BindView(R.id.login_phone_input)
    AutoFocusEditText phoneInput;
    @BindView(R.id.login_phone_next)
    protected AlphaAnimatedImageView nextButton;
    @BindView(R.id.login_sending_code)
    protected ProgressBar sendingView;


    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_phone_input, container, false);
    }

    @Override
    public void initViews() {
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(this);
        // Limit of 15, with no listener.
        phoneInput.limitLength(15, null);
        setNextEnabled(false);
        nextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The arrow stays hidden while the request runs, so it can't be tapped again until
                // the result arrives.
                nextButton.setVisibility(View.GONE);
                sendingView.setVisibility(View.VISIBLE);
                // Captured at tap time, so the number posted on success is the one the code was
                // sent to, even if the field changes meanwhile.
                String phoneNumber = phoneInput.getText().toString().trim();

                BuffApi.requestMobileCode(phoneNumber, new ResultCallback<String>() {
                    @Override
                    public void onResult(ApiResult<String> result) {
                        // The callback may come off the main thread, so the view work is posted to
                        // the main handler.
                        GlobalContext.getMainHandler().post(() -> handleResult(result, phoneNumber));
                    }

                    private void handleResult(ApiResult<String> result, String phoneNumber) {
                        // The views are null once the bindings are cleared, so a late result after
                        // the page is gone does nothing.
                        if (getActivity() != null && !getActivity().isFinishing() && nextButton != null && sendingView != null) {
                            nextButton.setVisibility(View.VISIBLE);
                            sendingView.setVisibility(View.GONE);
                            if (result.isSuccess()) {
                                EventBus.getDefault().post(new IntStringPair(1, phoneNumber));
                            } else {
                                getFragmentActivity().postToast(TextUtils.isEmpty(result.getData()) ? getString(R.string.login_phone_send_sms_failed) : result.getData());
                            }
                        }
                    }
                });
            }
        });

        // Prefill with the device's own number, without the +86 prefix
        String phoneNumber = PhoneNumberUtils.getPhoneNumber(getActivity());
        if (!TextUtils.isEmpty(phoneNumber)) {
            // replace strips every occurrence, not only a leading one; a number that isn't 11
            // digits afterwards isn't prefilled.
            phoneNumber = phoneNumber.trim().replace("+86", "");
            if (phoneNumber.length() == 11) {
                // setText fires afterTextChanged, so a prefilled number lights the arrow at once;
                // the cursor then moves to the end.
                phoneInput.setText(phoneNumber);
                phoneInput.setSelection(phoneNumber.length());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than s; any non-empty text, even one digit, enables next.
        setNextEnabled(!TextUtils.isEmpty(phoneInput.getText()));
    }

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
