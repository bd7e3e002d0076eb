/*
 * Binds CallFragment's views from a root view. The constructor looks up each required view by id,
 * casts it and stores it in the fragment's field, and gives six of them click listeners that call
 * fragment methods. unbind() reverses the binding exactly once: it nulls the fragment's fields,
 * then detaches the listeners through the view references this class keeps. The constructor must
 * run before unbind(), and a second unbind() throws.
 */
package com.bralalin.call.call;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.kwai.buff.R;
import com.bralalin.view.CountDownTimeBorder;

public class CallFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(). Null is the marker that unbind() checks to refuse a
   * second run.
   */
  private CallFragment target;

  /**
   * These six references are kept apart from the fragment's fields, so unbind() can still reach
   * the views to remove their listeners after those fields have been nulled.
   */
  private View viewDownTimerCover;

  private View viewAddTime;

  private View viewAddFriend;

  private View viewChangePeople;

  private View viewReport;

  private View viewEndCall;

  @UiThread
  public CallFragment_ViewBinding(final CallFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is not under source. The description string names the
    // field and click method in that error, so a missing layout id points straight to the binding
    // that needs it.
    view = Utils.findRequiredView(source, R.id.cdtb_call_cover, "field 'mDownTimerCover' and method 'onClickVideoCover'");
    target.mDownTimerCover = Utils.castView(view, R.id.cdtb_call_cover, "field 'mDownTimerCover'", CountDownTimeBorder.class);
    viewDownTimerCover = view;
    // ButterKnife's debouncing listener ignores a click that arrives before the previous one has
    // been re-enabled on the main thread, so a quick double tap runs onClickVideoCover once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVideoCover();
      }
    });
    // findRequiredViewAsType combines lookup and cast. It is used for views without a click
    // handler, so no separate view reference is kept for them.
    target.mCountDownText = Utils.findRequiredViewAsType(source, R.id.countDown_tv, "field 'mCountDownText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_call_add_time, "field 'mAddTime' and method 'onClickAddTime'");
    target.mAddTime = Utils.castView(view, R.id.btn_call_add_time, "field 'mAddTime'", Button.class);
    viewAddTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAddTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_call_add_friend, "field 'mAddFriend' and method 'onClickAddFriend'");
    target.mAddFriend = Utils.castView(view, R.id.btn_call_add_friend, "field 'mAddFriend'", TextView.class);
    viewAddFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAddFriend();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_call_change_people, "field 'mChangePeople' and method 'onClickChangePeople'");
    target.mChangePeople = Utils.castView(view, R.id.btn_call_change_people, "field 'mChangePeople'", TextView.class);
    viewChangePeople = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChangePeople();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_call_report, "field 'mReport' and method 'onClickReport'");
    // Stored as a plain View with no cast, so the report control may be any view type at that id.
    target.mReport = view;
    viewReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickReport();
      }
    });
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_call_user_name, "field 'mUserName'", TextView.class);
    target.mUserAddress = Utils.findRequiredViewAsType(source, R.id.tv_call_user_address, "field 'mUserAddress'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_call_close, "field 'mEndCall' and method 'onClickEndCall'");
    target.mEndCall = Utils.castView(view, R.id.btn_call_close, "field 'mEndCall'", ImageView.class);
    viewEndCall = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEndCall();
      }
    });
    // Also stored uncast, like mReport. Only the Lottie view itself needs its concrete type.
    target.mAddTimeHintMessageRl = Utils.findRequiredView(source, R.id.rl_add_times_hint_message, "field 'mAddTimeHintMessageRl'");
    target.mChatModeLottieView = Utils.findRequiredViewAsType(source, R.id.la_call_chat_mode, "field 'mChatModeLottieView'", LottieAnimationView.class);
    target.mChatModeLottieRl = Utils.findRequiredView(source, R.id.rl_include_chat_mode_container, "field 'mChatModeLottieRl'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CallFragment target = this.target;
    // Reading target into a local and nulling the field first makes unbind() one-shot. A second
    // call fails here rather than touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields lets the bound views be collected even though the fragment
    // object itself may outlive its view hierarchy.
    target.mDownTimerCover = null;
    target.mCountDownText = null;
    target.mAddTime = null;
    target.mAddFriend = null;
    target.mChangePeople = null;
    target.mReport = null;
    target.mUserName = null;
    target.mUserAddress = null;
    target.mEndCall = null;
    target.mAddTimeHintMessageRl = null;
    target.mChatModeLottieView = null;
    target.mChatModeLottieRl = null;

    // The anonymous listeners capture target, so each view must drop its listener. Otherwise the
    // views would still hold the fragment after unbinding.
    viewDownTimerCover.setOnClickListener(null);
    viewDownTimerCover = null;
    viewAddTime.setOnClickListener(null);
    viewAddTime = null;
    viewAddFriend.setOnClickListener(null);
    viewAddFriend = null;
    viewChangePeople.setOnClickListener(null);
    viewChangePeople = null;
    viewReport.setOnClickListener(null);
    viewReport = null;
    viewEndCall.setOnClickListener(null);
    viewEndCall = null;
  }
}
