/*
 * Stand-in for the Tencent IM SDK's listener for incoming messages (com.tencent.TIMMessageListener).
 * The stand-in's ConversationEngine calls it on the main thread.
 */
package com.tencent;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
