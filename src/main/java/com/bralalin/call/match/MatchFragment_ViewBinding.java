/*
 * Connects MatchFragment's view fields to the inflated layout: the constructor finds each view by
 * id in source, casts it to the field type and assigns it, and gives the exit button a debouncing
 * click listener that calls onClickExitMatch. unbind reverses this, nulling every field and
 * detaching the listener, and may run only once. Between the two calls every view field is
 * non-null, which the fragment's null checks on mContainerLayout rely on.
 */
package com.bralalin.call.match;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.kwai.buff.R;
import com.kwai.buff.ui.view.KwaiDraweeView;

public class MatchFragment_ViewBinding implements Unbinder {
  private MatchFragment target;

  /**
   * Kept so unbind can remove the click listener from the exit button.
   */
  private View exitView;

  @UiThread
  public MatchFragment_ViewBinding(final MatchFragment target, View source) {
    this.target = target;

    target.mHintMessage = Utils.findRequiredViewAsType(source, R.id.tv_hint_message, "field 'mHintMessage'", TextView.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.iv_match_user_icon, "field 'mAvatar'", KwaiDraweeView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_match_user_name, "field 'mUserName'", TextView.class);
    target.mContainerLayout = Utils.findRequiredViewAsType(source, R.id.rl_match_container, "field 'mContainerLayout'", RelativeLayout.class);
    target.mUserInfo = Utils.findRequiredViewAsType(source, R.id.tv_match_user_info, "field 'mUserInfo'", TextView.class);
    target.mCountDownDelay = Utils.findRequiredViewAsType(source, R.id.la_match_delay_count_down, "field 'mCountDownDelay'", LottieAnimationView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.matching_exit_btn, "field 'mExit' and method 'onClickExitMatch'");
    target.mExit = Utils.castView(view, R.id.matching_exit_btn, "field 'mExit'", ImageView.class);
    exitView = view;
    // DebouncingOnClickListener drops clicks arriving in quick succession, so rapid taps call
    // onClickExitMatch once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickExitMatch();
      }
    });
    target.mRadarScanIv = Utils.findRequiredViewAsType(source, R.id.radar_scan_img, "field 'mRadarScanIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MatchFragment target = this.target;
    // A second unbind throws here instead of touching already-cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHintMessage = null;
    target.mAvatar = null;
    target.mUserName = null;
    target.mContainerLayout = null;
    target.mUserInfo = null;
    target.mCountDownDelay = null;
    target.mExit = null;
    target.mRadarScanIv = null;

    exitView.setOnClickListener(null);
    exitView = null;
  }
}
