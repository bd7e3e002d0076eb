/*
 * Shared stateless callback that forwards a cancel-match result to the static
 * MatchFragment.onExitPoolResult, so one instance serves every request.
 */
package com.bralalin.call.match;

import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

final class ExitPoolCallback implements ResultCallback {
  private static final ExitPoolCallback INSTANCE = new ExitPoolCallback();

  private ExitPoolCallback() {
  }

  public static ResultCallback getInstance() {
    return INSTANCE;
  }

  @Override
  public void onResult(ApiResult apiResult) {
    MatchFragment.onExitPoolResult(apiResult);
  }
}
