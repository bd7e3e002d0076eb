/*
 * Stand-in for the Tencent iLive SDK's entry (com.tencent.ilivesdk.ILiveSDK), written from the app's
 * calls. One ILiveSDK is one user's side: its room engine, message engine, AV context, video control
 * and room manager. getInstance() is the app's side; another instance is a second side in the same
 * process (the paired peer), which meets the first one in a room of the same id (see ContextEngine).
 */
package com.tencent.ilivesdk;

import android.content.Context;

import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.adapter.ContextEngine;
import com.tencent.ilivesdk.adapter.ConversationEngine;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.impl.ILVBRoom;

public class ILiveSDK {
    private static ILiveSDK instance;

    private final ContextEngine contextEngine = new ContextEngine(this);
    private final ConversationEngine conversationEngine = new ConversationEngine(this);
    private final AVContext avContext = new AVContext();
    private final AVVideoCtrl avVideoCtrl = new AVVideoCtrl(this);
    private final ILVBRoom roomManager = new ILVBRoom();

    public static synchronized ILiveSDK getInstance() {
        if (instance == null) {
            instance = new ILiveSDK();
        }
        return instance;
    }

    /**
     * Accepted: the stand-in needs no app id or account type.
     */
    public void initSdk(Context context, int appId, int accountType) {
    }

    public ContextEngine getContextEngine() {
        return contextEngine;
    }

    public ConversationEngine getConversationEngine() {
        return conversationEngine;
    }

    public AVContext getAVContext() {
        return avContext;
    }

    public AVVideoCtrl getAvVideoCtrl() {
        return avVideoCtrl;
    }

    /**
     * This side's room manager; ILiveRoomManager.getInstance() is the one of getInstance().
     */
    public ILiveRoomManager getRoomManager() {
        return roomManager;
    }
}
