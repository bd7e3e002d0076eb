/*
 * ButterKnife binding for TitleBarStyleA: the constructor finds the three required views in the
 * source view and assigns them to the target's fields, and unbind clears those fields.
 */
package com.kwai.buff.ui.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.commonview.textview.AlphaAnimatedTextView;

public class TitleBarStyleA_ViewBinding implements Unbinder {
  private TitleBarStyleA target;

  @UiThread
  public TitleBarStyleA_ViewBinding(TitleBarStyleA target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if its id is absent or the view has a
    // different type.
    target.leftImageView = Utils.findRequiredViewAsType(source, R.id.left_iv_btn, "field 'leftImageView'", AlphaAnimatedImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", BaseTextView.class);
    target.rightTextView = Utils.findRequiredViewAsType(source, R.id.right_tv_btn, "field 'rightTextView'", AlphaAnimatedTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TitleBarStyleA target = this.target;
    // A second unbind throws, because the first one nulls the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.leftImageView = null;
    target.titleView = null;
    target.rightTextView = null;
  }
}
