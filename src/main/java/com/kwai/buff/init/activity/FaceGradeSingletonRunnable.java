/*
 * Posts a new LoadTraceDataEvent through EventBusHelper each time it runs. It holds no state, so
 * the one shared instance can serve every caller.
 */
package com.kwai.buff.init.activity;

import com.kwai.buff.event.LoadTraceDataEvent;
import com.kwai.chat.components.eventbus.EventBusHelper;

final class FaceGradeSingletonRunnable implements Runnable {
  private static final FaceGradeSingletonRunnable instance = new FaceGradeSingletonRunnable();

  private FaceGradeSingletonRunnable() {
  }

  public static Runnable getInstance() {
    return instance;
  }

  @Override
  public void run() {
    EventBusHelper.post(new LoadTraceDataEvent());
  }
}
