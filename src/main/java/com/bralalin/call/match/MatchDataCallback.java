/*
 * Per-request callback that routes a find-match result back to the fragment that sent the request,
 * by calling that fragment's onMatchResult method.
 */
package com.bralalin.call.match;

import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

final class MatchDataCallback implements ResultCallback {
  private final MatchFragment fragment;

  private MatchDataCallback(MatchFragment fragment) {
    this.fragment = fragment;
  }

  public static ResultCallback create(MatchFragment fragment) {
    return new MatchDataCallback(fragment);
  }

  @Override
  public void onResult(ApiResult apiResult) {
    fragment.onMatchResult(apiResult);
  }
}
