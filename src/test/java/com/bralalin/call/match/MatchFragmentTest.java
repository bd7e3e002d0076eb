/*
 * Checks random matching started from Home's make-call button against BuffServer: success when a
 * second user is already waiting in the pool, failure without a location fix, and failure outside
 * the server's call hours with the subscribe dialog. setUp only starts the server and prepares the
 * device, so each test can change server fields or system properties before it registers, logs in
 * and opens Home. tearDown ends any call and Home through HomeCallSupport.finish and then stops
 * the server; peer and home may still be null there.
 */
package com.bralalin.call.match;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.LoginData;
import com.bralalin.call.call.HomeCallSupport;
import com.bralalin.call.call.HomeCallSupport.Peer;
import com.bralalin.view.cropimage.ConfirmDialog;
import com.kwai.buff.R;
import com.kwai.buff.ScreenTestSupport;
import com.kwai.buff.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import server.BuffServer;

import static com.bralalin.call.call.HomeCallSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Random match from Home's make-call button against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchFragmentTest {

    private BuffServer server;
    private ActivityController<HomeActivity> home;
    /**
     * Set only by the test that reaches the call; finish skips a null peer.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        HomeCallSupport.prepareDevice();
    }

    @After
    public void tearDown() {
        HomeCallSupport.finish(home, peer);
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void twoWaitingUsersMeetInOneRoomAndTheCallShowsThePeer() throws Exception {
        // The other user registers first, and matchWith later puts that user in the pool before
        // the app taps make-call.
        LoginData bob = HomeCallSupport.register(server, "13800000002", "小红");
        HomeCallSupport.register(server, "13800000001", "小明");
        HomeCallSupport.loginApp(server, "13800000001");
        home = HomeCallSupport.startHome();
        HomeActivity activity = home.get();
        // The other user's device is waiting in the pool when the app starts matching.
        int room = HomeCallSupport.matchWith(server, activity, bob);
        // After the match the card shows the other user's name.
        TextView matchedName = activity.findViewById(R.id.tv_match_user_name);
        assertEquals(View.VISIBLE, matchedName.getVisibility());
        assertEquals("小红", matchedName.getText().toString());
        // The other device's next poll finds it matched into the same room.
        assertEquals(room, HomeCallSupport.find(server, bob).get("room_id").getAsInt());

        // The other side enters and one frame is drawn, so the call screen replaces the match
        // card.
        peer = HomeCallSupport.joinCall(activity, bob, room);
        TextView callName = activity.findViewById(R.id.tv_call_user_name);
        assertEquals(View.VISIBLE, callName.getVisibility());
        assertEquals("小红", callName.getText().toString());
        // The match card has made way for the call.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_match_container).getVisibility());
    }

    @Test
    public void withoutALocationFixMatchingEndsWithTheToast() throws Exception {
        // With this property set to none the app gets no location fix; the finally block clears
        // it, so later tests in the same JVM are not affected.
        System.setProperty("buff.location.lat", "none");
        try {
            HomeCallSupport.register(server, "13800000001", "小明");
            HomeCallSupport.loginApp(server, "13800000001");
            home = HomeCallSupport.startHome();
            HomeActivity activity = home.get();
            HomeCallSupport.tapMakeCall(activity);

            // Waits up to 10 s for the app's location-failure toast text.
            waitFor("location toast", () -> "定位失败，请检查定位权限".equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.makeCall_img).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.rl_match_container).getVisibility());
            // The 30-second match timeout ended with the match: no later toast.
            int toasts = ShadowToast.shownToastCount();
            // 31 s of looper time runs one second past the 30-second match timeout; no new toast
            // may appear in that time.
            ScreenTestSupport.idle(31000);
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            System.clearProperty("buff.location.lat");
        }
    }

    @Test
    public void outsideTheCallHoursTheFailureDialogSubscribes() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm:ss");
        // The call window opens two hours from now and closes an hour later, so now is always
        // outside it; LocalTime wraps at midnight, so at 23:00 the window runs 01:00 to 02:00,
        // still not including now.
        server.chatStart = LocalTime.now().plusHours(2).format(format);
        server.chatEnd = LocalTime.now().plusHours(3).format(format);
        LoginData me = HomeCallSupport.register(server, "13800000001", "小明");
        HomeCallSupport.loginApp(server, "13800000001");
        home = HomeCallSupport.startHome();
        HomeActivity activity = home.get();
        HomeCallSupport.tapMakeCall(activity);

        // Waits for a ConfirmDialog that is actually showing, not just created.
        waitFor("failure dialog", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm button carries the subscribe text from the string resource.
        TextView subscribe = dialog.findViewById(R.id.dialog_confirm);
        assertEquals(activity.getString(R.string.match_subscriber), subscribe.getText().toString());
        // Matching has ended behind the dialog: the bar's make-call button is back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.makeCall_img).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_match_container).getVisibility());

        // Subscribing sends exactly one /chat/order request, and its userId is the app's own user;
        // the dialog closes afterwards.
        subscribe.performClick();
        waitFor("/chat/order", () -> server.records("/chat/order").size() == 1, 5000);
        assertEquals(me.user.getId(), ((Map<?, ?>) server.records("/chat/order").get(0)).get("userId"));
        assertFalse(dialog.isShowing());
    }
}
