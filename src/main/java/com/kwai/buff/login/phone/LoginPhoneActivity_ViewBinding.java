/*
 * Binds loginPager for LoginPhoneActivity and fails if the layout has no view of that type with
 * that id; unbind nulls the field again and throws if called a second time.
 */
package com.kwai.buff.login.phone;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseViewPager;

public class LoginPhoneActivity_ViewBinding implements Unbinder {
    private LoginPhoneActivity target;

    @UiThread
    public LoginPhoneActivity_ViewBinding(LoginPhoneActivity target, View source) {
        this.target = target;

        target.loginPager = Utils.findRequiredViewAsType(source, R.id.login_view_pager, "field 'loginPager'", BaseViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginPhoneActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the field, so the next unbind call hits the check above.
        this.target = null;

        target.loginPager = null;
    }
}
