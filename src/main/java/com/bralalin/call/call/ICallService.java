/*
 * Abstract base of the call service, reached through a lazily created process-wide singleton that
 * is a CallService. It holds the current room state (roomId is -1 until set) and a listener list.
 * Subclasses implement the transport methods and call dispatchEvent to fan each event out to the
 * listeners. MessageEntity is the serializable command payload: a command code, a room and
 * optional text.
 */
package com.bralalin.call.call;

import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.view.AVRootView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ICallService {
    public abstract void setAvRootView(AVRootView rootView);

    public abstract void startCall(int roomID, String userId, String oppositeId);

    public abstract void sendCommand(MessageEntity command);

    public abstract void sendTextMessage(String config, String msg);

    public abstract void resetCall();


    /**
     * volatile plus the double-checked lock in getInstance() ensure racing first callers get a
     * single, fully built instance.
     */
    public static volatile ICallService instance = null;

    public static ICallService getInstance() {
        if (instance == null) {
            synchronized (ICallService.class) {
                if (instance == null) {
                    instance = new CallService();
                }
            }
        }

        return instance;
    }

    protected ICallService() {
    }


    /**
     * 当前房间信息
     */
    protected int roomId = -1;
    /**
     * Also returned by getSessionId(), so the session id and this user id are the same value.
     */
    protected String userId;
    protected String oppositeId;
    protected boolean inRoom;
    protected boolean oppositeEntered;
    protected AVRootView avRootView;

    public final boolean isInRoom(String peer) {
        // Delegates to the SDK's context engine; peer is not consulted.
        return ILiveSDK.getInstance().getContextEngine().isEnterRoom();
    }

    public final int getRoomId() {
        return roomId;
    }

    public final String getSessionId() {
        return userId;
    }

    /**
     * A plain ArrayList: duplicates are allowed, and a listener added twice gets each event twice.
     * Adding or removing a listener from inside a callback while dispatchEvent is iterating throws
     * ConcurrentModificationException.
     */
    protected List<CallEventListener> listeners = new ArrayList<>();

    public final void addListener(CallEventListener eventRocker) {
        listeners.add(eventRocker);
    }

    public final void removeListener(CallEventListener eventRocker) {
        // Removes only the first occurrence of a listener that was added more than once.
        listeners.remove(eventRocker);
    }

    public final void clearListeners() {
        listeners.clear();
    }

    /**
     * Every registered listener gets one callback for the event. ext is passed through as is, and
     * its meaning depends on the event. The callbacks do not carry the events' names (an opposite
     * entering comes as onFirstFrameReceived with the opposite's id, a first frame as
     * onOppositeEnterRoom with the frame's identifier, ...): every listener is written to this
     * mapping.
     */
    public final void dispatchEvent(CallEventListener.CallEvent callEvent, String ext) {
        for (CallEventListener eventRocker : listeners) {
            switch (callEvent) {
                case ENTER_ROOM_SUCCESS:
                    eventRocker.onEnterRoomSuccess(roomId, userId);
                    break;
                case ENTER_ROOM_FAIL:
                    eventRocker.onSendQqResult(roomId, userId, ext);
                    break;
                case EXIT_ROOM_SUCCESS:
                    eventRocker.onExitRoomSuccess(roomId, userId, ext);
                    break;
                case EXIT_ROOM_FAIL:
                    eventRocker.onExitRoomFail(roomId, userId, ext);
                    break;
                case OPPOSITE_ENTER_ROOM:
                    eventRocker.onFirstFrameReceived(roomId, oppositeId);
                    break;
                case OPPOSITE_EXIT_ROOM:
                    eventRocker.onEnterRoomFail(roomId, oppositeId);
                    break;
                case FIRST_FRAME_RECEIVE:
                    eventRocker.onOppositeEnterRoom(ext);
                    break;
                case ADD_TIME:
                    // ext must be a decimal integer string for ADD_TIME; null or non-numeric text
                    // throws here, before later listeners are reached.
                    eventRocker.onAddTimeResult(Integer.valueOf(ext));
                    break;
                case REPORT_OPPOSITE:
                    eventRocker.onReportResult(roomId, ext);
                    break;
                case SEND_QQ:
                    eventRocker.onCallEnded();
                    break;
            }
        }
    }

    /**
     * Drops all listeners. roomId, userId and oppositeId are kept.
     */
    public void release() {
        clearListeners();
        listeners.clear();
    }

    /**
     * Command payload. Its fields are package-private and also reachable through getters and
     * setters.
     */
    static class MessageEntity implements Serializable {
        /**
         * CallPresenter sends ADD_TIME, HANG_UP and SEND_QQ, each with the current room id and no
         * extendMessage.
         */
        static final int COMMAND_ADD_TIME = 1945;
        static final int COMMAND_REPORT = 2048;
        static final int COMMAND_HANG_UP = 2049;
        static final int COMMAND_SEND_QQ = 2050;

        int cmd; // 1945 add time 请求
        int room;
        String extendMessage;

        /**
         * Leaves cmd and room at 0 and extendMessage null until the setters are called.
         */
        public MessageEntity() {
        }

        public MessageEntity(int cmd, int room) {
            this.cmd = cmd;
            this.room = room;
        }

        public MessageEntity(int cmd, int room, String extendMessage) {
            this.cmd = cmd;
            this.room = room;
            this.extendMessage = extendMessage;
        }

        public int getCmd() {
            return cmd;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public int getRoom() {
            return room;
        }

        public void setRoom(int room) {
            this.room = room;
        }

        public String getExtendMessage() {
            return extendMessage;
        }

        public void setExtendMessage(String extendMessage) {
            this.extendMessage = extendMessage;
        }

        @Override
        public String toString() {
            // Example: new MessageEntity(1945, 7) prints MessageEntity{cmd=1945, room=7,
            // extendMessage='null'}.
            return "MessageEntity{" +
                    "cmd=" + cmd +
                    ", room=" + room +
                    ", extendMessage='" + extendMessage + '\'' +
                    '}';
        }
    }

}
