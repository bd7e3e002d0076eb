/*
 * Runs one two-party video call on the Tencent iLive SDK. It enters and leaves the room, exchanges
 * JSON commands with the opposite user as online text messages, and turns SDK end point events and
 * first-frame callbacks into CallEventListener events. resetCall must run first: it creates the
 * TimeoutController and registers the end point and message listeners, whose forwarder classes
 * call back into handleEndPointEvent and handleNewMessages. startCall leads to joinRoom, which
 * starts the opposite-enter and first-frame timers; end point events and the first remote frame
 * cancel them, while quitRoom and release cancel all three. The inherited roomId, userId,
 * oppositeId, inRoom and oppositeEntered fields are the shared state, with roomId -1 and empty ids
 * meaning no active call.
 */
package com.bralalin.call.call;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.chat.components.tracer.Tracer;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.av.opengl.GraphicRendererMgr;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.callsdk.ILVCallOption;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.impl.ILVBRoom;
import com.tencent.ilivesdk.data.msg.ILiveTextMessage;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.VideoListener;
import com.bralalin.android.service.ServiceProvider;
import com.bralalin.android.service.json.JsonParser;
import com.bralalin.android.widget.ToastUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

class CallService extends ICallService {

    /**
     * A single listener instance, so that the object added in resetCall is the same one removed in
     * release.
     */
    private TIMMessageListener messageListener;
    /**
     * Null until resetCall runs; joinRoom, quitRoom and handleEndPointEvent dereference it without
     * a check, so resetCall must come before any call.
     */
    private TimeoutController timeout;

    CallService() {
        messageListener = NewMessageForwarder.create(this);

    }

    /**
     * Replaces the timeout controller with a fresh one whose three waiting flags all start false,
     * then hooks this service into the SDK's end point events and incoming messages.
     */
    @Override
    public void resetCall() {
        timeout = new TimeoutController();
        ILiveSDK.getInstance().getContextEngine().setEndPointEventListener(EndPointEventForwarder.create(this));
        ILiveSDK.getInstance().getConversationEngine().addMessageListener(messageListener);
    }

