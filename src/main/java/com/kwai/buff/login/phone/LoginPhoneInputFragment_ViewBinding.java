/*
 * Binds the phone page's three views from the inflated layout into LoginPhoneInputFragment's
 * fields and clears them on unbind. Each lookup checks both the id and the view type, so a layout
 * change that drops or retypes one of these views fails at bind time.
 */
package com.kwai.buff.login.phone;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.buff.ui.view.AutoFocusEditText;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;

public class LoginPhoneInputFragment_ViewBinding implements Unbinder {
    private LoginPhoneInputFragment target;

    @UiThread
    public LoginPhoneInputFragment_ViewBinding(LoginPhoneInputFragment target, View source) {
        this.target = target;

        target.phoneInput = Utils.findRequiredViewAsType(source, R.id.login_phone_input, "field 'phoneInput'", AutoFocusEditText.class);
        target.nextButton = Utils.findRequiredViewAsType(source, R.id.login_phone_next, "field 'nextButton'", AlphaAnimatedImageView.class);
        target.sendingView = Utils.findRequiredViewAsType(source, R.id.login_sending_code, "field 'sendingView'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copying target to a local and nulling the field first makes unbind one-shot; a repeat
        // call throws.
        LoginPhoneInputFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.phoneInput = null;
        target.nextButton = null;
        target.sendingView = null;
    }
}
