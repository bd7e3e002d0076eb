/*
 * Logs two users in by SMS against BuffServer in setUp, with scores 80 and 70, and plays both
 * sides of a match by swapping AccountManager's account before each MatchApi call. The first test
 * checks the order of a match: the first finder waits, the second is matched with the first and
 * takes ROLE_OUT, and the first's next find returns the same room with ROLE_IN. The second test
 * checks that a cancelled wait leaves the other user alone. It also checks that chat hours set
 * later than now make findMatch fail with timeToChat false and a message.
 */
package com.bralalin.api;

import com.bralalin.api.ApiTestSupport.Result;
import com.bralalin.api.dto.LoginData;
import com.bralalin.api.dto.MatchData;
import com.bralalin.call.pojo.ChatInfo;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.account.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import server.BuffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MatchApi against the stand-in server. The app holds one account; two devices are played by
 * switching AccountManager's account between the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchApiTest {

    private BuffServer server;
    private LoginData alice;
    private LoginData bob;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        alice = ApiTestSupport.loginBySms(server, "13800000001", 80);
        bob = ApiTestSupport.loginBySms(server, "13800000002", 70);
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void twoWaitingUsersAreMatchedWithEachOther() {
        // While alice waits, the call is reported as a failure, yet it still carries data, with
        // timeToChat true.
        ApiResult<MatchData> waiting = find(alice);
        assertFalse(waiting.isSuccess());
        assertTrue(waiting.getData().timeToChat);

        ApiResult<MatchData> found = find(bob);
        assertTrue(found.isSuccess());
        assertEquals(alice.user.getId(), found.getData().opposite.getUser().getId());
        assertEquals(bob.user.getId(), found.getData().my.getUser().getId());
        // The user whose find completes the match gets ROLE_OUT.
        assertEquals(ChatInfo.ROLE_OUT, found.getData().my.getRole());

        ApiResult<MatchData> matched = find(alice);
        assertTrue(matched.isSuccess());
        assertEquals(bob.user.getId(), matched.getData().opposite.getUser().getId());
        // The opposite's score is the 70 bob logged in with.
        assertEquals(70, matched.getData().opposite.getUser().getScore());
        assertEquals(ChatInfo.ROLE_IN, matched.getData().my.getRole());
        // Both sides are put in the same room.
        assertEquals(found.getData().room_id, matched.getData().room_id);
    }

    @Test
    public void cancelledAndClosedHoursFindNobody() {
        // alice starts waiting, then cancels as herself.
        find(alice);
        use(alice);
        Result<Object> cancel = new Result<>();
        MatchApi.cancelMatch(cancel);
        assertTrue(cancel.await().isSuccess());
        // A second cancel with a null callback; the test only needs it not to throw.
        MatchApi.cancelMatch(null);
        ApiResult<MatchData> alone = find(bob);
        assertFalse(alone.isSuccess());
        // With alice's wait cancelled, bob finds no opposite and is left waiting.
        assertNull(alone.getData().opposite);

        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm:ss");
        // The chat window starts two hours from now, so the current time lies outside it.
        server.chatStart = LocalTime.now().plusHours(2).format(format);
        server.chatEnd = LocalTime.now().plusHours(3).format(format);
        ApiResult<MatchData> closed = find(alice);
        assertFalse(closed.isSuccess());
        assertFalse(closed.getData().timeToChat);
        assertNotNull(closed.getData().timeToChatMessage);
    }

    /**
     * Switches to the user's account first, because MatchApi sends whichever account is current,
     * then blocks until the result arrives.
     */
    private ApiResult<MatchData> find(LoginData user) {
        use(user);
        Result<MatchData> result = new Result<>();
        MatchApi.findMatch(result);
        return result.await();
    }

    /**
     * Sets only the token and user id, which is enough for the server to tell the two users apart.
     */
    private static void use(LoginData user) {
        UserAccount account = new UserAccount();
        account.setToken(user.p);
        account.setUserId(user.user.getId());
        AccountManager.getInstance().setAccount(account);
    }
}
