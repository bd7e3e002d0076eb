/*
 * Keeps one call's state: a time budget (60 s, plus 20 s per add), the add-time count, the end
 * reason and both users' ChatInfo. The constructor registers an anonymous listener on the
 * ICallService singleton, and service events then drive the rest. Entering a room resets the
 * counters. The first frame starts a 200 ms ticker and video recording. An add-time result raises
 * the budget. An exit stops recording and the ticker, uploads a statistics event and may send a
 * hang-up. The view hears remaining time through onVolumeChanged. startCall() must precede
 * sendQq(), and release() unregisters and stops the ticker.
 */
package com.bralalin.call.call;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.meta.MetaInfoManager;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.tracer.Tracer;
import com.tencent.av.TIMAvManager;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveRecordOption;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.bralalin.android.widget.ToastUtil;
import com.bralalin.api.ApiResult;
import com.bralalin.api.MainThreadCallback;
import com.bralalin.call.pojo.ChatInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Tracks one call's time budget, add-time count and end reason, and reports them through view. It
 * listens on the shared call service from construction until release().
 */
public class CallPresenter implements CallContract.Presenter {
    /**
     * Nulled by release(). onAddTimeResult and sendQq test it before use.
     */
    private CallContract.CallPageCallback view;

    private BackgroundWorker worker;

    /**
     * Adds made during the current room. Local addTime() and remote onAddTimeResult both increment
     * it, and onEnterRoomSuccess sets it back to 0.
     */
    private int addTimes;

    private ChatInfo selfChatInfo;

    private ChatInfo oppositeChatInfo;

    /**
     * Set when the first frame arrives, not on room entry. All remaining-time figures count from
     * this moment.
     */
    private long enterRoomTime;

    /**
     * Set on room entry. It is the base of chatTimeMillis in the uploaded statistics.
     */
    private long chatStartTime;

    /**
     * Budget in seconds. It is 60 at start and after resetState(), and each add from either side
     * adds 20.
     */
    private int totalCallSeconds = 60;

    private CountDownTimer countDownTimer;

    /**
     * Empty on room entry. closeCall() sets it, and so does the ticker with "timesUp" once time
     * runs out. Exit handlers upload "other" while it is still empty.
     */
    private String endAction;

    /**
     * Extends the empty listener, so events without an override here do nothing. The
     * event-to-callback mapping is fixed in ICallService.dispatchEvent.
     */
    private CallEventListener callEventListener = new CallEventListener.EmptyCallEventListener() {

        @Override
        public void onFirstFrameReceived(int roomId, String sessionId) {
            // Timing, the countdown and recording all start only once media is flowing, not at
            // room entry.
            enterRoomTime = System.currentTimeMillis();
            startCountDown();
            startRecord();
        }

        @Override
        public void onEnterRoomSuccess(int roomId, String sessionId) {
            super.onEnterRoomSuccess(roomId, sessionId);
            // Per-room counters are cleared here rather than in resetState(), so an "auto_exit"
            // that keeps state still starts the next room at zero adds.
            addTimes = 0;
            endAction = "";
            chatStartTime = System.currentTimeMillis();
        }

        @Override
        public void onExitRoomSuccess(int roomId, String sessionId, String extra) {
            // Statistics need the opposite user. After a non-auto exit, resetState() has nulled
            // oppositeChatInfo, so a later exit event for the same call uploads nothing.
            if (oppositeChatInfo != null && oppositeChatInfo.getUser() != null) {
                endAction = TextUtils.isEmpty(endAction) ? "other" : endAction;
                final HashMap<String, Object> params = new HashMap<>();
                params.put("myId", AccountManager.getInstance().getUserId());
                params.put("oppositeId", oppositeChatInfo.getUser().getId());
                // Example: room entered at 1000 ms and exited at 91000 ms gives chatTimeMillis
                // 90000.
                params.put("chatTimeMillis", (System.currentTimeMillis() - chatStartTime));
                params.put("addTimes", addTimes);
                params.put("endAction", endAction);
                StatisticsAgent.onEvent("upload_chat_info", params);
                
            }
            stopRecord();
            stopCountDown();
            // extra must be non-null. "auto_exit" keeps the chat infos and budget and sends no
            // hang-up; any other value resets state and sends COMMAND_HANG_UP for the current
            // room.
            if (!extra.equals("auto_exit")) {
                resetState();
            }
            if (!extra.equals("auto_exit")) {
                ICallService.MessageEntity msgEntity = new ICallService.MessageEntity(ICallService.MessageEntity.COMMAND_HANG_UP, ICallService.getInstance().getRoomId());
                ICallService.getInstance().sendCommand(msgEntity);
            }
        }

        @Override
        public void onExitRoomFail(int roomId, String sessionId, String extra) {
            // Same statistics upload as a successful exit. On failure, though, no hang-up command
            // is sent.
            if (oppositeChatInfo != null && oppositeChatInfo.getUser() != null) {
                endAction = TextUtils.isEmpty(endAction) ? "other" : endAction;
                final HashMap<String, Object> params = new HashMap<>();
                params.put("myId", AccountManager.getInstance().getUserId());
                params.put("oppositeId", oppositeChatInfo.getUser().getId());
                params.put("chatTimeMillis", (System.currentTimeMillis() - chatStartTime));
                params.put("addTimes", addTimes);
                params.put("endAction", endAction);
                StatisticsAgent.onEvent("upload_chat_info", params);
            }

            stopRecord();
            stopCountDown();
            // As on success, only a non-"auto_exit" exit clears the chat infos and budget.
            if (!extra.equals("auto_exit")) {
                resetState();
            }
        }


        @Override
        public void onAddTimeResult(int result) {
            if (view != null) {
                addTimes = addTimes + 1;
                totalCallSeconds = totalCallSeconds + 20;
                // Example: with a budget of 80 s, 30 s after the first frame this gives 80 +
                // (-30000 / 1000f) = 50.0 seconds left.
                float second = totalCallSeconds + (enterRoomTime - System.currentTimeMillis()) / 1000f;
                long timeDiff = System.currentTimeMillis() - enterRoomTime;
                view.onVolumeChanged(addTimes, second, timeDiff, totalCallSeconds);
                // onCallStarted fires only for the first and second adds (addTimes 1 or 2); from
                // the third on, only the time figures are pushed.
                if (addTimes < 3) {
                    view.onCallStarted();
                }
            }
        }
    };

