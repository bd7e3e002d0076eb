/*
 * Checks WBProxy's two Weibo share paths under Robolectric, with a ShareResults subscriber
 * collecting the codes posted on the event bus. A picture share is carried as far as the SDK's
 * answer, which is replayed into the proxy through newIntent. A web share whose image fetch gets a
 * 404 from a local HttpServer must end the proxy without sharing or posting anything.
 */
package com.kwai.chat.share.platform.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.data.WebInfo;
import com.kwai.chat.share.holder.ShareResults;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WBProxyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ShareResults results = new ShareResults();
    private Activity screen;

    @Before
    public void setUp() {
        results.register();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        results.unregister();
    }

    @Test
    public void pictureSharedToWeiboComesBackAsAFailureResult() throws Exception {
        PicInfo picInfo = new PicInfo();
        picInfo.setImageUrl(tmp.newFile("face_share.jpg").getPath());
        WBProxy.launchWeiboShare(picInfo, screen);
        ActivityController<WBProxy> controller =
                Robolectric.buildActivity(WBProxy.class, shadowOf(screen).getNextStartedActivity()).create();

        // The Weibo SDK answers the share with an intent to the sharing activity.
        Intent answer = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(answer);
        // Handing the SDK's intent back as a new intent is how the proxy learns the share outcome.
        controller.newIntent(answer);

        // That outcome is posted once, as the failure code 2.
        assertEquals(Collections.singletonList(2), results.values);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void webShareWhoseImageCannotBeFetchedEndsTheProxy() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the image
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            WebInfo webInfo = new WebInfo();
            webInfo.setTitle("颜值");
            webInfo.setActionUrl("http://127.0.0.1/page");
            webInfo.setImageUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
            WBProxy.launchWeiboShare(webInfo, screen);
            WBProxy proxy = Robolectric.buildActivity(WBProxy.class, shadowOf(screen).getNextStartedActivity())
                    .create().get();

            // The proxy finishes only after the failed fetch, so the main looper is idled every 10
            // ms for up to 5 seconds until it does.
            long end = System.currentTimeMillis() + 5000;
            while (!proxy.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(proxy.isFinishing());
            // No activity was started from the proxy, so the SDK was never handed a share.
            assertNull("nothing was shared", shadowOf(proxy).getNextStartedActivity());
            // A failed image fetch posts no result code at all.
            assertTrue(results.values.isEmpty());
        } finally {
            // stop(0) closes the server at once, and because it runs in finally it does so even
            // when an assertion fails.
            server.stop(0);
        }
    }
}
