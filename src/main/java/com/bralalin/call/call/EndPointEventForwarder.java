/*
 * Relays each SDK end point event, with its event id and user ids unchanged, to the CallService it
 * was created for; resetCall registers it and release unregisters it.
 */
package com.bralalin.call.call;

import com.tencent.ilivesdk.adapter.ContextEngine;

final class EndPointEventForwarder implements ContextEngine.AVEndPointEvent {
    private final CallService callService;

    private EndPointEventForwarder(CallService callService) {
        this.callService = callService;
    }

    public static ContextEngine.AVEndPointEvent create(CallService callService) {
        return new EndPointEventForwarder(callService);
    }

    @Override
    public void onEndPointEvent(int event, String[] ids) {
        callService.handleEndPointEvent(event, ids);
    }
}
