/*
 * Runs APIRequester against a BuffServer while the account holds a token that the server does not
 * know. A call through APIRequester.request fails with UnauthorizedException, and the endpoint
 * wrappers built on it report failed results. requestRaw instead hands the server's 401 envelope
 * to onSuccess. The test subscribes to StringValue events on EventBus and expects one message for
 * each refused call, three in all. The subscription is registered after the server starts and
 * removed before stopServer logs out and restores the base URL.
 */
package com.bralalin.api;

import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.Method;
import com.bralalin.android.service.http.response.JsonResponseHandler;
import com.bralalin.android.service.reflect.TypeBuilder;
import com.bralalin.api.ApiTestSupport.Result;
import com.bralalin.api.dto.BuffDTO;
import com.bralalin.api.dto.MatchData;
import com.bralalin.api.dto.SignTLSData;
import com.bralalin.model.StringValue;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.account.UserAccount;
import com.kwai.buff.api.BuffApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.BuffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules every call rests on: an unknown token becomes a failure plus the invalid-token
 * message, while a raw request sees the server's answer as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class APIRequesterTest {

    private BuffServer server;
    /**
     * Filled from whatever thread posts the event and read by the test thread, so every access
     * locks on the list.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ApiTestSupport.stopServer(server);
    }

    /**
     * Collects every StringValue posted while the test runs.
     */
    @Subscribe
    public void onEvent(StringValue value) {
        synchronized (messages) {
            messages.add(value.value);
        }
    }

    @Test
    public void unknownTokenFailsTheCallAndPostsTheInvalidTokenMessage() {
        // Only the user id and token are set; the server has no session for this token.
        UserAccount stale = new UserAccount();
        stale.setUserId("10001");
        stale.setToken("no-such-token");
        AccountManager.getInstance().setAccount(stale);

        final Exception[] failure = new Exception[1];
        final Result<Object> done = new Result<>();
        HttpRequest request = new HttpRequest.HttpRequestBuilder().method(Method.GET)
                .url(ApiConfig.getBaseUrl() + "/sign").build();
        APIRequester.request(request, new JsonResponseHandler<BuffDTO<SignTLSData>>(
                TypeBuilder.newInstance(BuffDTO.class).addTypeParam(SignTLSData.class).build()) {
            @Override
            public void onSuccess(String path, BuffDTO<SignTLSData> data) {
                // Only success or failure matters here, so the result carries no data.
                done.onResult(new ApiResult<>(true));
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                failure[0] = ex;
                done.onResult(new ApiResult<>(false));
            }
        });
        assertFalse(done.await().isSuccess());
        // The failure carries the requester's own exception type, which callers can test for.
        assertTrue(failure[0] instanceof APIRequester.UnauthorizedException);

        // The endpoint wrappers turn it into a failed result.
        Result<SignTLSData> sign = new Result<>();
        // Both wrappers go through the token check, so each adds a failed result and one more
        // message.
        BuffApi.fetchTlsSign(sign);
        assertFalse(sign.await().isSuccess());
        Result<MatchData> match = new Result<>();
        MatchApi.findMatch(match);
        assertFalse(match.await().isSuccess());

        // A raw request has no token check: the 401 arrives as a parsed answer.
        final Result<Integer> raw = new Result<>();
        // The same request without the token check.
        APIRequester.requestRaw(request, new JsonResponseHandler<BuffDTO<SignTLSData>>(
                TypeBuilder.newInstance(BuffDTO.class).addTypeParam(SignTLSData.class).build()) {
            @Override
            public void onSuccess(String path, BuffDTO<SignTLSData> data) {
                ApiResult<Integer> result = new ApiResult<>(true);
                // The envelope's meta.code holds the server's code, which is 401 here.
                result.setData(data.meta.code);
                raw.onResult(result);
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                raw.onResult(new ApiResult<Integer>(false));
            }
        });
        assertEquals(Integer.valueOf(401), raw.await().getData());

        // One message per refused call, posted right after the failure; the raw one posts none.
        long deadline = System.currentTimeMillis() + 5000;
        while (messageCount() < 3 && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        synchronized (messages) {
            // Exactly three: request, fetchTlsSign and findMatch; the raw call adds none.
            assertEquals(3, messages.size());
            // The first message is the invalid-token text the app shows.
            assertEquals("登录已失效，请重新登录", messages.get(0));
        }
    }

    private int messageCount() {
        synchronized (messages) {
            return messages.size();
        }
    }
}
