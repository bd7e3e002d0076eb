/*
 * Finds HomeActivity's four bound views inside a given root view and clears them on unbind.
 * Optional lookups leave a field null instead of throwing when the layout lacks that view.
 */
package com.kwai.buff.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseViewPager;
import com.bralalin.main.view.BottomOperateLayout;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    target.mViewPager = Utils.findOptionalViewAsType(source, R.id.home_view_pager, "field 'mViewPager'", BaseViewPager.class);
    target.mMainView = source.findViewById(R.id.home_match_container);
    target.mEnterFaceDetect = source.findViewById(R.id.iv_home_face_detect);
    target.mBottomOperateLayout = Utils.findOptionalViewAsType(source, R.id.home_bottom_operation_layout, "field 'mBottomOperateLayout'", BottomOperateLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mMainView = null;
    target.mEnterFaceDetect = null;
    target.mBottomOperateLayout = null;
  }
}
