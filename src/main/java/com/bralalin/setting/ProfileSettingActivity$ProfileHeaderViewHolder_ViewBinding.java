/*
 * Binds a ProfileHeaderViewHolder's title and icon fields to views found by id under a given root
 * view, and clears them again on unbind.
 */
package com.bralalin.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.commonview.baseview.BaseTextView;

public class ProfileSettingActivity$ProfileHeaderViewHolder_ViewBinding implements Unbinder {
  private ProfileSettingActivity.ProfileHeaderViewHolder target;

  @UiThread
  public ProfileSettingActivity$ProfileHeaderViewHolder_ViewBinding(
      ProfileSettingActivity.ProfileHeaderViewHolder target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is missing under source or the view is not of the
    // requested class, and the quoted field name goes into that error.
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.profile_setting_title, "field 'mTitleView'", BaseTextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.profile_setting_icon, "field 'mIconView'", KwaiDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileSettingActivity.ProfileHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a second unbind hit the check above and throw,
    // instead of nulling again.
    this.target = null;

    target.mTitleView = null;
    target.mIconView = null;
  }
}
