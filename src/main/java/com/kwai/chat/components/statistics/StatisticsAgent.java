/*
 * Fans page resume, page pause and events out to every registered Agent, in registration order.
 * There is no way to unregister.
 */
package com.kwai.chat.components.statistics;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 统计入口：把页面和事件转发给所有注册的统计实现
 */
public final class StatisticsAgent {

    /**
     * One statistics backend, such as the action log sender.
     */
    public interface Agent {
        void onResume(Context context);

        void onPause(Context context);

        void onEvent(String eventId);

        void onEvent(String eventId, HashMap<String, ?> params);
    }

    /**
     * A copy-on-write list: each loop walks a snapshot, so an agent registered during a dispatch
     * receives only later calls.
     */
    private static final List<Agent> agents = new CopyOnWriteArrayList<>();

    private StatisticsAgent() {
    }

    /**
     * Registering the same agent twice has no effect.
     */
    public static void register(Agent agent) {
        // contains compares with equals, so an equal agent counts as a duplicate; null is ignored.
        if (agent != null && !agents.contains(agent)) {
            agents.add(agent);
        }
    }

    public static void onResume(Context context) {
        for (Agent agent : agents) {
            agent.onResume(context);
        }
    }

    public static void onPause(Context context) {
        for (Agent agent : agents) {
            agent.onPause(context);
        }
    }

    public static void onEvent(String eventId) {
        for (Agent agent : agents) {
            agent.onEvent(eventId);
        }
    }

    public static void onEvent(String eventId, HashMap<String, ?> params) {
        // params is passed on as is, the same map to every agent.
        for (Agent agent : agents) {
            agent.onEvent(eventId, params);
        }
    }
}
