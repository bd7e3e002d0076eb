/*
 * Binds the six views LoginCodeInputFragment declares with @BindView, and clears them again. The
 * constructor looks each id up in the inflated layout, checks its type and stores it in the
 * matching field. unbind reverses this by nulling the same fields, and the fragment's null check
 * on resendText relies on that.
 */
package com.kwai.buff.login.phone;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.kwai.buff.R;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;

public class LoginCodeInputFragment_ViewBinding implements Unbinder {
    private LoginCodeInputFragment target;

    @UiThread
    public LoginCodeInputFragment_ViewBinding(LoginCodeInputFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails at bind time if a view is missing or of another type,
        // rather than leaving a null field.
        target.codeInput = Utils.findRequiredViewAsType(source, R.id.login_code_input, "field 'codeInput'", PinEntryEditText.class);
        target.nextButton = Utils.findRequiredViewAsType(source, R.id.login_code_next, "field 'nextButton'", AlphaAnimatedImageView.class);
        target.preButton = Utils.findRequiredViewAsType(source, R.id.login_code_pre, "field 'preButton'", AlphaAnimatedImageView.class);
        target.phoneText = Utils.findRequiredViewAsType(source, R.id.login_code_phone, "field 'phoneText'", TextView.class);
        target.resendText = Utils.findRequiredViewAsType(source, R.id.login_code_resend, "field 'resendText'", TextView.class);
        target.verifying = Utils.findRequiredViewAsType(source, R.id.login_verifying_code, "field 'verifying'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginCodeInputFragment target = this.target;
        if (target == null) {
            // A second unbind is an error: target is cleared just below, so only the first call
            // succeeds.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.codeInput = null;
        target.nextButton = null;
        target.preButton = null;
        target.phoneText = null;
        target.resendText = null;
        target.verifying = null;
    }
}
