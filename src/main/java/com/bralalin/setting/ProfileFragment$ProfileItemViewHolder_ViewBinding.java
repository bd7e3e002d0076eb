/*
 * Connects the six views of a profile list row (header, title, unread badge, hot marker, arrow and
 * switch) to its holder. The constructor looks each one up by id in the row view, and unbind nulls
 * every field and drops the holder.
 */
package com.bralalin.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseImageView;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.switchbutton.SwitchButton;

public class ProfileFragment$ProfileItemViewHolder_ViewBinding implements Unbinder {
  private ProfileFragment.ProfileItemViewHolder target;

  @UiThread
  public ProfileFragment$ProfileItemViewHolder_ViewBinding(ProfileFragment.ProfileItemViewHolder target,
      View source) {
    this.target = target;

    // Only this lookup is untyped, so mHeaderView is held as a plain View.
    target.mHeaderView = Utils.findRequiredView(source, R.id.profile_setting_header, "field 'mHeaderView'");
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.profile_setting_title, "field 'mTitleView'", BaseTextView.class);
    target.mUnreadView = Utils.findRequiredViewAsType(source, R.id.profile_setting_unread, "field 'mUnreadView'", BaseTextView.class);
    target.mHotView = Utils.findRequiredViewAsType(source, R.id.profile_setting_hot, "field 'mHotView'", BaseImageView.class);
    target.mArrowView = Utils.findRequiredViewAsType(source, R.id.profile_arrow, "field 'mArrowView'", BaseImageView.class);
    // Every lookup is required, so item_profile must define all six ids even though bind hides
    // some of these views.
    target.mSwitchButton = Utils.findRequiredViewAsType(source, R.id.profile_switch_button, "field 'mSwitchButton'", SwitchButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment.ProfileItemViewHolder target = this.target;
    // Unbinding twice throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderView = null;
    target.mTitleView = null;
    target.mUnreadView = null;
    target.mHotView = null;
    target.mArrowView = null;
    target.mSwitchButton = null;
  }
}
