/*
 * Connects LoginTypeSelectFragment to its layout. The constructor finds each required view in
 * source, casts three of them into the fragment's TextView fields and gives all four a debouncing
 * click listener that calls the matching fragment method. The binding keeps its own reference to
 * each clicked view, so unbind() can detach the listeners after clearing the fragment's fields.
 * unbind() may run only once; a second call throws.
 */
package com.kwai.buff.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kwai.buff.R;

public class LoginTypeSelectFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(). Its null value is what marks the bindings as already cleared.
   */
  private LoginTypeSelectFragment target;

  private View viewLoginWeChatBtn;

  private View viewLoginQQBtn;

  private View viewLoginPhoneBtn;

  private View viewUserAgreement;

  @UiThread
  public LoginTypeSelectFragment_ViewBinding(final LoginTypeSelectFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source. The description string names the
    // field and method for that error message.
    view = Utils.findRequiredView(source, R.id.login_we_chat_btn, "field 'mLoginWeChatBtn' and method 'onClickLoginWeChatBtn'");
    target.mLoginWeChatBtn = Utils.castView(view, R.id.login_we_chat_btn, "field 'mLoginWeChatBtn'", TextView.class);
    viewLoginWeChatBtn = view;
    // The debouncing listener drops rapid repeat clicks, so one tap cannot start two logins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLoginWeChatBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_qq_btn, "field 'mLoginQQBtn' and method 'onClickLoginQQBtn'");
    target.mLoginQQBtn = Utils.castView(view, R.id.login_qq_btn, "field 'mLoginQQBtn'", TextView.class);
    viewLoginQQBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLoginQQBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_phone_btn, "field 'mLoginPhoneBtn' and method 'onClickLoginPhoneBtn'");
    target.mLoginPhoneBtn = Utils.castView(view, R.id.login_phone_btn, "field 'mLoginPhoneBtn'", TextView.class);
    viewLoginPhoneBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLoginPhoneBtn();
      }
    });
    // The agreement link has no field in the fragment; it is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.user_agreement, "method 'onClickAgreement'");
    viewUserAgreement = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAgreement();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginTypeSelectFragment target = this.target;
    // Guards against a second unbind(), which would otherwise hit the null view references below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginWeChatBtn = null;
    target.mLoginQQBtn = null;
    target.mLoginPhoneBtn = null;

    // The listeners are removed through the references kept here, because the fragment's fields
    // were already nulled above and the agreement view never had one.
    viewLoginWeChatBtn.setOnClickListener(null);
    viewLoginWeChatBtn = null;
    viewLoginQQBtn.setOnClickListener(null);
    viewLoginQQBtn = null;
    viewLoginPhoneBtn.setOnClickListener(null);
    viewLoginPhoneBtn = null;
    viewUserAgreement.setOnClickListener(null);
    viewUserAgreement = null;
  }
}
