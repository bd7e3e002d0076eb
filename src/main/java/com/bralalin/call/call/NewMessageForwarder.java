/*
 * Passes incoming SDK messages to the CallService that created it and returns that service's
 * result; resetCall adds it as a listener and release removes it.
 */
package com.bralalin.call.call;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.List;

final class NewMessageForwarder implements TIMMessageListener {
    private final CallService callService;

    private NewMessageForwarder(CallService callService) {
        this.callService = callService;
    }

    public static TIMMessageListener create(CallService callService) {
        return new NewMessageForwarder(callService);
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> msgs) {
        return callService.handleNewMessages(msgs);
    }
}
