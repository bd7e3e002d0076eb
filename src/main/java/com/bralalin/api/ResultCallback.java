/*
 * Single-method callback through which the API classes report each outcome.
 */
package com.bralalin.api;

public interface ResultCallback<T> {
    void onResult(ApiResult<T> result);
}
