package com.kwai.chat.components.statistics;

/**
 * Older name of {@link StatisticsAgent}.
 */
public class StatisticsUtils {

    public static void onEvent(String eventId) {
        StatisticsAgent.onEvent(eventId);
    }
}
