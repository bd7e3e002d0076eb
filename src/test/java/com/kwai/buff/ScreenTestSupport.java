package com.kwai.buff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.kwai.buff.wxapi.WXEntryActivity;
import com.kwai.chat.components.core.utils.ClickUtils;
import com.kwai.chat.components.login.wechat.WxApiHolder;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the screen tests: run the main looper, wait for background work, lay a list out, find a
 * view by class, take the app's WeChat requests and hand it WeChat's answer, and forget the last click (Robolectric's clock starts again in every test, while
 * ClickUtils keeps the last click time in a static field and would drop the next test's tap).
 */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    public static void forgetLastClick() {
        try {
            Field last = ClickUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, -1000L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view as the user does, after the debounce window has passed. */
    public static void click(View view) {
        forgetLastClick();
        if (!view.performClick()) {
            fail("no click listener on " + view);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds, 10 s at most. */
    public static void waitUntil(BooleanSupplier done, String message) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            idle(10);
            if (System.currentTimeMillis() > deadline) {
                fail(message);
            }
        }
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * WeChat's answer as it reaches the app: through the SDK's channel to WXEntryActivity, which
     * hands it on and finishes.
     */
    public static void answerFromWeChat(Activity from, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = from.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(from, args);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
    }

    /**
     * The WeChat SDK only hands requests to the WeChat app: from now on an api records each request
     * in sent and takes it, as WeChat would; the rest goes to the SDK's api, which is returned.
     */
    public static IWXAPI recordWeChatRequests(List<BaseReq> sent) {
        IWXAPI sdkApi = WxApiHolder.getApi();
        WxApiHolder.setApi((IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    return method.invoke(sdkApi, args);
                }));
        return sdkApi;
    }
}
