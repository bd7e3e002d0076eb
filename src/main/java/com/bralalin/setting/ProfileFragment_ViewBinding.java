/*
 * Binds the fragment's settings list: the constructor looks up profile_setting_list in the root
 * view and stores it in mSettingView, and unbind clears it.
 */
package com.bralalin.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  @UiThread
  public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
    this.target = target;

    target.mSettingView = Utils.findRequiredViewAsType(source, R.id.profile_setting_list, "field 'mSettingView'", BaseRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSettingView = null;
  }
}
