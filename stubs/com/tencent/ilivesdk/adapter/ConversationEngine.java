/*
 * Stand-in for the Tencent iLive SDK's message engine, written from the app's calls. An online C2C
 * message goes to the side of that user, in whatever room it is (the sender may have left its own:
 * the app sends its hang-up after leaving), and reaches its listeners' onNewMessages on the main
 * thread; a user in no room makes the send fail.
 */
package com.tencent.ilivesdk.adapter;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationEngine {
    private final ILiveSDK owner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();

    public ConversationEngine(ILiveSDK owner) {
        this.owner = owner;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    public void sendOnlineC2CMessage(String identifier, final TIMMessage message, final ILiveCallBack callBack) {
        ContextEngine peer = ContextEngine.sideInAnyRoom(identifier);
        if (peer == null) {
            owner.getContextEngine().fail(callBack, identifier + " is not online");
            return;
        }
        final ConversationEngine receiver = peer.owner.getConversationEngine();
        mainHandler.post(() -> {
            List<TIMMessage> messages = Collections.singletonList(message);
            for (TIMMessageListener listener : receiver.listeners) {
                listener.onNewMessages(messages);
            }
            if (callBack != null) {
                callBack.onSuccess(null);
            }
        });
    }
}
