/*
 * Drives the match screen: startMatch shows the radar scan, arms a 30-second timeout, logs into
 * the live SDK, then asks for a location. An enabled BoolHolder bus event starts a repeating timer
 * whose every tick sends MatchApi.findMatch, and each reply reaches onMatchResult, which leads to
 * onMatched (posting a MatchedEvent) or onMatchFailed (showing a dialog). The small helper classes
 * in this package each forward one callback to a fragment method. Each path that abandons the
 * search (failure, timeout, exit click, login or location error) hides the views, stops the timers
 * and posts FlagTriple(true, true, true).
 */
package com.bralalin.call.match;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.model.BoolHolder;
import com.kwai.buff.model.FlagTriple;
import com.kwai.buff.location.LocationProvider;
import com.kwai.buff.login.LoginHelper;
import com.kwai.buff.main.HomeActivity;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.components.display.DisplayUtils;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.stats.StatsAgent;
import com.tencent.ilivesdk.ILiveCallBack;
import com.bralalin.android.timer.RepeatingTimer;
import com.bralalin.android.widget.ToastUtil;
import com.bralalin.api.ApiResult;
import com.bralalin.api.MatchApi;
import com.bralalin.api.dto.MatchData;
import com.bralalin.call.event.MatchedEvent;
import com.bralalin.call.pojo.ChatInfo;
import com.bralalin.call.pojo.UserInfo;
import com.bralalin.prefs.PreferenceFlags;
import com.bralalin.utils.AvatarLoader;
import com.bralalin.view.cropimage.ConfirmDialog.ConfirmDialogBuilder;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * View fields are filled by MatchFragment_ViewBinding and set to null by its unbind, which is why
 * many methods test mContainerLayout for null before touching views.
 */
public class MatchFragment extends BaseFragment {
  @BindView(R.id.rl_match_container) RelativeLayout mContainerLayout;
  @BindView(R.id.tv_hint_message) TextView mHintMessage;
  @BindView(R.id.la_match_delay_count_down) LottieAnimationView mCountDownDelay;
  @BindView(R.id.iv_match_user_icon) KwaiDraweeView mAvatar;
  @BindView(R.id.tv_match_user_name) TextView mUserName;
  @BindView(R.id.tv_match_user_info) TextView mUserInfo;
  @BindView(R.id.matching_exit_btn) ImageView mExit;
  @BindView(R.id.radar_scan_img) ImageView mRadarScanIv;

  /**
   * Runs 0 to 10000 repeatedly while scanning; null whenever no scan animation is running.
   */
  private ValueAnimator radarAnimator;

  /**
   * Drives match polling; at most one exists because startCountdown stops the previous timer
   * first.
   */
  private RepeatingTimer countDownTimer;
  /**
   * Created once per fragment so removeCallbacks in cancelTimeoutTimer matches the same instance
   * that startTimeoutTimer posted.
   */
  private Runnable timeoutRunnable = ScanTimeoutRunnable.create(this);

  /**
   * Runs on the main thread when the delay posted on mContainerLayout expires.
   */
  final void onScanTimeout() {
    postTimeoutAction();
  }

