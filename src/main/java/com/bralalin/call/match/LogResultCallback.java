/*
 * Single shared callback that passes any API result to MatchFragment.logResult; it keeps no state,
 * so reusing one instance suffices.
 */
package com.bralalin.call.match;

import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

final class LogResultCallback implements ResultCallback {
  private static final LogResultCallback INSTANCE = new LogResultCallback();

  private LogResultCallback() {
  }

  public static ResultCallback getInstance() {
    return INSTANCE;
  }

  @Override
  public void onResult(ApiResult result) {
    MatchFragment.logResult(result);
  }
}
