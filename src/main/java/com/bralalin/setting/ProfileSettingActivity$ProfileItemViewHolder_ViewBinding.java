/*
 * Binds a ProfileItemViewHolder's header, title and detail fields to views found by id under a
 * row's root view, and clears them on unbind.
 */
package com.bralalin.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseTextView;

public class ProfileSettingActivity$ProfileItemViewHolder_ViewBinding implements Unbinder {
  private ProfileSettingActivity.ProfileItemViewHolder target;

  @UiThread
  public ProfileSettingActivity$ProfileItemViewHolder_ViewBinding(
      ProfileSettingActivity.ProfileItemViewHolder target, View source) {
    this.target = target;

    // mHeaderView is only looked up, not cast, since the holder stores it as a plain View; the
    // other two must be BaseTextView or the lookup fails and names the field.
    target.mHeaderView = Utils.findRequiredView(source, R.id.profile_setting_header, "field 'mHeaderView'");
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.profile_setting_title, "field 'mTitleView'", BaseTextView.class);
    target.mDetailView = Utils.findRequiredViewAsType(source, R.id.profile_setting_detail, "field 'mDetailView'", BaseTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileSettingActivity.ProfileItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields, so a repeat unbind finds it null above and throws
    // IllegalStateException.
    this.target = null;

    target.mHeaderView = null;
    target.mTitleView = null;
    target.mDetailView = null;
  }
}
