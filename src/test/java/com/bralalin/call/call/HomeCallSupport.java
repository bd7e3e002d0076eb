package com.bralalin.call.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.bralalin.api.ApiResult;
import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.ApiTestSupport.Result;
import com.bralalin.api.UserApi;
import com.bralalin.api.dto.LoginData;
import com.bralalin.call.pojo.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kwai.buff.R;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.login.LoginHelper;
import com.kwai.buff.main.HomeActivity;
import com.tencent.TIMElem;
import com.tencent.TIMMessage;
import com.tencent.callsdk.ILVCallOption;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.data.msg.ILiveTextMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BuffServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the match and call tests: two users with complete profiles on the stand-in server, the app
 * logged in as one of them and showing Home, and the other user's side of the call (a second
 * ILiveSDK in the same process).
 */
public final class HomeCallSupport {

    private HomeCallSupport() {
    }

    /**
     * Grants everything Home and the match ask for, so no permission dialog stops the flow, and
     * keeps frames from moving the clock: Home's looping animations would otherwise run it ahead
     * of the real-time timers (match polling, OkHttp).
     */
    public static void prepareDevice() {
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Registers a user with a name and an uploaded avatar (a complete profile, as Home expects);
     * the app's account is this user's afterwards.
     */
    public static LoginData register(BuffServer server, String mobile, String name) throws IOException {
        LoginData login = ApiTestSupport.loginBySms(server, mobile, 80);
        File avatar = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Result<String> upload = new Result<>();
        UserApi.uploadImage(avatar, 8, 8, upload);
        Result<UserInfo> update = new Result<>();
        UserApi.updateUser(upload.await().getData(), name, 1000L, null, "北京", 1, null, update);
        assertTrue(update.await().isSuccess());
        login.user = update.await().getData();
        return login;
    }

    /**
     * The other user's device asks /chat/find once with its own token (plain HTTP, the app's
     * account being another user's); returns the answer's data.
     */
    public static JsonObject find(BuffServer server, LoginData user) throws IOException {
        URL url = new URL(server.baseUrl() + "/chat/find?latitude=39.9&longitude=116.4&p=" + user.p);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            return new Gson().fromJson(body, JsonObject.class).getAsJsonObject("data");
        } finally {
            connection.disconnect();
        }
    }

    /** Puts the other user in the match pool, as its device's first /chat/find does. */
    public static void enterPool(BuffServer server, LoginData user) throws IOException {
        JsonObject data = find(server, user);
        assertTrue(data.toString(), data.get("timeToChat").getAsBoolean() && !data.has("room_id"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Logs the app in as LoginHelper does after the SMS code (account, signature, live SDK). */
    public static void loginApp(BuffServer server, String mobile) {
        Result<String> sent = new Result<>();
        BuffApi.requestMobileCode(mobile, sent);
        assertTrue(sent.await().isSuccess());
        final boolean[] ok = new boolean[1];
        Result<Object> done = new Result<>();
        LoginHelper.login(server.smsCode(mobile), "sms", 80, mobile, new LoginHelper.LoginCallback() {
            @Override
            public void onError(int resId) {
                done.onResult(new ApiResult<>(false));
            }

            @Override
            public void onSuccess() {
                ok[0] = true;
                done.onResult(new ApiResult<>(true));
            }
        });
        done.await();
        assertTrue("app login", ok[0]);
    }

    /** Opens Home as the app does (HomeActivity.start from an activity, no splash). */
    public static ActivityController<HomeActivity> startHome() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HomeActivity.start(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle(300);
        return home;
    }

    /** Taps the bottom bar's centre (make-call) button. */
    public static void tapMakeCall(HomeActivity home) {
        home.findViewById(R.id.makeCall_img).performClick();
        idle(10);
    }

    /**
     * With the other user waiting in the pool, taps make-call and waits until the match has put
     * the app's side into the room; returns the room.
     */
    public static int matchWith(BuffServer server, HomeActivity home, LoginData other) throws IOException {
        enterPool(server, other);
        tapMakeCall(home);
        waitFor("app side in the matched room", () -> ICallService.getInstance().getRoomId() != -1, 10000);
        return ICallService.getInstance().getRoomId();
    }

    /**
     * The other user's side enters the room and the app's preview puts out one camera frame, as
     * PreviewRenderer does once the call draws: the call screen then shows its controls.
     */
    public static Peer joinCall(HomeActivity home, LoginData other, int room) {
        Peer peer = new Peer(other.user.getId());
        peer.enter(room);
        int size = 640 * 480 * 3 / 2;
        callFragment(home).onOutputFrame(new byte[size], size, 640, 480);
        waitFor("call controls", () -> home.findViewById(R.id.btn_call_close).getVisibility() == View.VISIBLE, 5000);
        return peer;
    }

    /**
     * Ends a test's call and Home, and leaves what a new process would start from: the app's side
     * in no room and a new call service (the shared one keeps its last room).
     */
    public static void finish(ActivityController<HomeActivity> home, Peer peer) {
        if (peer != null) {
            peer.exit();
        }
        if (home != null) {
            home.pause().stop().destroy();
        }
        new Peer(ILiveSDK.getInstance()).exit();
        ICallService.instance = null;
    }

    public static CallFragment callFragment(HomeActivity home) {
        return (CallFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_call_container);
    }

    /**
     * Runs the main looper in step with the clock (background timers and OkHttp run on real time)
     * until the condition holds; fails after timeoutMs.
     */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("not within " + timeoutMs + " ms: " + what);
            }
            idle(10);
        }
    }

