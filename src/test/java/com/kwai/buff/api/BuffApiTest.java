/*
 * Calls BuffApi directly against a BuffServer started for each test; each call reports into a
 * Result that the test blocks on with await. The tests cover the SMS code and login sequence, the
 * meta fields, the effect resource list read the way the effect code reads it, how a login the
 * server refused differs from one that never reached it, and the parameters an order request
 * sends. Several tests also reach into the server to read the issued code, set the call window or
 * list the requests it received, so both sides are checked.
 */
package com.kwai.buff.api;

import com.bralalin.api.ApiResult;
import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.ApiTestSupport.Result;
import com.bralalin.api.dto.LoginData;
import com.bralalin.api.dto.MetaData;
import com.bralalin.api.dto.OrderData;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.account.UserAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import server.BuffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * BuffApi against the stand-in server: SMS login, meta, the effect resource list, and the login
 * and order rules the app relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class BuffApiTest {

    private static final String MOBILE = "13800000001";

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void smsLoginRefusesAWrongCodeAndKeepsTheTokenOfTheRightOne() {
        // Result takes the callback; await blocks until it has arrived and is called again below
        // to read the same outcome.
        Result<String> sent = new Result<>();
        BuffApi.requestMobileCode(MOBILE, sent);
        assertTrue(sent.await().isSuccess());
        assertEquals("验证码已发送", sent.await().getData());
        // The code is read from the server, which issued it, not guessed.
        String code = server.smsCode(MOBILE);
        assertNotNull(code);

        Result<LoginData> refused = new Result<>();
        // Whichever of the two fixed codes differs from the issued one is sent, so the refusal is
        // certain; the server's error code comes back through getExtra.
        BuffApi.login(code.equals("0000") ? "1111" : "0000", "sms", 80, MOBILE, refused);
        assertFalse(refused.await().isSuccess());
        assertEquals(40003, refused.await().getExtra());

        Result<LoginData> login = new Result<>();
        BuffApi.login(code, "sms", 80, MOBILE, login);
        assertTrue(login.await().isSuccess());
        LoginData data = login.await().getData();
        // The first login for this number creates the account, so isNew is true and the score that
        // was sent is stored on the user.
        assertTrue(data.isNew);
        assertEquals(80, data.user.getScore());

        // What LoginHelper does with the result.
        UserAccount account = new UserAccount();
        // The token is taken from p; AccountManager must hold it for the signed call below.
        account.setToken(data.p);
        account.setUserId(data.user.getId());
        AccountManager.getInstance().setAccount(account);
        AccountManager.getInstance().setProfile(data.user);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals(data.p, AccountManager.getInstance().getToken());
        assertEquals(data.user.getId(), AccountManager.getInstance().getUserId());
        // A new account has no name, avatar, gender or birthday yet.
        assertFalse(AccountManager.getInstance().isProfileComplete());

        // The kept token is what the next call carries: /sign answers only a known token.
        Result<com.bralalin.api.dto.SignTLSData> sign = new Result<>();
        // fetchTlsSign takes no token argument, so its success shows the token kept in
        // AccountManager was sent with it.
        BuffApi.fetchTlsSign(sign);
        assertTrue(sign.await().isSuccess());
        assertEquals(64, sign.await().getData().sig.length());
    }

    @Test
    public void metaCarriesTheCallWindowAndTheQrAddress() {
        // The window is set on the server before the call, so the values checked below can only
        // come from the meta response.
        server.chatStart = "20:00:00";
        server.chatEnd = "23:00:00";
        Result<MetaData> meta = new Result<>();
        BuffApi.fetchMeta(meta);
        assertTrue(meta.await().isSuccess());
        MetaData data = meta.await().getData();
        assertEquals("20:00:00", data.chat_start_time);
        assertEquals("23:00:00", data.chat_end_time);
        // The QR address is built from the server's own base URL, whichever port the server
        // picked.
        assertEquals(server.baseUrl() + "/qr.jpg", data.download_qr_url);
    }

    @Test
    public void onlineResourcesListEveryEffectWithItsZip() throws Exception {
        Result<Object> resources = new Result<>();
        BuffApi.fetchOnlineStatus(resources);
        assertTrue(resources.await().isSuccess());
        // Read as EffectManager reads it.
        JSONObject body = new JSONObject(resources.await().getData().toString());
        // list arrives as a JSON string inside data, so it is parsed a second time.
        JSONArray list = new JSONArray(body.getJSONObject("data").getString("list"));
        assertEquals(1, list.length());
        JSONObject heart = list.getJSONObject(0);
        assertEquals("heart", heart.getString("id"));
        assertEquals(server.baseUrl() + "/resource/heart.zip", heart.getString("zip"));
        assertEquals(server.baseUrl() + "/resource/heart/heart/heart_000.png", heart.getString("icon"));
    }

    @Test
    public void loginResultsTellServerRefusalsFromNetworkFailures() {
        Result<String> badNumber = new Result<>();
        // A malformed number is refused by the server, and its message comes back as data.
        BuffApi.requestMobileCode("12345", badNumber);
        assertFalse(badNumber.await().isSuccess());
        assertEquals("手机号码格式不正确", badNumber.await().getData());

        // A new account needs the pass score; an existing one logs in with any score.
        Result<LoginData> lowScore = new Result<>();
        // PASS_SCORE - 1 is one below the bar, so this new account is refused with 40005 in extra.
        BuffApi.login("wx-token", "wechat", BuffServer.PASS_SCORE - 1, null, lowScore);
        assertFalse(lowScore.await().isSuccess());
        assertEquals(40005, lowScore.await().getExtra());
        Result<LoginData> first = new Result<>();
        BuffApi.login("wx-token", "wechat", BuffServer.PASS_SCORE, null, first);
        assertTrue(first.await().getData().isNew);
        Result<LoginData> again = new Result<>();
        // Score 0 still succeeds because this token already has an account, and the same user id
        // comes back.
        BuffApi.login("wx-token", "wechat", 0, null, again);
        assertTrue(again.await().isSuccess());
        assertFalse(again.await().getData().isNew);
        assertEquals(first.await().getData().user.getId(), again.await().getData().user.getId());

        // With the server stopped, the failure has no extra: a null extra is what tells a network
        // failure from a refusal.
        server.stop();
        Result<LoginData> offline = new Result<>();
        BuffApi.login("wx-token", "wechat", 80, null, offline);
        assertFalse(offline.await().isSuccess());
        assertNull(offline.await().getExtra());
    }

    @Test
    public void orderSendsTheTokenAndTheUserIdAndCountsSubscribers() {
        // The login leaves the account signed in; the order request's p and userId are checked
        // against it below.
        LoginData user = ApiTestSupport.loginBySms(server, MOBILE, 80);
        Result<OrderData> order = new Result<>();
        BuffApi.fetchOrder(order);
        ApiResult<OrderData> result = order.await();
        assertTrue(result.isSuccess());
        // count is a string; on this test's own server it is 1.
        assertEquals("1", result.getData().count);

        // The server records the parameters of each request it receives, so entry 0 holds this
        // call's map.
        List<Object> received = server.records("/chat/order");
        Map<?, ?> params = (Map<?, ?>) received.get(0);
        assertEquals(user.p, params.get("p"));
        assertEquals(user.user.getId(), params.get("userId"));
        assertEquals("android", params.get("platform"));
        assertNotNull(params.get("deviceId"));
    }
}
