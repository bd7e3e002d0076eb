/*
 * Defines the callbacks for a call's room lifecycle and in-call actions: entering and leaving a
 * room, the other side joining, the first video frame, the add-time, report and send results, and
 * the end of the call. CallEvent lists ten matching event kinds. Implementers receive room ids,
 * socket urls and reason strings as the callbacks pass them along.
 */
package com.bralalin.call.call;

public interface CallEventListener {
    enum CallEvent {
        ENTER_ROOM_SUCCESS,
        ENTER_ROOM_FAIL,
        EXIT_ROOM_SUCCESS,
        EXIT_ROOM_FAIL,
        OPPOSITE_ENTER_ROOM,
        OPPOSITE_EXIT_ROOM,
        FIRST_FRAME_RECEIVE,
        ADD_TIME,
        REPORT_OPPOSITE,
        SEND_QQ,
    }

    void onEnterRoomSuccess(int room_id, String socket_url);
    void onEnterRoomFail(int room_id, String reason);

    void onExitRoomSuccess(int room_id, String socket_url, String reason);
    void onExitRoomFail(int room_id, String socket_url, String reason);

    void onOppositeEnterRoom(String id);

    void onAddTimeResult(int result);
    void onFirstFrameReceived(int videoSrcType, String identifier);
    void onReportResult(int result, String description);

    void onSendQqResult(int result, String tipMsg, String tipType);

    void onCallEnded();

    /**
     * No-op implementation of every callback, so a subclass such as the anonymous listener in
     * CallFragment overrides only the events it reacts to. The other callbacks then fall through
     * silently.
     */
    class EmptyCallEventListener implements CallEventListener {
        @Override
        public void onEnterRoomSuccess(int room_id, String socket_url) {

        }

        @Override
        public void onEnterRoomFail(int room_id, String reason) {

        }

        @Override
        public void onOppositeEnterRoom(String id) {

        }

        @Override
        public void onExitRoomSuccess(int room_id, String socket_url, String reason) {

        }

        @Override
        public void onExitRoomFail(int room_id, String socket_url, String reason) {

        }

        @Override
        public void onAddTimeResult(int result) {

        }

        @Override
        public void onReportResult(int result, String description) {

        }

        @Override
        public void onFirstFrameReceived(int videoSrcType, String identifier) {

        }

        @Override
        public void onCallEnded() {

        }

        @Override
        public void onSendQqResult(int result, String tipMsg, String tipType) {

        }
    }
}
