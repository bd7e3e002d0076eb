/*
 * Runs the on-screen side of a one-to-one video call. It renders through avRootView, draws a
 * countdown border, and offers end, add-time, change-people, add-friend and report buttons. Room
 * events arrive through a CallEventListener registered with ICallService, and timing updates and
 * call start or stop arrive through the CallContract.CallPageCallback methods. onVolumeChanged
 * recomputes the button flags on each update and switches from a countdown phase to an open phase
 * once result reaches 3, playing a Lottie intro built from both users' avatars. The presenter, the
 * listener and the EventBus subscription are set up in initViews and torn down in onDestroyView
 * and onDestroy.
 */
package com.bralalin.call.call;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.mipush.PushEvent;
import com.kwai.buff.ui.basefragment.BasePreviewFragment;
import com.kwai.chat.commonview.mydialog.MyDialog;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.statistics.StatisticsUtils;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.view.AVVideoView;
import com.bralalin.android.widget.ToastUtil;
import com.bralalin.call.pojo.ChatInfo;
import com.bralalin.prefs.PreferenceFlags;
import com.bralalin.view.CountDownTimeBorder;
import com.bralalin.view.anim.ElasticInterpolator;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallFragment extends BasePreviewFragment implements CallContract.CallPageCallback {

    @BindView(R.id.tv_call_user_name)
    TextView mUserName;

    @BindView(R.id.tv_call_user_address)
    TextView mUserAddress;

    @BindView(R.id.btn_call_add_friend)
    TextView mAddFriend;
    @BindView(R.id.btn_call_add_time)
    Button mAddTime;
    @BindView(R.id.btn_call_change_people)
    TextView mChangePeople;
    @BindView(R.id.btn_call_close)
    ImageView mEndCall;
    @BindView(R.id.btn_call_report)
    View mReport;

    @BindView(R.id.countDown_tv)
    TextView mCountDownText;
    @BindView(R.id.cdtb_call_cover)
    CountDownTimeBorder mDownTimerCover;

    @BindView(R.id.la_call_chat_mode)
    LottieAnimationView mChatModeLottieView;
    @BindView(R.id.rl_include_chat_mode_container)
    View mChatModeLottieRl;

    @BindView(R.id.rl_add_times_hint_message)
    View mAddTimeHintMessageRl;

    /**
     * These flags gate the add-friend and change-people buttons, and onVolumeChanged recomputes
     * them from the elapsed time. oppositeBlockedQq is set by onCallStopped and keeps
     * sendQqEnabled false until setControlsVisible clears all three.
     */
    private boolean sendQqEnabled;
    private boolean changePeopleEnabled;
    private boolean oppositeBlockedQq;

    private CallContract.Presenter callPresenter;

    private MyDialog reportDialog;

    private AnimatorSet addTimeAnimatorSet;
    /**
     * Set when the user taps end call and cleared by every exit or enter-fail callback;
     * startCameraThread returns it.
     */
    private boolean exitedByMe;

    /**
     * Keeps the chat-mode intro to at most one playback per room; the exit and enter-fail
     * callbacks reset it.
     */
    private boolean chatModeStarted;

    /**
     * Copies of my avatar (index 0) and the opposite avatar (index 1), filled by loadAvatar. Both
     * must be non-null before the intro starts, because loadImageAsset scales them into image_1
     * and image_2.
     */
    private Bitmap image1Bitmap;
    private Bitmap image2Bitmap;
    /**
     * When playback ends, hides the intro container and view, then detaches itself so the add in
     * onVolumeChanged does not stack it on the next playback.
     */
    private Animator.AnimatorListener chatModeAnimationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);
            if (mDownTimerCover != null) {
                mChatModeLottieRl.setVisibility(View.GONE);
                mChatModeLottieView.setVisibility(View.GONE);
                mChatModeLottieView.removeAnimatorListener(chatModeAnimationListener);
            }
        }
    };
    /**
     * Supplies the Lottie image assets through loadImageAsset, so the intro can show the two
     * loaded avatars.
     */
    private ImageAssetDelegate imageAssetDelegate = this::loadImageAsset;
    /**
     * Room events from ICallService, overriding only the callbacks this screen acts on.
     */
    private CallEventListener callEventListener = new CallEventListener.EmptyCallEventListener() {
        @Override
        public void onEnterRoomSuccess(int room_id, String socket_url) {
            super.onEnterRoomSuccess(room_id, socket_url);
            // Indices 1 to 9 are reset, index 0 is left untouched, and the view whose identifier
            // equals this login's own user id is mirrored.
            for (int i = 1; i < 10; i++) {
                AVVideoView videoView = avRootView.getViewByIndex(i);
                videoView.resetCache();
                if (ILiveLoginManager.getInstance().getMyUserId().equals(videoView.getIdentifier())) {
                    videoView.setMirror(true);
                }
            }
            cancelAddTimeAnimation();
            // Turning super draw on makes isOutputEnabled return true, so onOutputFrame starts
            // pushing preview frames into the SDK.
            avRootView.setSuperDraw(true);
        }

        @Override
        public void onFirstFrameReceived(int videoSrcType, String identifier) {
            super.onFirstFrameReceived(videoSrcType, identifier);
            // Index 1 is set to render the identifier that sent the frame and is made visible,
            // then swapped with index 0.
            AVVideoView videoView = avRootView.getViewByIndex(1);
            if (videoView != null) {
                videoView.setNeedRenderVideo(true);
                videoView.setRendering(true);
                videoView.setRender(identifier, 1);
                videoView.setVisibility(View.VISIBLE);
            }

            avRootView.swapVideoView(0, 1);
        }

        @Override
        public void onOppositeEnterRoom(String identifier) {
            // This is the only place that shows the controls, and it does so only when the
            // presenter already holds the opposite ChatInfo. Name and address come from that
            // ChatInfo, not from the identifier.
            if (identifier.equals(AccountManager.getInstance().getUserId())) {
                if (callPresenter != null) {
                    if (callPresenter.getOppositeChatInfo() != null) {
                        setUserInfo(callPresenter.getOppositeChatInfo().getUser().getName(),
                                callPresenter.getOppositeChatInfo().getUser().getGeoAddress());
                        showCallControls();
                        showAddTimeHintIfNeeded();
                    }
                }
            }
        }

        @Override
        public void onExitRoomSuccess(int roomId, String socketId, String reason) {
            super.onExitRoomSuccess(roomId, socketId, reason);
            // A reason of "auto_exit" leaves super draw and the controls as they are, and any
            // other reason turns both off. The user views and the per-room flags are reset in
            // every case.
            if (!reason.equals("auto_exit")) {
                avRootView.setSuperDraw(false);
                hideCallControls();
                avRootView.getViewByIndex(1).setVisibility(1);
            }
            avRootView.clearUserView();
            exitedByMe = false;
            chatModeStarted = false;
        }

        @Override
        public void onExitRoomFail(int room_id, String socket_url, String reason) {
            // Handled the same way as a successful exit, including the "auto_exit" exemption.
            if (!reason.equals("auto_exit")) {
                avRootView.setSuperDraw(false);
                hideCallControls();
                avRootView.getViewByIndex(1).setVisibility(1);
            }
            avRootView.clearUserView();
            exitedByMe = false;
            chatModeStarted = false;
        }

        @Override
        public void onEnterRoomFail(int room_id, String reason) {
            super.onEnterRoomFail(room_id, reason);
            // Enter failure resets everything with no "auto_exit" exemption.
            avRootView.setSuperDraw(false);
            hideCallControls();
            avRootView.getViewByIndex(1).setVisibility(1);

            avRootView.clearUserView();
            exitedByMe = false;
            chatModeStarted = false;
        }
    };

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call, null);
    }

    @Override
    public void initViews() {
        super.initViews();

        // The presenter must exist before the listener is registered, because onOppositeEnterRoom
        // reads it.
        callPresenter = new CallPresenter(this);

        layoutSubView();
        // The controls start hidden until onOppositeEnterRoom shows them.
        hideCallControls();
        ICallService.getInstance().setAvRootView(avRootView);

        registerCallListener();

        // Paired with the unregister in onDestroyView, this delivers PushEvent to onEvent.
        EventBusHelper.register(this);
    }

    /**
     * Aligns the small video view with the inner edge of the countdown border: margins grow by
     * half the border width and sizes shrink by the full width. For example, a border of 8, a
     * rightMargin of 20 and a width of 200 give subMarginX 24 and subWidth 192.
     */
    private void layoutSubView() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mDownTimerCover.getLayoutParams();
        avRootView.setGravity(2);
        avRootView.setSubMarginX(layoutParams.rightMargin + mDownTimerCover.getBorderWidth() / 2);
        avRootView.setSubMarginY(layoutParams.topMargin + mDownTimerCover.getBorderWidth() / 2);
        avRootView.setSubHeight(layoutParams.height - mDownTimerCover.getBorderWidth());
        avRootView.setSubWidth(layoutParams.width - mDownTimerCover.getBorderWidth());
    }

    /**
     * Order matters here: setControlsVisible clears the enable flags, so refreshButtonColors draws
     * both buttons as disabled until the next onVolumeChanged recomputes them.
     */
    private void showCallControls() {
        setControlsVisible(true);
        refreshButtonColors();
        showUserInfo();
    }

    private void hideCallControls() {
        setControlsVisible(false);
        hideAllViews();
    }

    /**
     * Each flag picks both the background drawable and the text color: white when enabled,
     * white_30_transparent when not.
     */
    private void refreshButtonColors() {
        mAddFriend.setBackgroundResource(sendQqEnabled ? R.drawable.connect_btn_bg_sendqq_enable : R.drawable.connect_btn_bg_sendqq_dis);
        mChangePeople.setBackgroundResource(changePeopleEnabled ? R.drawable.connect_btn_bg_next_enable : R.drawable.connect_btn_bg_next_dis);

        mAddFriend.setTextColor(sendQqEnabled ?
                getContext().getResources().getColor(R.color.white)
                : getContext().getResources().getColor(R.color.white_30_transparent));
        mChangePeople.setTextColor(changePeopleEnabled ?
                getContext().getResources().getColor(R.color.white)
                : getContext().getResources().getColor(R.color.white_30_transparent));
    }

    /**
     * Name and address become visible only if they already hold text, so an empty field stays
     * hidden.
     */
    private void showUserInfo() {
        mDownTimerCover.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(mUserName.getText())) {
            mUserName.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(mUserAddress.getText())) {
            mUserAddress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The null checks let this run when the views are not bound.
     */
    private void hideAllViews() {
        if (mUserAddress != null) mUserAddress.setVisibility(View.INVISIBLE);
        if (mUserName != null) mUserName.setVisibility(View.INVISIBLE);
        if (mDownTimerCover != null) mDownTimerCover.setVisibility(View.GONE);
        if (mCountDownText != null) mCountDownText.setVisibility(View.GONE);
        if (mAddTimeHintMessageRl != null) mAddTimeHintMessageRl.setVisibility(View.GONE);
        if (mChatModeLottieView != null) mChatModeLottieView.setVisibility(View.GONE);
        if (mChatModeLottieRl != null) mChatModeLottieRl.setVisibility(View.GONE);
    }

    /**
     * Empty values are skipped, so the previous name or address stays in place.
     */
    private void setUserInfo(String identifier, String address) {
        if (!TextUtils.isEmpty(identifier)) {
            mUserName.setText(identifier);
        }
        if (!TextUtils.isEmpty(address)) {
            mUserAddress.setText(address);
        }
    }

    /**
     * The mAddFriend check guards every control set here. Both showing and hiding reset the three
     * flags to false, so each room's buttons start disabled until onVolumeChanged runs.
     */
    private void setControlsVisible(boolean visible) {
        if (mAddFriend!= null) {
            mAddFriend.setVisibility(visible ? View.VISIBLE : View.GONE);
            mAddTime.setVisibility(visible ? View.VISIBLE : View.GONE);
            mChangePeople.setVisibility(visible ? View.VISIBLE : View.GONE);
            mEndCall.setVisibility(visible ? View.VISIBLE : View.GONE);
            mReport.setVisibility(visible ? View.VISIBLE : View.GONE);

            mAddFriend.setEnabled(visible);
            mAddTime.setEnabled(visible);
            mChangePeople.setEnabled(visible);
            mEndCall.setEnabled(visible);
            mReport.setEnabled(visible);

            mAddTime.setEnabled(visible);
            changePeopleEnabled = sendQqEnabled = oppositeBlockedQq = false;
        }
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    private void dismissReportDialog() {
        if (reportDialog != null) {
            reportDialog.dismiss();
            reportDialog = null;
        }
    }

    /**
     * Scales the add-time button from 0 to 1 over 1000 ms with an elastic curve. The end listener
     * restarts the same set after a 1500 ms delay, so the pulse repeats until
     * cancelAddTimeAnimation clears the field.
     */
    private void startAddTimeAnimation() {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(mAddTime, "scaleX", new float[]{0, 1});
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(mAddTime, "scaleY", new float[]{0, 1});
        addTimeAnimatorSet = new AnimatorSet();
        addTimeAnimatorSet.playTogether(animatorX, animatorY);
        addTimeAnimatorSet.setDuration(1000);
        addTimeAnimatorSet.setInterpolator(new ElasticInterpolator());
        addTimeAnimatorSet.start();

        addTimeAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (addTimeAnimatorSet != null) {
                    addTimeAnimatorSet.setStartDelay(1500);
                    addTimeAnimatorSet.start();
                }
            }
        });
    }

    /**
     * The field is nulled before cancel because cancel fires onAnimationEnd, whose restart check
     * would otherwise start the set again.
     */
    private void cancelAddTimeAnimation() {
        if (addTimeAnimatorSet != null) {
            AnimatorSet set = addTimeAnimatorSet;
            addTimeAnimatorSet = null;
            set.cancel();
        }
    }

    /**
     * A non-null set means a pulse loop is running or waiting for its delay.
     */
    private boolean isAddTimeAnimating() {
        return addTimeAnimatorSet != null;
    }

    private void registerCallListener() {
        ICallService.getInstance().addListener(callEventListener);
    }

    /**
     * Shows the hint only on the first entry recorded by PreferenceFlags, then marks it so later
     * rooms skip the hint.
     */
    private void showAddTimeHintIfNeeded() {
        if (PreferenceFlags.isFirstCallFragmentEnter()) {
            showAddTimeHint();
            PreferenceFlags.markCallFragmentEntered();
        }
    }

    private void showAddTimeHint() {
        mAddTimeHintMessageRl.setVisibility(View.VISIBLE);
        // Tapping the hint dismisses it.
        mAddTimeHintMessageRl.setOnClickListener(this::hideAddTimeHint);
    }

    void hideAddTimeHint(View view) {
        mAddTimeHintMessageRl.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_call_close)
    void onClickEndCall() {
        StatisticsUtils.onEvent("close_chat");
        // Closes the call with "closeByMe" and sends "user_exit", then sets exitedByMe, which the
        // exit callbacks clear.
        callPresenter.closeCall("closeByMe");
        sendMessage("user_exit");
        exitedByMe = true;
    }

    @OnClick({R.id.cdtb_call_cover})
    void onClickVideoCover() {
        avRootView.swapVideoView(0, 1);
    }

    @OnClick({R.id.btn_call_add_time})
    void onClickAddTime() {
        StatisticsUtils.onEvent("add_time");
        callPresenter.addTime();

        // This check runs after callPresenter.addTime(), so the toast depends on the count as it
        // stands at that point. The button stays disabled either way until onCallStarted
        // re-enables it.
        if (canAddTime() && callPresenter.getAddTimeCount() < 3) {
            String tips = getString(R.string.active_add_20_second);
            ToastUtil.showToast(tips, true, false);
        }
        mAddTime.setEnabled(false);
    }

    @OnClick({R.id.btn_call_change_people})
    void onClickChangePeople() {
        StatisticsUtils.onEvent("change_people");
        // The same close as end call, except exitedByMe is not set. While the button is disabled,
        // only an error toast is shown.
        if (changePeopleEnabled) {
            callPresenter.closeCall("closeByMe");
            sendMessage("user_exit");
        } else {
            ToastUtil.showToastRes(R.string.change_people_error_reason, false, true);
        }
    }

    @OnClick({R.id.btn_call_add_friend})
    void onClickAddFriend() {
        StatisticsUtils.onEvent("send_qq");
        // If the button is disabled and the opposite side has blocked, the tap does nothing. If it
        // is disabled for any other reason, the reason toast is shown.
        if (sendQqEnabled) {
            callPresenter.sendQq(getActivity());
        } else if (!oppositeBlockedQq) {
            ToastUtil.showToastRes(R.string.send_qq_error_reason, false, true);
        }
    }

    @OnClick({R.id.btn_call_report})
    void onClickReport() {
        StatisticsUtils.onEvent("report_opposite");
        // Dismisses any earlier dialog first, so reportDialog holds only one at a time.
        dismissReportDialog();
        final String[] reportReasons = getResources().getStringArray(R.array.report_reason);
        reportDialog = new MyDialog.Builder(getContext())
                .setTitle(getString(R.string.report_dialog_title))
                .setItems(reportReasons, (dialog, which) -> onReportReasonSelected(reportReasons, dialog, which))
                .setNegativeButton(getString(R.string.report_dialog_cancel), null)
                .show();
    }

    void onReportReasonSelected(String[] reportReasons, DialogInterface dialog, int which) {
        // which indexes the same report_reason array the dialog lists, and the chosen text goes to
        // the presenter.
        String reason = reportReasons[which];
        callPresenter.report(reason);
    }

    /**
     * Clears the old user views, lets the presenter take the two ChatInfo values, then reads them
     * back in refreshAvatars. The add-time label is restored here because the open phase of
     * onVolumeChanged replaces it with the call duration.
     */
    public void startCall(int callId, ChatInfo from, ChatInfo to) {
        avRootView.clearUserView();
        callPresenter.startCall(callId, from, to);
        refreshAvatars();
        mAddTime.setText(R.string.add_20_seconds);
    }

    private void refreshAvatars() {
        loadAvatar(callPresenter.getMyChatInfo().getUser().getAvatar(), 0);
        loadAvatar(callPresenter.getOppositeChatInfo().getUser().getAvatar(), 1);
    }

    /**
     * Fetches the decoded bitmap through Fresco and copies it, because the pipeline's bitmap is
     * valid only inside onNewResultImpl and is released when the data source closes. A null result
     * stores null, which keeps the chat-mode intro from starting.
     */
    private void loadAvatar(String url, final int index) {
        final Uri uri = Uri.parse(url);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true).build();
        final DataSource dataSource =
                Fresco.getImagePipeline()
                        .fetchDecodedImage(request, getContext());

        // CallerThreadExecutor runs these callbacks on the thread that delivers the result; both
        // paths close the data source.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                Bitmap copy = bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null;
                if (index == 0) {
                    image1Bitmap = copy;
                } else {
                    image2Bitmap = copy;
                }
                dataSource.close();
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                dataSource.close();
            }
        }, CallerThreadExecutor.getInstance());
    }

    public void sendMessage(String msg) {
        callPresenter.sendMessage(msg);
    }

    /**
     * Returns exitedByMe, which is true only between an end-call tap and the next exit or
     * enter-fail callback.
     */
    public boolean startCameraThread() {
        return exitedByMe;
    }

    /**
     * Runs on every timing update, and the gap between timeLeft and timeLimit gates the buttons.
     * For example, with timeLimit 60 and timeLeft 45 the gap is 15, so change-people is on because
     * the gap is over 10, while sendQqEnabled is off because it needs a gap over 30.
     */
    @Override
    public void onVolumeChanged(int result, float timeLeft, long duration, float timeLimit) {
        sendQqEnabled = Math.abs(timeLeft - timeLimit) > 30 && !oppositeBlockedQq;
        changePeopleEnabled = Math.abs(timeLeft - timeLimit) > 10;
        refreshButtonColors();

        // A result of 3 or more ends the countdown phase. The intro plays once if both avatars are
        // loaded and canAddTime() holds, the countdown and border hide, and the add-time button
        // becomes a disabled label showing the formatted duration.
        if (result >= 3) {
            if (image1Bitmap != null && image2Bitmap != null && !chatModeStarted && canAddTime()) {
                mChatModeLottieRl.setVisibility(View.VISIBLE);
                mChatModeLottieView.clearAnimation();
                mChatModeLottieView.setAnimation("animation/chat_mode.json");
                mChatModeLottieView.setVisibility(View.VISIBLE);
                mChatModeLottieView.loop(false);
                mChatModeLottieView.setImageAssetDelegate(imageAssetDelegate);
                mChatModeLottieView.setImageAssetsFolder("animation/chat_mode_images");
                mChatModeLottieView.playAnimation();
                mChatModeLottieView.addAnimatorListener(chatModeAnimationListener);
                chatModeStarted = true;
            }
            cancelAddTimeAnimation();
            mCountDownText.setVisibility(View.GONE);
            mDownTimerCover.setVisibility(View.GONE);
            mAddTime.setEnabled(false);
            mAddTime.setText(formatTime(duration));
        } else {
            // In the countdown phase the border tracks timeLeft against timeLimit. The add-time
            // pulse runs only below 20 while the button is still enabled, and is cancelled
            // otherwise.
            mCountDownText.setVisibility(View.VISIBLE);
            mCountDownText.setText(String.valueOf((int) timeLeft));
            mDownTimerCover.updateTimer(timeLimit, timeLeft);

            if (timeLeft < 20 && mAddTime.isEnabled()) {
                if (!isAddTimeAnimating()) {
                    startAddTimeAnimation();
                }
            } else {
                cancelAddTimeAnimation();
            }

            // With 1 or less left the button is disabled. At 0 or less this side sends "user_exit"
            // and the label resets to 60.
            if (timeLeft <= 1) {
                mAddTime.setEnabled(false);
            }

            if (timeLeft <= 0) {
                sendMessage("user_exit");
                mCountDownText.setText(String.valueOf(60));
            }
        }
    }

    /**
     * For image_1 and image_2, returns the avatar copies scaled to the asset's size. image_0 and
     * image_3 to image_7 are decoded from the assets folder, and any other id or a failed read
     * returns null.
     */
    Bitmap loadImageAsset(LottieImageAsset lottieImageAsset) {
        switch (lottieImageAsset.getId()) {
            case "image_1":
                return scaleBitmap(image1Bitmap, lottieImageAsset.getWidth(), lottieImageAsset.getHeight());
            case "image_2":
                return scaleBitmap(image2Bitmap, lottieImageAsset.getWidth(), lottieImageAsset.getHeight());
            case "image_0":
            case "image_3":
            case "image_4":
            case "image_5":
            case "image_6":
            case "image_7":
                try (InputStream in = getActivity().getAssets().open(
                        mChatModeLottieView.getImageAssetsFolder() + "/" + lottieImageAsset.getFileName())) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        return null;
    }

    /**
     * Draws origin into a new ARGB_4444 bitmap of the requested size, with separate x and y
     * scales; origin must be non-null. For example, a 400x400 origin drawn into 200x100 is scaled
     * by 0.5 and 0.25.
     */
    private Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        Bitmap newBM = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(newBM);
        float scaleWidth = (newWidth * 1.0f) / origin.getWidth();
        float scaleHeight = (newHeight * 1.0f) / origin.getHeight();
        Matrix m = new Matrix();
        float[] v = new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
        m.setValues(v);
        m.setScale(scaleWidth, scaleHeight);
        cv.drawBitmap(origin, m, new Paint());
        return newBM;
    }

    private static String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // formats in UTC so a duration starts from 00:00:00 in any device zone
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date calendar = new Date();
        // Example: a duration of 75000 ms formats as 00:01:15.
        calendar.setTime(time);
        return sdf.format(calendar);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushEvent pushEvent) {
        if (pushEvent == null) {
            return;
        }
        if ("ReceivedQQ".equals(pushEvent.type)) {
            ToastUtil.showToastRes(R.string.receive_qq, true, false);
        }
    }

    @Override
    public void onCallStarted() {
        // Re-enables add-time after onClickAddTime disabled it, and the toast follows the same
        // canAddTime and count-below-3 rule.
        mAddTime.setEnabled(true);
        if (canAddTime() && callPresenter.getAddTimeCount() < 3) {
            String tips = getString(R.string.opposite_add_time);
            ToastUtil.showToast(tips, true, false);
        }
    }

    @Override
    public void onCallStopped() {
        // Setting oppositeBlockedQq keeps sendQqEnabled false in later onVolumeChanged runs and
        // silences the add-friend error toast, until setControlsVisible clears it.
        mAddFriend.setEnabled(false);
        oppositeBlockedQq = true;
    }

    public boolean canAddTime() {
        return callPresenter.canAddTime();
    }

    @Override
    public boolean isOutputEnabled() {
        // Frames are pushed only while super draw is on: from enter success until an enter failure
        // or an exit whose reason is not "auto_exit".
        return avRootView.isUseSuperDraw();
    }

    @Override
    public void onOutputFrame(byte[] image, int size, int width, int height) {
        // One NV21 frame of size bytes at the preview's own dimensions.
        ILiveSDK.getInstance().getAvVideoCtrl().fillExternalCaptureFrame(image, size, 0, previewWidth, previewHeight, 1, 0, 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHelper.unregister(this);
    }

    @Override
    public void onDestroy() {
        // Stops the dialog and the pulse, removes the listener from ICallService, then releases
        // and nulls the presenter. The Lottie listener is detached and playback cancelled before
        // the base teardown runs.
        dismissReportDialog();
        cancelAddTimeAnimation();
        ICallService.getInstance().removeListener(callEventListener);
        callPresenter.release();
        callPresenter = null;

        if (mChatModeLottieView != null) {
            mChatModeLottieView.removeAnimatorListener(chatModeAnimationListener);
            mChatModeLottieView.cancelAnimation();
        }

        super.onDestroy();
    }

}