    private void init() {
        resetState();
        // Registered once per presenter. release() is the only place that removes it.
        ICallService.getInstance().addListener(callEventListener);
    }

    private void startCountDown() {
        // Cancelling first means a repeated first-frame event replaces the timer instead of
        // leaving two tickers pushing updates.
        stopCountDown();
        // A duration of Integer.MAX_VALUE ms (about 24.8 days) keeps onFinish from being reached
        // in practice. The timer ticks every 200 ms until stopCountDown().
        countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 200) {

            @Override
            public void onTick(long millisUntilFinished) {
                float second = totalCallSeconds + (enterRoomTime - System.currentTimeMillis()) / 1000f;
                long timeDiff = System.currentTimeMillis() - enterRoomTime;
                view.onVolumeChanged(addTimes, second, timeDiff, totalCallSeconds);
                // Running out only records the reason. The ticker keeps going and second keeps
                // going below zero, so ending the call is left to the view or the exit flow.
                if (second < 0) {
                    endAction = "timesUp";
                }
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();

    }

    private void stopCountDown() {
        // Does nothing when no timer is running, so it can be called on every exit and in
        // release().
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public CallPresenter(CallContract.CallPageCallback view) {
        super();
        this.view = view;
        worker = new BackgroundWorker();
        // From here on the presenter receives every service event until release() removes the
        // listener.
        init();
    }

    @Override
    public ChatInfo getMyChatInfo() {
        return selfChatInfo;
    }

    @Override
    public ChatInfo getOppositeChatInfo() {
        return oppositeChatInfo;
    }

    @Override
    public void startCall(int room, ChatInfo selfInfo, ChatInfo oppositeInfo) {
        selfChatInfo = selfInfo;
        oppositeChatInfo = oppositeInfo;
        // selfInfo, oppositeInfo and both their users must be non-null. The own id is passed as
        // userId and the opposite id as oppositeId.
        ICallService.getInstance().startCall(room, selfChatInfo.getUser().getId(), oppositeChatInfo.getUser().getId());
    }

    @Override
    public void sendMessage(String myChatStatus) {
        String myId = AccountManager.getInstance().getUserId();
        ICallService.getInstance().sendTextMessage(myId, myChatStatus);
    }

    @Override
    public boolean canAddTime() {
        // isInRoom reports the SDK's room state whatever id is passed.
        return ICallService.getInstance().isInRoom(AccountManager.getInstance().getUserId());
    }

    @Override
    public void addTime() {
        // The local counterpart of onAddTimeResult. It sends the command, then applies the same
        // +20 s and count update, but never calls onCallStarted.
        ICallService.MessageEntity messageEntity = new ICallService.MessageEntity(ICallService.MessageEntity.COMMAND_ADD_TIME, ICallService.getInstance().getRoomId());
        ICallService.getInstance().sendCommand(messageEntity);
        totalCallSeconds = totalCallSeconds + 20;
        // Example: with a budget of 60, after this add the budget is 80; 70 s after the first
        // frame, second = 80 - 70 = 10.0.
        float second = totalCallSeconds + (enterRoomTime - System.currentTimeMillis()) / 1000f;
        addTimes = addTimes + 1;
        long timeDiff = System.currentTimeMillis() - enterRoomTime;
        view.onVolumeChanged(addTimes, second, timeDiff, totalCallSeconds);

    }

    @Override
    public int getAddTimeCount() {
        return addTimes;
    }


    /**
     * Both chat infos become null. Methods that read them unchecked, such as sendQq, need
     * startCall() to run again first.
     */
    private void resetState() {
        selfChatInfo = null;
        oppositeChatInfo = null;
        // addTimes and endAction are left alone here; onEnterRoomSuccess resets them.
        totalCallSeconds = 60;
    }

    @Override
    public void sendQq(final Activity activity) {
        // oppositeChatInfo and its user must be non-null. The callback runs on the main thread. On
        // success it toasts, tells the view the call stopped and sends COMMAND_SEND_QQ for the
        // current room.
        AppHelper.shareToQq(activity, oppositeChatInfo.getUser().getId(), new MainThreadCallback<String>() {
            @Override
            protected void deliverResult(ApiResult<String> result) {
                if (result != null && result.isSuccess()) {
                    ToastUtil.showToast(activity.getString(R.string.send_qq_success), true, false);

                    if (view != null) {
                        view.onCallStopped();
                    }

                    ICallService.MessageEntity msgEntity = new ICallService.MessageEntity(ICallService.MessageEntity.COMMAND_SEND_QQ, ICallService.getInstance().getRoomId());
                    ICallService.getInstance().sendCommand(msgEntity);

                }
            }
        });

    }

    public void startRecord() {
        // Recording is on when no meta info is loaded yet, or when meta info enables it.
        if (MetaInfoManager.getInstance().getMetaInfo() == null
                || MetaInfoManager.getInstance().getMetaInfo().enableVideoRecord) {
            ILiveRecordOption option = new ILiveRecordOption();
            // Example: room 12 with session "abc" gives file name "android_12_abc". getSessionId()
            // returns the service's userId.
            option.classId(0)
                    .fileName(String.format("android_%d_%s", ICallService.getInstance().getRoomId(), ICallService.getInstance().getSessionId()))
                    .getParam()
                    .setTransCode(true);
            // 只录制视频
            option.recordType(TIMAvManager.RecordType.VIDEO);
            // 调用录制接口
            ILiveRoomManager.getInstance().startRecordVideo(option, new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                    Tracer.warnWithTag("ICallContract", "start record success");
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    Tracer.warnWithTag("ICallContract", "start record fail error message:" + errMsg);
                }
            });
        }
    }

