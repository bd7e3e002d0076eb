/*
 * Connects a profile header row's name text and avatar view to its holder. The constructor looks
 * both up by id in the row view, and unbind clears them and drops the holder.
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

public class ProfileFragment$ProfileHeaderViewHolder_ViewBinding implements Unbinder {
  private ProfileFragment.ProfileHeaderViewHolder target;

  @UiThread
  public ProfileFragment$ProfileHeaderViewHolder_ViewBinding(ProfileFragment.ProfileHeaderViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the row view lacks the id or the view has another type, so
    // the header layout must contain both views with these exact types.
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.profile_setting_name, "field 'mNameView'", BaseTextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.profile_setting_icon, "field 'mIconView'", KwaiDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment.ProfileHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameView = null;
    target.mIconView = null;
  }
}
