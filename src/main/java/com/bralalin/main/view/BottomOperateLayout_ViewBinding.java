/*
 * Butter Knife binding for BottomOperateLayout: the constructor looks up five child views of
 * source by id and stores them in the target's fields, and unbind nulls those fields again. The
 * views must exist in source when it is constructed, and unbind may run only once.
 */
package com.bralalin.main.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;

public class BottomOperateLayout_ViewBinding implements Unbinder {
  private BottomOperateLayout target;

  @UiThread
  public BottomOperateLayout_ViewBinding(BottomOperateLayout target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted text names
    // the field in that error.
    target.mLeftView = Utils.findRequiredViewAsType(source, R.id.magic_img, "field 'mLeftView'", ImageView.class);
    target.mCenterView = Utils.findRequiredViewAsType(source, R.id.makeCall_img, "field 'mCenterView'", ImageView.class);
    target.mRightView = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'mRightView'", ImageView.class);
    target.mRightNewView = Utils.findRequiredViewAsType(source, R.id.profile_unread, "field 'mRightNewView'", TextView.class);
    target.mHintMessage = Utils.findRequiredViewAsType(source, R.id.iv_hint_message, "field 'mHintMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BottomOperateLayout target = this.target;
    // A second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLeftView = null;
    target.mCenterView = null;
    target.mRightView = null;
    target.mRightNewView = null;
    target.mHintMessage = null;
  }
}
