/*
 * Holds a match's room_id, both sides' ChatInfo, ordering and time-to-chat flags, and the message
 * that goes with each flag.
 */
package com.bralalin.api.dto;

import com.bralalin.call.pojo.ChatInfo;

public class MatchData {

    public int room_id;
    public ChatInfo my;
    public ChatInfo opposite;
    public boolean isOrdered;
    public String orderMessage;
    public boolean timeToChat;
    public String timeToChatMessage;
}
