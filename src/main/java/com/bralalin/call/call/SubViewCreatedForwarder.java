/*
 * Calls setupVideoListeners on its CallService once the root view reports its sub views created,
 * so listeners are attached only when views 0 and 1 exist.
 */
package com.bralalin.call.call;

import com.tencent.ilivesdk.view.AVRootView;

final class SubViewCreatedForwarder implements AVRootView.onSubViewCreatedListener {
    private final CallService callService;

    private SubViewCreatedForwarder(CallService callService) {
        this.callService = callService;
    }

    public static AVRootView.onSubViewCreatedListener create(CallService callService) {
        return new SubViewCreatedForwarder(callService);
    }

    @Override
    public void onSubViewCreated() {
        callService.setupVideoListeners();
    }
}