    public void stopRecord() {
        // Uses the same gate as startRecord(), so a stop is only attempted when a start would have
        // been.
        if (MetaInfoManager.getInstance().getMetaInfo() == null
                || MetaInfoManager.getInstance().getMetaInfo().enableVideoRecord) {
            ILiveRoomManager.getInstance().stopRecordVideo(new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                    // data is cast unchecked to List<String>. handleRecordFiles only logs success.
                    handleRecordFiles((List<String>) data);
                }

                public void handleRecordFiles(List<String> files) {
                    Tracer.warnWithTag("ICallContract", "stop record success");
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    Tracer.warnWithTag("ICallContract", "stop record fail error message:" + errMsg);
                }
            });
        }
    }

    @Override
    public void report(String from) {
        // Silently does nothing without an opposite user or a non-empty reason.
        if (oppositeChatInfo != null && oppositeChatInfo.getUser() != null && !TextUtils.isEmpty(from)) {
            int roomId = ICallService.getInstance().getRoomId();
            String myId = AccountManager.getInstance().getUserId();
            String oppositeId = oppositeChatInfo.getUser().getId();
            // -1 is the service's initial roomId, meaning no room has been set.
            if (roomId == -1
                    || TextUtils.isEmpty(myId)
                    || TextUtils.isEmpty(oppositeId)) {
                return;
            }
            BuffApi.reportUser(roomId, myId, oppositeId, from, new MainThreadCallback<String>() {
                @Override
                protected void deliverResult(ApiResult<String> stringApiResult) {
                    if (stringApiResult != null && stringApiResult.isSuccess()) {
                        Tracer.warnWithTag("ICallContract", "upload report video success" + stringApiResult.getData());
                        ToastUtil.showToastRes(R.string.report_success, true, false);
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        // view is nulled first, so the callbacks that check it stop pushing updates.
        view = null;
        ICallService.getInstance().removeListener(callEventListener);
        stopCountDown();
        // "user_exit" is sent only while a call's chat infos are still set and the account is
        // logged in.
        if (selfChatInfo != null && AccountManager.getInstance().isLoggedIn()) {
            ICallService.getInstance().sendTextMessage(selfChatInfo.getUser().getId(), "user_exit");
        }
    }

    @Override
    public void closeCall(String endAction) {
        // Only stores the reason. The exit handlers read it when they upload statistics.
        this.endAction = endAction;
    }

}