    /** Runs the main looper for ms of its clock, in 10 ms steps that also pass on the real clock. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The other user's side of a call: its own live SDK, entering the app's room. */
    public static class Peer {
        public final ILiveSDK sdk;
        public final String id;
        /** Texts of the C2C messages this side received. */
        public final List<String> received = new ArrayList<>();

        public Peer(String id) {
            this.sdk = new ILiveSDK();
            this.id = id;
            sdk.getConversationEngine().addMessageListener(msgs -> {
                for (TIMMessage msg : msgs) {
                    for (int i = 0; i < msg.getElementCount(); i++) {
                        TIMElem elem = msg.getElement(i);
                        received.add(new ILiveTextMessage(elem).getText());
                    }
                }
                return false;
            });
        }

        /** An existing side (the app's), only to take it out of its room. */
        Peer(ILiveSDK sdk) {
            this.sdk = sdk;
            this.id = null;
        }

        /** The commands (cmd, room) among the received messages, in order. */
        public List<JsonObject> commands() {
            List<JsonObject> commands = new ArrayList<>();
            for (String text : received) {
                commands.add(new Gson().fromJson(text, JsonObject.class));
            }
            return commands;
        }

        /** Sends a call command to the user as the other side of the call does. */
        public void send(String to, int cmd, int room) {
            JsonObject command = new JsonObject();
            command.addProperty("cmd", cmd);
            command.addProperty("room", room);
            TIMMessage message = new TIMMessage();
            message.addElement(new ILiveTextMessage(command.toString()).getTIMElem());
            sdk.getConversationEngine().sendOnlineC2CMessage(to, message, null);
        }

        public void enter(int room) {
            Boolean[] entered = new Boolean[1];
            sdk.getContextEngine().enterRoom(room, new ILVCallOption(id), callback(entered));
            waitFor("peer in room " + room, () -> entered[0] != null, 5000);
            assertTrue("peer enters room " + room, entered[0]);
        }

        public void exit() {
            if (sdk.getContextEngine().isEnterRoom()) {
                Boolean[] left = new Boolean[1];
                sdk.getContextEngine().exitRoom(callback(left));
                waitFor("peer out of the room", () -> left[0] != null, 5000);
            }
        }

        private static ILiveCallBack callback(final Boolean[] result) {
            return new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                    result[0] = true;
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    result[0] = false;
                }
            };
        }
    }
}
