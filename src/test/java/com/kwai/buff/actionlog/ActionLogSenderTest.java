/*
 * Tests that action-log events survive a server outage. Events go through StatisticsAgent to
 * ActionLogSender, which either posts them to /actionlog or keeps them in StatisticHelper's table.
 * setUp starts a new server, cuts the static agent list down to this run's sender and empties the
 * table, so each test begins with one sender and no stored events. The test logs in, stops the
 * server so that one event is stored, starts a server again and sends a second event, then checks
 * both posted records in order.
 */
package com.kwai.buff.actionlog;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.LoginData;
import com.google.gson.JsonObject;
import com.kwai.buff.statistics.StatisticHelper;
import com.kwai.buff.version.VersionManager;
import com.kwai.chat.components.statistics.StatisticsAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import server.BuffServer;

import static com.kwai.buff.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionLogSenderTest {

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        // This runs before any event is raised; otherwise senders left from earlier starts would
        // also receive this test's events.
        keepThisAppsAgentOnly();
        StatisticHelper.clear();
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    /**
     * With the server down an event is kept in the statistic table; once it is up again the next
     * event sends both in one batch and the table is emptied.
     */
    @Test
    public void offlineEventIsKeptAndSentLater() throws Exception {
        LoginData login = ApiTestSupport.loginBySms(server, "13800000005", 90);
        // The server stops after login, so the stored event still has the user id checked below.
        server.stop();
        StatisticsAgent.onEvent("user_login_out");
        waitUntil(() -> StatisticHelper.loadAll().size() == 1, "event not stored");
        assertEquals("user_login_out", StatisticHelper.loadAll().get(0).getEventId());

        // The field is reassigned so that tearDown stops this new instance.
        server = ApiTestSupport.startServer();
        HashMap<String, Object> params = new HashMap<>();
        params.put("duration", 42);
        StatisticsAgent.onEvent("upload_chat_info", params);
        // Also waiting for the table to be empty shows the stored event was removed only once it
        // had been sent.
        waitUntil(() -> server.records("/actionlog").size() == 2 && StatisticHelper.loadAll().isEmpty(),
                "stored event not sent");

        List<Object> sent = server.records("/actionlog");
        JsonObject first = (JsonObject) sent.get(0);
        JsonObject second = (JsonObject) sent.get(1);
        assertEquals("user_login_out", first.get("act").getAsString());
        assertEquals(login.user.getId(), first.get("uid").getAsString());
        assertEquals(VersionManager.getInstance().getVersionName(), first.get("appVersion").getAsString());
        // An event raised without params has no val field, while the second event carries its map
        // as val.
        assertFalse(first.has("val"));
        assertEquals("upload_chat_info", second.get("act").getAsString());
        assertEquals(42, second.getAsJsonObject("val").get("duration").getAsInt());
    }

    /**
     * Each test's application start registers one more sender in the static agent list (one
     * process, many starts); only the one of this test's start stays, as in the app.
     */
    @SuppressWarnings("unchecked")
    private static void keepThisAppsAgentOnly() throws Exception {
        Field field = StatisticsAgent.class.getDeclaredField("agents");
        field.setAccessible(true);
        List<StatisticsAgent.Agent> agents = (List<StatisticsAgent.Agent>) field.get(null);
        // If the newest agent is not an ActionLogSender, the test stops here rather than sending
        // events to an agent of another kind.
        StatisticsAgent.Agent last = agents.get(agents.size() - 1);
        assertTrue(last instanceof ActionLogSender);
        // retainAll with a one-element set removes the older entries in place, keeping the same
        // static list object the agent reads.
        agents.retainAll(java.util.Collections.singleton(last));
    }
}
