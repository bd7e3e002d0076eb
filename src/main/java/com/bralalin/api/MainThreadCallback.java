/*
 * Re-posts each result to the main handler, so deliverResult always runs later on the main thread,
 * even when onResult is already called there.
 */
package com.bralalin.api;

import com.kwai.chat.components.context.GlobalContext;

public abstract class MainThreadCallback<T> implements ResultCallback<T> {
    @Override
    public void onResult(final ApiResult<T> result) {
        GlobalContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                deliverResult(result);
            }
        });
    }

    protected abstract void deliverResult(ApiResult<T> result);
}
