/*
 * Immutable event pairing a room id with both sides' ChatInfo; MatchFragment.onMatched posts it
 * after a successful match.
 */
package com.bralalin.call.event;

import com.bralalin.call.pojo.ChatInfo;

public class MatchedEvent {
  public final int roomId;
  public final ChatInfo my;
  public final ChatInfo opposite;

  public MatchedEvent(int roomId, ChatInfo my, ChatInfo opposite) {
    this.roomId = roomId;
    this.my = my;
    this.opposite = opposite;
  }
}
