package com.bralalin.api;

import android.os.Looper;

import com.bralalin.api.dto.LoginData;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.account.UserAccount;
import com.kwai.buff.api.BuffApi;

import java.io.IOException;

import server.BuffServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the API tests: the stand-in server with the app pointed at it, one callback's result, and a
 * login as the app's LoginHelper does it.
 */
public class ApiTestSupport {

    /** The address the build gives every test (a closed port on this machine), restored after each server. */
    private static final String IDLE_BASE_URL = System.getProperty("buff.api.baseUrl");

    /** Starts the stand-in server on a free port and points ApiConfig at it. */
    public static BuffServer startServer() throws IOException {
        BuffServer server = BuffServer.start(0);
        System.setProperty("buff.api.baseUrl", server.baseUrl());
        return server;
    }

    public static void stopServer(BuffServer server) {
        AccountManager.getInstance().logout();
        if (IDLE_BASE_URL == null) {
            System.clearProperty("buff.api.baseUrl");
        } else {
            System.setProperty("buff.api.baseUrl", IDLE_BASE_URL);
        }
        server.stop();
    }

    /** Requests an SMS code, logs in with it and keeps account and profile as LoginHelper does. */
    public static LoginData loginBySms(BuffServer server, String mobile, int score) {
        Result<String> sent = new Result<>();
        BuffApi.requestMobileCode(mobile, sent);
        assertTrue(sent.await().isSuccess());
        Result<LoginData> login = new Result<>();
        BuffApi.login(server.smsCode(mobile), "sms", score, mobile, login);
        LoginData data = login.await().getData();
        UserAccount account = new UserAccount();
        account.setToken(data.p);
        account.setUserId(data.user.getId());
        AccountManager.getInstance().setAccount(account);
        AccountManager.getInstance().setProfile(data.user);
        return data;
    }

    /** Keeps the one result a call delivers; await runs the main looper until it comes (10 s at most). */
    public static class Result<T> implements ResultCallback<T> {
        private volatile ApiResult<T> result;
        private volatile int calls;

        @Override
        public void onResult(ApiResult<T> result) {
            this.result = result;
            calls++;
        }

        public ApiResult<T> await() {
            long deadline = System.currentTimeMillis() + 10000;
            while (calls == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) {
                    fail("no result within 10 s");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return result;
        }
    }
}
