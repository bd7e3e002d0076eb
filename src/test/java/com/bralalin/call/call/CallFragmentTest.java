package com.bralalin.call.call;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.LoginData;
import com.bralalin.call.call.HomeCallSupport.Peer;
import com.google.gson.JsonObject;
import com.kwai.buff.R;
import com.kwai.buff.main.HomeActivity;
import com.tencent.ilivesdk.ILiveSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import server.BuffServer;

import static com.bralalin.call.call.HomeCallSupport.idle;
import static com.bralalin.call.call.HomeCallSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video call between the app (matched from Home) and the other user's side in the same room.
 * CallPresenter is instrumented so that its clock (System.currentTimeMillis) is the looper's: the
 * call's minute can then pass in the test without waiting for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralalin.call.call.CallPresenter")
public class CallFragmentTest {

    private BuffServer server;
    private ActivityController<HomeActivity> home;
    private HomeActivity activity;
    private int room;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        HomeCallSupport.prepareDevice();
        LoginData bob = HomeCallSupport.register(server, "13800000002", "小红");
        HomeCallSupport.register(server, "13800000001", "小明");
        HomeCallSupport.loginApp(server, "13800000001");
        home = HomeCallSupport.startHome();
        activity = home.get();
        room = HomeCallSupport.matchWith(server, activity, bob);
        peer = HomeCallSupport.joinCall(activity, bob, room);
    }

    @After
    public void tearDown() {
        HomeCallSupport.finish(home, peer);
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void addTimeAndCloseSendTheirCommandsToThePeer() {
        View addTime = activity.findViewById(R.id.btn_call_add_time);
        addTime.performClick();
        waitFor("add-time command", () -> peer.received.size() == 1, 5000);
        assertCommand(peer.commands().get(0), ICallService.MessageEntity.COMMAND_ADD_TIME);
        // One add-time at a time: the button waits for the other side's.
        assertFalse(addTime.isEnabled());

        activity.findViewById(R.id.btn_call_close).performClick();
        waitFor("hang-up command", () -> peer.received.size() == 2, 5000);
        assertCommand(peer.commands().get(1), ICallService.MessageEntity.COMMAND_HANG_UP);
        assertFalse(ILiveSDK.getInstance().getContextEngine().isEnterRoom());
        // Closed by the user: Home's bar comes back instead of a new match.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_call_close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.makeCall_img).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_match_container).getVisibility());
    }

    @Test
    public void theCountdownEndsTheCallOnceAndMatchingStartsAgain() {
        TextView countDown = activity.findViewById(R.id.countDown_tv);
        idle(500);
        assertEquals("59", countDown.getText().toString());

        // The rest of the minute (the looper's clock only).
        for (int i = 0; i < 60 && ILiveSDK.getInstance().getContextEngine().isEnterRoom(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse(ILiveSDK.getInstance().getContextEngine().isEnterRoom());
        idle(1000);
        List<JsonObject> commands = peer.commands();
        assertEquals(1, commands.size());
        assertCommand(commands.get(0), ICallService.MessageEntity.COMMAND_HANG_UP);
        // Time up is not the user's own close: Home goes straight on to the next match.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_match_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_call_close).getVisibility());
    }

    private void assertCommand(JsonObject command, int cmd) {
        assertEquals(cmd, command.get("cmd").getAsInt());
        assertEquals(room, command.get("room").getAsInt());
    }
}
