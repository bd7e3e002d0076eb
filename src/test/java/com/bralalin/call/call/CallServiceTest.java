/*
 * Checks what the app's call service does with the other user's side of the call. setUp registers
 * two users, logs the app in as one of them, opens Home and matches both into one room; each test
 * then decides for itself whether the peer enters. One test sends commands through Peer.send and
 * checks the button, the countdown and Home's return to matching; the other never lets the peer in
 * and moves the main looper's clock past ten seconds. tearDown ends the call and clears
 * ICallService.instance, so each test starts with no room.
 */
package com.bralalin.call.call;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.LoginData;
import com.bralalin.call.call.HomeCallSupport.Peer;
import com.kwai.buff.R;
import com.kwai.buff.main.HomeActivity;
import com.tencent.ilivesdk.ILiveSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.BuffServer;

import static com.bralalin.call.call.HomeCallSupport.idle;
import static com.bralalin.call.call.HomeCallSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the call service does with the other side: its commands (for this room only), and its
 * absence.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private BuffServer server;
    private ActivityController<HomeActivity> home;
    private HomeActivity activity;
    private LoginData me;
    private LoginData bob;
    private int room;
    /**
     * Stays null in the test where the other side never enters; finish skips a null peer.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        HomeCallSupport.prepareDevice();
        // The other user registers first so that both have complete profiles before the app logs
        // in as the second one.
        bob = HomeCallSupport.register(server, "13800000002", "小红");
        me = HomeCallSupport.register(server, "13800000001", "小明");
        HomeCallSupport.loginApp(server, "13800000001");
        home = HomeCallSupport.startHome();
        activity = home.get();
        // matchWith puts the other user in the pool and returns the room the app's side entered.
        room = HomeCallSupport.matchWith(server, activity, bob);
    }

    @After
    public void tearDown() {
        HomeCallSupport.finish(home, peer);
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void thePeersCommandsCountForThisRoomOnly() {
        // The peer enters only in this test.
        peer = HomeCallSupport.joinCall(activity, bob, room);
        View addTime = activity.findViewById(R.id.btn_call_add_time);
        TextView countDown = activity.findViewById(R.id.countDown_tv);
        addTime.performClick();
        assertFalse(addTime.isEnabled());

        // A late command of another call changes nothing.
        peer.send(me.user.getId(), ICallService.MessageEntity.COMMAND_ADD_TIME, room + 1);
        // 300 ms gives the main looper time to handle the command for another room; the button
        // must still be disabled afterwards.
        idle(300);
        assertFalse(addTime.isEnabled());

        // The other side's add-time: 20 s more on this side too, and the button is free again.
        peer.send(me.user.getId(), ICallService.MessageEntity.COMMAND_ADD_TIME, room);
        waitFor("add-time answered", addTime::isEnabled, 3000);
        idle(300);
        // The countdown only goes down, so the check accepts anything from 91 to 100 to allow for
        // the seconds already spent in the call.
        int left = Integer.parseInt(countDown.getText().toString());
        assertTrue("seconds left " + left, left > 90 && left <= 100);

        // The other side hangs up: this side leaves and Home matches again.
        peer.send(me.user.getId(), ICallService.MessageEntity.COMMAND_HANG_UP, room);
        // The hang-up must take the app's side out of the room within 3 s.
        waitFor("call ended", () -> !ILiveSDK.getInstance().getContextEngine().isEnterRoom(), 3000);
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_call_close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_match_container).getVisibility());
    }

    @Test
    public void anOppositeThatNeverEntersEndsTheCallAfterTenSeconds() {
        // Nine seconds of looper time without the peer: the app's side is still in the room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ILiveSDK.getInstance().getContextEngine().isEnterRoom());
        // Another 1.1 s takes the looper's clock to 10.1 s, just past the ten-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        idle(100);
        assertFalse(ILiveSDK.getInstance().getContextEngine().isEnterRoom());
        // The call service reports room -1 once it has left.
        assertEquals(-1, ICallService.getInstance().getRoomId());
        // Not the user's own close: Home goes on to the next match.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_match_container).getVisibility());
    }
}
