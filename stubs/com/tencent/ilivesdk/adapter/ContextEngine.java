/*
 * Stand-in for the Tencent iLive SDK's room engine (com.tencent.ilivesdk.adapter.ContextEngine),
 * written from the app's calls. Rooms live in this process: a side enters a room id as the user its
 * ILVCallOption names, and the sides in one room see each other. When a side enters, every side in
 * the room gets end point events 3 (camera video) and 5 (audio) for the other users; when it exits,
 * the others get 4 and 6 for it. A requested user's first video frame is shown on this side's root
 * view once that user has captured a frame. Callbacks and events come on the main thread.
 */
package com.tencent.ilivesdk.adapter;

import android.os.Handler;
import android.os.Looper;

import com.tencent.callsdk.ILVCallOption;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.view.AVRootView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContextEngine {

    public interface AVEndPointEvent {
        void onEndPointEvent(int event, String[] ids);
    }

    static final String MODULE = "ILiveSDK";
    static final int ERR_FAILED = 1;

    private static final int EVENT_HAS_CAMERA_VIDEO = 3;
    private static final int EVENT_NO_CAMERA_VIDEO = 4;
    private static final int EVENT_HAS_AUDIO = 5;
    private static final int EVENT_NO_AUDIO = 6;

    /**
     * Room id to the sides in that room, in order of entry. Also the lock for every side's room
     * state.
     */
    private static final Map<Integer, List<ContextEngine>> ROOMS = new HashMap<>();

    final ILiveSDK owner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AVEndPointEvent endPointListener;
    /**
     * Null while out of a room.
     */
    private Integer roomId;
    private String userId;
    private final Set<String> requestedVideo = new HashSet<>();

    public ContextEngine(ILiveSDK owner) {
        this.owner = owner;
    }

    public boolean isEnterRoom() {
        synchronized (ROOMS) {
            return roomId != null;
        }
    }

    public void setEndPointEventListener(AVEndPointEvent listener) {
        endPointListener = listener;
    }

    public void enterRoom(int roomId, ILVCallOption option, final ILiveCallBack callBack) {
        final List<ContextEngine> others;
        final String me = option.getId();
        synchronized (ROOMS) {
            if (this.roomId != null) {
                fail(callBack, "already in room " + this.roomId);
                return;
            }
            List<ContextEngine> members = ROOMS.get(roomId);
            if (members == null) {
                members = new ArrayList<>();
                ROOMS.put(roomId, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
            this.roomId = roomId;
            this.userId = me;
        }
        mainHandler.post(() -> {
            if (callBack != null) {
                callBack.onSuccess(null);
            }
            for (ContextEngine other : others) {
                other.sendEndPointEvent(EVENT_HAS_CAMERA_VIDEO, me);
                other.sendEndPointEvent(EVENT_HAS_AUDIO, me);
                sendEndPointEvent(EVENT_HAS_CAMERA_VIDEO, other.userId);
                sendEndPointEvent(EVENT_HAS_AUDIO, other.userId);
            }
        });
    }

    public void exitRoom(final ILiveCallBack callBack) {
        final List<ContextEngine> others;
        final String me;
        synchronized (ROOMS) {
            if (roomId == null) {
                fail(callBack, "not in a room");
                return;
            }
            me = userId;
            List<ContextEngine> members = ROOMS.get(roomId);
            members.remove(this);
            if (members.isEmpty()) {
                ROOMS.remove(roomId);
            }
            others = new ArrayList<>(members);
            roomId = null;
            userId = null;
            requestedVideo.clear();
        }
        mainHandler.post(() -> {
            if (callBack != null) {
                callBack.onSuccess(null);
            }
            for (ContextEngine other : others) {
                other.sendEndPointEvent(EVENT_NO_CAMERA_VIDEO, me);
                other.sendEndPointEvent(EVENT_NO_AUDIO, me);
            }
        });
    }

    /**
     * Asks for the video of a user in this side's room; a user in no shared room is ignored.
     */
    public void requestUserVideoData(String identifier, int srcType) {
        ContextEngine peer;
        synchronized (ROOMS) {
            peer = roomMember(identifier);
            if (peer == null) {
                return;
            }
            requestedVideo.add(identifier);
        }
        if (peer.owner.getAvVideoCtrl().getExternalCaptureFrameCount() > 0) {
            showFirstFrame(identifier, 0, 0);
        }
    }

    /**
     * Called by this side's AVVideoCtrl on its first captured frame: the frame shows on this side's
     * root view and on the root views of the sides that requested this user's video.
     */
    public void onCapturedFirstFrame(int width, int height) {
        final String me;
        final List<ContextEngine> watchers = new ArrayList<>();
        synchronized (ROOMS) {
            if (roomId == null) {
                return;
            }
            me = userId;
            for (ContextEngine member : ROOMS.get(roomId)) {
                if (member != this && member.requestedVideo.contains(me)) {
                    watchers.add(member);
                }
            }
        }
        showFirstFrame(me, width, height);
        for (ContextEngine watcher : watchers) {
            watcher.showFirstFrame(me, width, height);
        }
    }

    /**
     * The side of another user in this side's room, or null. The caller holds the ROOMS lock.
     */
    private ContextEngine roomMember(String identifier) {
        if (roomId == null || identifier == null) {
            return null;
        }
        for (ContextEngine member : ROOMS.get(roomId)) {
            if (member != this && identifier.equals(member.userId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * The side of the user in whichever room that user is, or null while the user is in none.
     */
    static ContextEngine sideInAnyRoom(String identifier) {
        synchronized (ROOMS) {
            for (List<ContextEngine> members : ROOMS.values()) {
                for (ContextEngine member : members) {
                    if (identifier != null && identifier.equals(member.userId)) {
                        return member;
                    }
                }
            }
            return null;
        }
    }

    private void showFirstFrame(String identifier, int width, int height) {
        AVRootView rootView = owner.getRoomManager().getAvRootView();
        if (rootView != null) {
            rootView.showFirstFrame(identifier, width, height);
        }
    }

    private void sendEndPointEvent(int event, String identifier) {
        AVEndPointEvent listener = endPointListener;
        if (listener != null) {
            listener.onEndPointEvent(event, new String[]{identifier});
        }
    }

    void fail(final ILiveCallBack callBack, final String message) {
        if (callBack != null) {
            mainHandler.post(() -> callBack.onError(MODULE, ERR_FAILED, message));
        }
    }
}