    /**
     * Decodes each text element of each message as a JSON MessageEntity and dispatches an event
     * for the known command ids. It returns false in every path, whatever the messages contain.
     */
    boolean handleNewMessages(List<TIMMessage> msgs) {
        Tracer.warnWithTag("CallService", "new Message");
        // With no joined room there is nothing a command could refer to, so every message is
        // ignored.
        if(roomId == -1) {
            return false;
        }
        if (msgs != null && !msgs.isEmpty()) {
            for(TIMMessage message : msgs){
                for(int i = 0; i < message.getElementCount(); i++){
                    TIMElem timElem = message.getElement(i);
                    // Elements of any other type are skipped without parsing.
                    if(timElem.getType() == TIMElemType.Text){
                        ILiveTextMessage msg = new ILiveTextMessage(timElem);
                        String messageText = msg.getText();
                        MessageEntity messageEntity = ServiceProvider.create(JsonParser.class).parse(messageText, MessageEntity.class);
                        // Commands carrying another room id, for example one left over from a
                        // previous call, are dropped.
                        if(roomId == messageEntity.room) {
                            // command ids sent by the opposite side
                            switch (messageEntity.cmd) {
                                case 2048:
                                    Tracer.warnWithTag("CallService", "receive opposite message report");
                                    dispatchEvent(CallEventListener.CallEvent.REPORT_OPPOSITE, messageEntity.extendMessage);
                                    break;
                                case 1945:
                                    Tracer.warnWithTag("CallService", "receive opposite message add time");
                                    // The event's payload is the room id as text, e.g. room 42
                                    // gives "42".
                                    dispatchEvent(CallEventListener.CallEvent.ADD_TIME, String.valueOf(messageEntity.room));
                                    break;
                                case 2050:
                                    Tracer.warnWithTag("CallService", "receive opposite message send qq");
                                    dispatchEvent(CallEventListener.CallEvent.SEND_QQ, null);
                                    break;
                                case 2049:
                                    Tracer.warnWithTag("CallService", "receive opposite message hang up");
                                    // Clearing the flag first lets a later end point event for the
                                    // opposite user raise OPPOSITE_ENTER_ROOM again.
                                    // sendTextMessage then leaves the room, with the reason
                                    // "opposite_exit", before the exit event goes out.
                                    oppositeEntered = false;
                                    sendTextMessage(userId, "opposite_exit");
                                    dispatchEvent(CallEventListener.CallEvent.OPPOSITE_EXIT_ROOM, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps SDK end point events onto the camera-data timeout and the one-time opposite-enter step.
     * Only ids equal to oppositeId have any effect; the other ids in the array are ignored.
     */
    void handleEndPointEvent(int event, String[] ids) {
        Tracer.warnWithTag("CallService", "event coming: " + event + " " + ids[0]);
        // Returns at once when the first id is empty or no opposite id is set, for example before
        // startCall or after a full quitRoom.
        if (TextUtils.isEmpty(ids[0]) || TextUtils.isEmpty(oppositeId)) {
            return;
        }
        // event ids as delivered by the SDK's end point events
        switch (event) {
            // Events 4 and 6 for the opposite user both start the 10 s camera-data timeout; a
            // repeat while it is pending posts nothing new.
            case 4:
                for (String id : ids) {
                    if (oppositeId.equals(id)) {
                        timeout.startCameraDataTimeout();
                    }
                }
                break;
            // The oppositeEntered flag makes the enter step run once per join. If event 5 and then
            // event 3 arrive for the opposite user, only the first one cancels the enter timeout,
            // enables the camera and dispatches OPPOSITE_ENTER_ROOM.
            case 5:
                for (String id : ids) {
                    if (oppositeId.equals(id)) {
                        timeout.cancelCameraDataTimeout();
                        if(!oppositeEntered) {
                            timeout.cancelOppositeEnterTimeout();
                            ILiveRoomManager.getInstance().enableCamera(0, true);
                            oppositeEntered = true;
                            Tracer.warnWithTag("CallService", "opposite id " + oppositeId + "enter room");
                            dispatchEvent(CallEventListener.CallEvent.OPPOSITE_ENTER_ROOM, null);
                        }
                    }
                }
                break;
            // Same as event 5, except that it also asks the SDK for that user's video data, even
            // when the enter step has already run.
            case 3:
                for (String id : ids) {
                    if (oppositeId.equals(id)) {
                        timeout.cancelCameraDataTimeout();
                        if(!oppositeEntered) {
                            timeout.cancelOppositeEnterTimeout();
                            ILiveRoomManager.getInstance().enableCamera(0, true);
                            oppositeEntered = true;
                            Tracer.warnWithTag("CallService", "opposite id " + oppositeId + "enter room");
                            dispatchEvent(CallEventListener.CallEvent.OPPOSITE_ENTER_ROOM, null);
                        }
                        ILiveSDK.getInstance().getContextEngine().requestUserVideoData(id, 1);
                    }
                }
                break;
            case 6:
                for (String id : ids) {
                    if (oppositeId.equals(id)) {
                        timeout.startCameraDataTimeout();
                    }
                }
        }
    }

    /**
     * Stores the view and registers a forwarder, so that setupVideoListeners runs only after the
     * root view has created its sub views.
     */
    @Override
    public void setAvRootView(AVRootView avRootView) {
        this.avRootView = avRootView;
        ILiveRoomManager.getInstance().initAvRootView(this.avRootView);
        this.avRootView.setSubCreatedListener(SubViewCreatedForwarder.create(this));
    }

    /**
     * Attaches the same handling to sub views 0 and 1, since either may show the remote stream.
     * Every first frame is dispatched, including the local user's own.
     */
    void setupVideoListeners() {
        avRootView.getViewByIndex(0).setVideoListener(new VideoListener() {
            @Override
            public void onFirstFrameRecved(int width, int height, int rotate, String identifier) {
                Tracer.warnWithTag("CallService", "onFirstFrameReceive : index 0 " + identifier);
                dispatchEvent(CallEventListener.CallEvent.FIRST_FRAME_RECEIVE, identifier);
                // Only a frame from an identifier other than the signed-in user counts as the
                // remote first frame and stops the 5 s first-frame timeout.
                if (!identifier.equals(AccountManager.getInstance().getUserId())) {
                    timeout.cancelFirstFrameTimeout();
                }
            }

            @Override
            public void onHasVideo(int index) {

            }

            @Override
            public void onNoVideo(int index) {

            }
        });
        avRootView.getViewByIndex(1).setVideoListener(new VideoListener() {
            @Override
            public void onFirstFrameRecved(int width, int height, int rotate, String identifier) {
                Tracer.warnWithTag("CallService", "onFirstFrameReceive : index 1 " + identifier);
                dispatchEvent(CallEventListener.CallEvent.FIRST_FRAME_RECEIVE, identifier);
                if (!identifier.equals(AccountManager.getInstance().getUserId())) {
                    timeout.cancelFirstFrameTimeout();
                }
            }

            @Override
            public void onHasVideo(int index) {

            }

            @Override
            public void onNoVideo(int index) {

            }
        });
    }

    /**
     * Validates both ids, records the opposite id, then joins the room. Either id empty means the
     * call does not start and no event is dispatched.
     */
    @Override
    public void startCall(final int roomId, final String userId, final String oppositeId) {
        if (TextUtils.isEmpty(userId)) {
            Tracer.warnWithTag("CallService", "user id is null");
            return;
        }
        if (TextUtils.isEmpty(oppositeId)) {
            Tracer.warnWithTag("CallService", "opposite id is null");
            return;
        }
        // Set before any room change, so that end point events arriving during the exit and join
        // already match the new opposite user.
        this.oppositeId = oppositeId;
        if (isInRoom(userId)) {
            Tracer.warnWithTag("CallService", userId + " is in room need exit, auto exit");
            // "auto_exit" makes quitRoom keep the stored ids and room, and joinRoom runs from both
            // callbacks so that a failed exit does not block the new call.
            quitRoom("auto_exit", new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                    joinRoom(roomId, userId);
                }

                @Override
                public void onError(String module, int i, String s) {
                    joinRoom(roomId, userId);
                }
            });
        } else {
            this.oppositeId = oppositeId;
            joinRoom(roomId, userId);
        }
    }

    /**
     * Despite sending nothing, this ends the call. It quits the room with exitReason when the user
     * is in one, and otherwise reports EXIT_ROOM_SUCCESS straight away so listeners still see the
     * exit.
     */
    @Override
    public void sendTextMessage(String userId, String exitReason) {
        if (TextUtils.isEmpty(userId)) {
            Tracer.warnWithTag("CallService", "user id is null");
            return;
        }
        if (TextUtils.isEmpty(oppositeId)) {
            Tracer.warnWithTag("CallService", "opposite id is null");
            return;
        }
        if (!isInRoom(userId)) {
            Tracer.warnWithTag("CallService", "user is not in room");
            dispatchEvent(CallEventListener.CallEvent.EXIT_ROOM_SUCCESS, exitReason);
            return;
        }
        quitRoom(exitReason, null);
    }


    /**
     * Serializes the entity to JSON and sends it to oppositeId as a one-element online text
     * message; the receiver parses it back in handleNewMessages. Success and failure are only
     * logged, so a lost command goes unnoticed by callers.
     */
    @Override
    public void sendCommand(final MessageEntity entity) {
        if (TextUtils.isEmpty(oppositeId)) {
            Tracer.warnWithTag("CallService", "opposite id is null");
            return;
        }
        // Without a joined room the receiver would drop the command anyway, since it matches on
        // room id.
        if (roomId == -1) {
            Tracer.warnWithTag("CallService", "mRoomId id is invalid");
            return;
        }
        String str = ServiceProvider.create(JsonParser.class).toJson(entity);
        ILiveTextMessage msg = new ILiveTextMessage(str);
        TIMMessage message = new TIMMessage();
        message.addElement(msg.getTIMElem());
        ILiveSDK.getInstance().getConversationEngine().sendOnlineC2CMessage(oppositeId, message, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Tracer.warnWithTag("CallService", "send message :" + entity.toString()  + " success");
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Tracer.warnWithTag("CallService", "send message :" + entity.toString() + " fail");

            }
        });
    }

    /**
     * Enters the room as host and publishes the call state only on success; on failure it restores
     * the idle state.
     */
    private void joinRoom(final int roomId, final String userId) {
        ILVCallOption ops = new ILVCallOption(userId);
        ops.setCallType(2);
        ops.controlRole("host");
        // Both timers start before the enter request, so the 10 s and 5 s windows count from the
        // request rather than from the success callback.
        timeout.startOppositeEnterTimeout();
        timeout.startFirstFrameTimeout();
        ILiveSDK.getInstance().getContextEngine().enterRoom(roomId, ops, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Tracer.warnWithTag("CallService", userId + " enter room success ");
                ILiveSDK.getInstance().getAVContext().setRenderMgr(GraphicRendererMgr.getInstance());
                ILiveSDK.getInstance().getAvVideoCtrl().enableExternalCapture(true, true, new AVVideoCtrl.EnableExternalCaptureCompleteCallback() {
                    @Override
                    protected void onComplete(boolean b, int i) {
                        super.onComplete(b, i);
                        Tracer.warnWithTag("CallService", "enable external capture complete");
                    }
                });
                // keep the SDK's internal room id in sync with the joined room
                try {
                    Field field = ILVBRoom.class.getDeclaredField("mRoomId");
                    field.setAccessible(true);
                    field.set(ILiveRoomManager.getInstance(), roomId);
                } catch (Exception e) {
                    // A failure here is only printed, so the success path below still runs.
                    e.printStackTrace();
                }

                // The fields are written only after entering succeeds, so the roomId guards in
                // handleNewMessages and sendCommand stay closed until then.
                CallService.this.roomId = roomId;
                CallService.this.userId = userId;
                CallService.this.inRoom = true;
                CallService.this.oppositeEntered = false;
                dispatchEvent(CallEventListener.CallEvent.ENTER_ROOM_SUCCESS, null);
            }

            @Override
            public void onError(final String module, int errCode, final String errMsg) {
                Tracer.warnWithTag("CallService", userId + "enter room fail , reason : " + errMsg);
                // Resets to the idle values and cancels all timers, so no stale exit or network
                // toast fires after a failed join.
                CallService.this.userId = "";
                CallService.this.oppositeId = "";
                CallService.this.inRoom = false;
                CallService.this.oppositeEntered = false;
                CallService.this.roomId = -1;
                timeout.cancelOppositeEnterTimeout();
                timeout.cancelFirstFrameTimeout();
                timeout.cancelCameraDataTimeout();
                dispatchEvent(CallEventListener.CallEvent.ENTER_ROOM_FAIL, errMsg);
            }
        });
    }

    /**
     * Leaves the room and dispatches EXIT_ROOM_SUCCESS or EXIT_ROOM_FAIL with exitReason. Unless
     * the reason is "auto_exit", it also clears the call state whatever the outcome. callBack,
     * which may be null, is forwarded the same result afterwards.
     */
    private void quitRoom(final String exitReason, final ILiveCallBack callBack) {
        // Cancelled first, so that no timeout fires while the exit is in progress.
        timeout.cancelOppositeEnterTimeout();
        timeout.cancelFirstFrameTimeout();
        timeout.cancelCameraDataTimeout();

        ILiveSDK.getInstance().getContextEngine().exitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Tracer.warnWithTag("CallService", AccountManager.getInstance().getUserId() + " quit room success");
                // Listeners run before the fields below are reset, so during dispatch roomId and
                // the ids still hold the old call.
                dispatchEvent(CallEventListener.CallEvent.EXIT_ROOM_SUCCESS, exitReason);
                // reset the SDK's internal room id
                try {
                    Field field = ILVBRoom.class.getDeclaredField("mRoomId");
                    field.setAccessible(true);
                    field.set(ILiveRoomManager.getInstance(), -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                oppositeEntered = false;
                // For "auto_exit" (set by startCall) inRoom, userId, oppositeId and roomId
                // survive, so the following joinRoom still has the new oppositeId.
                if (!exitReason.equals("auto_exit")) {
                    inRoom = false;
                    userId = "";
                    oppositeId = "";
                    roomId = -1;
                }
                if (callBack != null) {
                    callBack.onSuccess(data);
                }

            }

            @Override
            public void onError(String module, int errCode, final String errMsg) {
                Tracer.warnWithTag("ICallContract", AccountManager.getInstance().getUserId() + " quit room fail , reason " + errMsg);
                dispatchEvent(CallEventListener.CallEvent.EXIT_ROOM_FAIL, exitReason);
                oppositeEntered = false;
                if (!exitReason.equals("auto_exit")) {
                    inRoom = false;
                    userId = "";
                    oppositeId = "";
                    roomId = -1;
                }
                if (callBack != null) {
                    callBack.onError(module, errCode, errMsg);
                }
            }
        });
    }

    /**
     * Detaches this service from the SDK and the views, and stops any pending timeout. The timeout
     * null check covers a release without a prior resetCall.
     */
    @Override
    public void release() {
        super.release();
        ILiveSDK.getInstance().getContextEngine().setEndPointEventListener(null);
        ILiveSDK.getInstance().getConversationEngine().removeMessageListener(messageListener);
        if (timeout != null) {
            timeout.cancelOppositeEnterTimeout();
            timeout.cancelFirstFrameTimeout();
            timeout.cancelCameraDataTimeout();
        }
        if (avRootView != null) {
            if (avRootView.getViewByIndex(0) != null) {
                avRootView.getViewByIndex(0).setVideoListener(null);
            }
            if (avRootView.getViewByIndex(1) != null) {
                avRootView.getViewByIndex(1).setVideoListener(null);
            }
        }
        // Runs after the listeners are detached, so no callback reaches this service during
        // teardown.
        ILiveRoomManager.getInstance().onDestory();
        avRootView = null;
    }

    /**
     * Three independent timers posted on a main-looper Handler, with message codes 0 for opposite
     * enter (10 s), 1 for first frame (5 s) and 2 for camera data (10 s). Each flag keeps its
     * start call idempotent and its cancel call cheap.
     */
    private class TimeoutController {
        boolean waitingOppositeEnter;
        boolean waitingFirstFrame;
        boolean waitingCameraData;

        /**
         * Each case re-checks its flag, so a message delivered after the flag was cleared does
         * nothing.
         */
        Handler timeoutHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (waitingOppositeEnter) {
                            waitingOppositeEnter = false;
                            oppositeEntered = false;
                            // An opposite user who has not entered within 10 s ends the call
                            // through sendTextMessage with the reason "opposite_exit".
                            sendTextMessage(userId, "opposite_exit");
                            Tracer.warnWithTag("CallService", "wait for 10000ms, and opposite not enter room");
                        }
                        break;
                    case 1:
                        if (waitingFirstFrame) {
                            waitingFirstFrame = false;
                            ToastUtil.showShortToast(R.string.net_work_error);
                            Tracer.warnWithTag("CallService", "wait for 5000ms, and not receive opposite first frame");
                        }
                        break;
                    case 2:
                        if (waitingCameraData) {
                            waitingCameraData = false;
                            ToastUtil.showShortToast(R.string.opposite_net_work_error);
                            Tracer.warnWithTag("CallService", "wait for 10000ms, and opposite has no camera data");
                        }
                }
            }
        };

        /**
         * While a wait is pending, a second call neither posts another message nor restarts the 10
         * s window.
         */
        void startOppositeEnterTimeout() {
            if (!waitingOppositeEnter) {
                waitingOppositeEnter = true;
                timeoutHandler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(10));
            }
        }

        /**
         * Clears the flag and removes pending code-0 messages; it does nothing when no wait is
         * pending.
         */
        void cancelOppositeEnterTimeout() {
            if (waitingOppositeEnter) {
                waitingOppositeEnter = false;
                timeoutHandler.removeMessages(0);
            }
        }

        void startFirstFrameTimeout() {
            if (!waitingFirstFrame) {
                waitingFirstFrame = true;
                timeoutHandler.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(5));
            }
        }

        void cancelFirstFrameTimeout() {
            if (waitingFirstFrame) {
                waitingFirstFrame = false;
                timeoutHandler.removeMessages(1);
            }
        }

        void startCameraDataTimeout() {
            if (!waitingCameraData) {
                waitingCameraData = true;
                timeoutHandler.sendEmptyMessageDelayed(2, TimeUnit.SECONDS.toMillis(10));
            }
        }

        void cancelCameraDataTimeout() {
            if (waitingCameraData) {
                waitingCameraData = false;
                timeoutHandler.removeMessages(2);
            }
        }
    }
}
