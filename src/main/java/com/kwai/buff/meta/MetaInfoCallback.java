/*
 * ResultCallback that refreshMeta registers when fetching meta; it passes each API result
 * unchecked to MetaInfoManager.handleMetaResponse, which does all validation.
 */
package com.kwai.buff.meta;

import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

final class MetaInfoCallback implements ResultCallback {

    private final MetaInfoManager manager;

    private MetaInfoCallback(MetaInfoManager manager) {
        this.manager = manager;
    }

    public static ResultCallback create(MetaInfoManager manager) {
        return new MetaInfoCallback(manager);
    }

    @Override
    public void onResult(ApiResult apiResult) {
        manager.handleMetaResponse(apiResult);
    }
}
