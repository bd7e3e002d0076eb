/*
 * Forwards events to StatisticsAgent; the String map is accepted where a HashMap<String, ?> is
 * expected.
 */
package com.kwai.chat.components.stats;

import com.kwai.chat.components.statistics.StatisticsAgent;

import java.util.HashMap;

/**
 * Older name of {@link StatisticsAgent}.
 */
public class StatsAgent {

    public static void onEvent(String eventId) {
        StatisticsAgent.onEvent(eventId);
    }

    public static void onEvent(String eventId, HashMap<String, String> params) {
        StatisticsAgent.onEvent(eventId, params);
    }
}