  @Override
  public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Inflated with a null root, so the layout root's layout_ attributes are not applied here.
    return inflater.inflate(R.layout.fragment_matching, null);
  }

  @Override
  public void initViews() {
    // Starts hidden; the container only appears once startMatch runs.
    resetMatchView();
    // Lottie resolves the countdown animation's images under this assets folder.
    mCountDownDelay.setImageAssetsFolder("animation/images");
    // Needed for onEvent(BoolHolder) to be delivered; onDestroy unregisters.
    EventBusHelper.register(this);
  }

  /**
   * Views are shown and the timeout armed before ensureLogin, because its success callback may run
   * synchronously and later onEvent checks that the container is shown.
   */
  public void startMatch() {
    StatsAgent.onEvent("start_match");
    hideMatchViews();
    // The exit button stays usable for the whole search until a matched user is displayed.
    setExitButtonVisible(true);
    showMatchingView();
    startRadarAnimation();
    // 匹配超时没有结果的话，自动退出匹配
    startTimeoutTimer();
    // If the live SDK is already logged in, this callback runs at once inside ensureLogin;
    // otherwise it runs when the login finishes.
    ensureLogin(new ILiveCallBack() {
      @Override
      public void onSuccess(Object data) {
        // Location is requested only when HomeActivity.cancelToast() returns true; otherwise
        // nothing more happens here and the pending timeout or the exit button ends the search.
        if (getActivity() != null) {
          if (((HomeActivity) getActivity()).cancelToast()) {
            openHome();
          }
        }
      }

      @Override
      public void onError(String moduel, int errCode, String errMsg) {
        // Login failure undoes what startMatch set up: views, radar animation and the pending
        // timeout.
        ToastUtil.showToastRes(R.string.login_ilive_fail, false, false);
        resetMatchView();
        cancelRadarAnimation();
        cancelTimeoutTimer();
        EventBusHelper.post(new FlagTriple(true, true, true));
      }
    });
  }

  /**
   * Delivered on the main thread; a null holder or enabled == false counts as a location failure.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BoolHolder holder) {
    if (holder == null || !holder.enabled) {
      ToastUtil.showShortToast(R.string.location_error);
      resetMatchView();
      cancelRadarAnimation();
      cancelTimeoutTimer();
      EventBusHelper.post(new FlagTriple(true, true, true));
    } else {
      // Polling begins only if the container is still on screen; isShown also requires every
      // ancestor visible and the view attached.
      if (mContainerLayout != null && mContainerLayout.isShown()) {
        startCountdown();
        return;
      }
    }
  }

  /**
   * Only asks LocationProvider for a location; nothing else is opened here.
   */
  public void openHome() {
    LocationProvider.getInstance().requestLocation();
  }

  private void startCountdown() {
    // Stops any earlier timer and sends a cancel request before polling starts, so only one timer
    // calls findMatch.
    cancelCountDown();
    cancelMatchRequest();
    // Each tick reaches cancelMatchSearch through CountDownFinishListener.
    countDownTimer = new RepeatingTimer(1000, 1000, CountDownFinishListener.create(this));
    countDownTimer.start();
  }

  /**
   * Every countdown tick lands here and, through requestExitPool, sends MatchApi.findMatch.
   */
  final void cancelMatchSearch() {
    requestExitPool();
  }

  private void cancelMatchRequest() {
    // Its reply is only logged, by onExitPoolResult.
    MatchApi.cancelMatch(ExitPoolCallback.getInstance());
  }

  /**
   * Static so the shared ExitPoolCallback singleton can call it without a fragment; a null result
   * is logged as failure.
   */
  static void onExitPoolResult(ApiResult result) {
    if (result != null && result.isSuccess()) {
      Tracer.debug("exit find pool success");
    } else {
      Tracer.debug("exit find pool fail");
    }
  }

  private void requestExitPool() {
    // A new MatchDataCallback per call binds the reply to this fragment's onMatchResult.
    MatchApi.findMatch(MatchDataCallback.create(this));
  }

  /**
   * Replies with null data are ignored. Success goes to onMatched; a failure with timeToChat false
   * ends the search via onMatchFailed plus a cancel request; a failure with timeToChat true
   * changes nothing, so the timer keeps polling.
   */
  final void onMatchResult(ApiResult apiResult) {
    if (apiResult != null && apiResult.getData() != null) {
      if (apiResult.isSuccess()) {
        onMatched((((MatchData) apiResult.getData()).room_id), ((MatchData) apiResult.getData()).my,
            ((MatchData) apiResult.getData()).opposite);
      } else if (!((MatchData) apiResult.getData()).timeToChat) {
        // 匹配失败
        onMatchFailed(((MatchData) apiResult.getData()).isOrdered,
            ((MatchData) apiResult.getData()).orderMessage,
            ((MatchData) apiResult.getData()).timeToChatMessage);
        cancelMatchRequest();
      }
    }
  }

  private void cancelCountDown() {
    // The field is nulled after stopping, so repeated calls do nothing.
    if (countDownTimer != null) {
      countDownTimer.stop();
      countDownTimer = null;
    }
  }

  private void onMatched(int roomId, ChatInfo my, ChatInfo opposite) {
    // UI changes happen only while the container is visible; the cleanup and MatchedEvent below
    // happen either way.
    if (isMatchVisible()) {
      // 展示连接倒计部分
      mRadarScanIv.setVisibility(View.GONE);
      cancelRadarAnimation();
      if (mHintMessage != null) {
        mHintMessage.setText(R.string.connecting);
      }
      // With no opposite user, the matched card, countdown animation and exit-button hiding are
      // all skipped.
      if (opposite.getUser() != null) {
        showMatchedUser(opposite.getUser());
        bindCountDownAnimation();
        setExitButtonVisible(false);
      }
    }
    // Stops polling and the 30-second timeout so neither fires after a match.
    cancelCountDown();
    cancelTimeoutTimer();
    EventBusHelper.post(new MatchedEvent(roomId, my, opposite));
    StatsAgent.onEvent("match_success");
  }

  /**
   * Plays the countdown once; removing the listener before adding it keeps a single registration
   * even if another match arrives before the animation ends.
   */
  private void bindCountDownAnimation() {
    mCountDownDelay.loop(false);
    mCountDownDelay.playAnimation();
    mCountDownDelay.removeAnimatorListener(delayAnimatorListener);
    mCountDownDelay.addAnimatorListener(delayAnimatorListener);
  }

  /**
   * Dialog and view reset happen only while visible; timers are always stopped and FlagTriple
   * always posted.
   */
  private void onMatchFailed(boolean isOrdered, String orderMessage, String timeToChatMessage) {
    if (isMatchVisible()) {
      showMatchDialog(isOrdered, orderMessage, timeToChatMessage);
      cancelRadarAnimation();
      resetMatchView();
    }
    cancelCountDown();
    cancelTimeoutTimer();
    EventBusHelper.post(new FlagTriple(true, true, true));
  }

  /**
   * Empty texts fall back to string resources. Example: isOrdered true with an empty orderMessage
   * shows the matched_in_error_time_subscribers text under the dialog_error_time_title title with
   * a plain confirm button; isOrdered false shows timeToChatMessage with a subscribe button wired
   * to SubscribeClickListener.
   */
  private void showMatchDialog(boolean isOrdered, String orderMessage, String timeToChatMessage) {
    ConfirmDialogBuilder builder = null;
    if (TextUtils.isEmpty(orderMessage)) {
      orderMessage = getString(R.string.matched_in_error_time_subscribers);
    }
    if (TextUtils.isEmpty(timeToChatMessage)) {
      timeToChatMessage = getString(R.string.matched_in_error_time_tip);
    }
    if (isOrdered) {
      timeToChatMessage = orderMessage;
    }
    if (!isOrdered) {
      builder = new ConfirmDialogBuilder().setLayout(R.layout.dialog_layout_connect_tip)
              .setConfirmText(getString(R.string.match_subscriber))
              .setMessage(timeToChatMessage)
              .setConfirmListener(SubscribeClickListener.getInstance());
    } else {
      builder = new ConfirmDialogBuilder().setLayout(R.layout.dialog_layout_connect_tip)
              .setConfirmText(getString(R.string.match_confirm))
              .setTitle(getString(R.string.dialog_error_time_title))
              .setMessage(timeToChatMessage);
    }
    setCropResult(builder);
  }

  /**
   * Static so the SubscribeClickListener singleton can reach it; records a stats event with the
   * current user id, sets the subscribers preference flag, then requests an order whose reply is
   * only logged.
   */
  static void onSubscribeClick(View v) {
    HashMap<String, String> params = new HashMap<>();
    params.put("myId", AccountManager.getInstance().getUserId());
    StatsAgent.onEvent("subscriber", params);
    PreferenceFlags.setSubscribers(true);
    BuffApi.fetchOrder(LogResultCallback.getInstance());
  }

  /**
   * Logs the reply's text at warn level; used for the fetchOrder result.
   */
  static void logResult(ApiResult result) {
    Tracer.warn(result.toString());
  }

  /**
   * Also false after unbind, since the container field is then null.
   */
  public boolean isMatchVisible() {
    return (mContainerLayout != null) && (mContainerLayout.getVisibility() == View.VISIBLE);
  }

  /**
   * Only mContainerLayout is null-checked; the binding assigns and clears all view fields
   * together, so the others are present whenever it is.
   */
  public void resetMatchView() {
    if (mContainerLayout != null) {
      mContainerLayout.setVisibility(View.GONE);
      mRadarScanIv.setVisibility(View.GONE);
      mHintMessage.setVisibility(View.GONE);
      hideMatchViews();
      setExitButtonVisible(false);
    }
  }

  /**
   * Restores the hint text and radar image that resetMatchView hid.
   */
  private void showMatchingView() {
    if (mContainerLayout != null) {
      mContainerLayout.setVisibility(View.VISIBLE);
      mHintMessage.setVisibility(View.VISIBLE);
      mHintMessage.setText(R.string.finding_friend);
      mRadarScanIv.setVisibility(View.VISIBLE);
    }
  }

  private void ensureLogin(ILiveCallBack onLoginFinish) {
    if (LoginHelper.isLiveSdkLoggedIn()) {
      onLoginFinish.onSuccess("has login");
      Tracer.warn("login in");
    } else {
      LoginHelper.loginLiveSdkWithCallback(onLoginFinish);
      Tracer.warn("not login and login again");
    }
  }

  /**
   * Cleanup runs only while the container is visible, but FlagTriple is posted on every click.
   */
  @OnClick(R.id.matching_exit_btn) public void onClickExitMatch() {
    if (isMatchVisible()) {
      resetMatchView();
      cancelRadarAnimation();
      cancelTimeoutTimer();
      // Polling stops before the cancel request is sent, so no timer tick sends findMatch after
      // it.
      cancelCountDown();
      cancelMatchRequest();
    }
    EventBusHelper.post(new FlagTriple(true, true, true));
  }

  /**
   * Hides the matched-user card and countdown; the radar image and hint are handled separately.
   */
  private void hideMatchViews() {
    mAvatar.setVisibility(View.GONE);
    mUserInfo.setVisibility(View.GONE);
    mUserName.setVisibility(View.GONE);
    mCountDownDelay.setVisibility(View.GONE);
  }

  /**
   * Example: score 85, gender 1 and address A give "颜值85 . 男 . A"; gender 0 shows 女 and any other
   * value shows 男.
   */
  private void showMatchedUser(@NonNull UserInfo info) {
    String name = info.getName();
    String userInfo = "颜值" + info.getScore() + " . " + (info.getGender() == 0 ? "女" : "男") + " . " + info.getGeoAddress();
    if (!TextUtils.isEmpty(name) && mUserName != null) {
      mUserName.setVisibility(View.VISIBLE);
      mUserName.setText(name);
    }
    // userInfo always contains the literal separators, so only the mUserInfo null check can skip
    // this block.
    if (!TextUtils.isEmpty(userInfo) && mUserInfo != null) {
      mUserInfo.setVisibility(View.VISIBLE);
      mUserInfo.setText(userInfo);
    }
    if (mAvatar != null) {
      mAvatar.setVisibility(View.VISIBLE);
      AvatarLoader.loadAvatar(getContext(), mAvatar, info, true,
          DisplayUtils.dip2px(getContext(), 4.0F));
    }
    if (mCountDownDelay != null) {
      mCountDownDelay.setVisibility(View.VISIBLE);
    }
  }

  private void setExitButtonVisible(boolean visible) {
    mExit.setVisibility(visible ? View.VISIBLE : View.GONE);
    mExit.setEnabled(visible);
  }

  /**
   * Cancels any running animator first so only one drives the drawable's level.
   */
  private void startRadarAnimation() {
    cancelRadarAnimation();
    Drawable radarDrawable = mRadarScanIv.getBackground();
    // Drawable levels range 0 to 10000, so each linear 3000 ms pass sweeps the full range; at 1500
    // ms the level is 5000.
    radarAnimator = ValueAnimator.ofInt(0, 10000);
    radarAnimator.addUpdateListener(RadarLevelListener.create(radarDrawable));
    radarAnimator.setDuration(3000);
    radarAnimator.setRepeatCount(ValueAnimator.INFINITE);
    radarAnimator.setInterpolator(new LinearInterpolator());
    radarAnimator.start();
  }

  /**
   * Static so RadarLevelListener needs no fragment; the animated value is the Integer produced by
   * ofInt.
   */
  static void updateRadarLevel(Drawable d, ValueAnimator valueAnimator) {
    d.setLevel((int) valueAnimator.getAnimatedValue());
  }

  private void cancelRadarAnimation() {
    if (radarAnimator != null) {
      radarAnimator.cancel();
      radarAnimator = null;
    }
  }

  private void startTimeoutTimer() {
    // 避免出现多个定时器
    cancelTimeoutTimer();
    // With no bound container no timeout is scheduled.
    if (mContainerLayout != null) {
      // 30 * 1000 ms is 30 seconds before onScanTimeout runs.
      mContainerLayout.postDelayed(timeoutRunnable, 30 * 1000);
    }
  }

  private void cancelTimeoutTimer() {
    if (mContainerLayout != null) {
      // Removes every pending post of timeoutRunnable.
      mContainerLayout.removeCallbacks(timeoutRunnable);
    }
  }

  /**
   * Stops polling and sends the cancel request at once, then posts TimeoutNoticeRunnable so the
   * toast and reset run on a later pass of the main loop.
   */
  private void postTimeoutAction() {
    cancelCountDown();
    cancelMatchRequest();
    if (mContainerLayout != null) {
      mContainerLayout.post(TimeoutNoticeRunnable.create(this));
    }
  }

  /**
   * Same cleanup as the login and location failure paths, plus a timeout toast.
   */
  final void showTimeoutMessage() {
    ToastUtil.showShortToast(R.string.match_people_time_out);
    resetMatchView();
    cancelRadarAnimation();
    cancelTimeoutTimer();
    EventBusHelper.post(new FlagTriple(true, true, true));
  }

  /**
   * Restores the exit button when the countdown animation ends and unregisters itself, so each
   * play triggers it once.
   */
  private Animator.AnimatorListener delayAnimatorListener = new AnimatorListenerAdapter() {
    @Override
    public void onAnimationEnd(Animator animation) {
      super.onAnimationEnd(animation);
      // Skipped after unbind, when the view fields are null.
      if (mContainerLayout != null) {
        mCountDownDelay.setVisibility(View.GONE);
        setExitButtonVisible(true);
        mCountDownDelay.removeAnimatorListener(delayAnimatorListener);
      }
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    cancelRadarAnimation();
    cancelTimeoutTimer();
    cancelCountDown();
    EventBusHelper.unregister(this);
    if (mCountDownDelay != null) {
      mCountDownDelay.removeAnimatorListener(delayAnimatorListener);
      mCountDownDelay.cancelAnimation();
    }
  }
}
