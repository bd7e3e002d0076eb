/*
 * Drives QQProxy under Robolectric. A ShareResults subscriber is registered before each test and
 * unregistered after it, so every result code posted on the event bus is collected in order. Share
 * tests launch the proxy from a plain host activity and build a QQProxy from the intent it
 * started. Answer tests build the proxy directly and replay onActivityResult with different
 * request codes, which choose between the share and login listeners.
 */
package com.kwai.chat.share.platform.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.holder.ShareResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QQProxyTest {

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
    public void pictureSharedToQqAndQzoneReachesTheSdkAndItsErrorIsPosted() throws Exception {
        PicInfo picInfo = new PicInfo();
        picInfo.setImageUrl(tmp.newFile("face_share.jpg").getPath());

        QQProxy.launchQQShare(picInfo, screen);
        QQProxy qq = start();
        // The SDK's error is posted as code 2, and the proxy finishes after it.
        assertEquals(Collections.singletonList(2), results.values);
        assertTrue(qq.isFinishing());

        QQProxy.launchQzoneShare(picInfo, screen);
        QQProxy qzone = start();
        // Codes accumulate in one list across shares, so the Qzone share adds a second 2.
        assertEquals(Arrays.asList(2, 2), results.values);
        assertTrue(qzone.isFinishing());
    }

    @Test
    public void answersFromQqGoToTheShareOrLoginListenerByRequestCode() {
        // No share info: the proxy only prepares and waits for QQ's answer.
        QQProxy share = Robolectric.buildActivity(QQProxy.class, new Intent(screen, QQProxy.class)).create().get();
        // 10104 is the request code routed to the share listener, and a cancel there is posted as
        // code 3.
        share.onActivityResult(10104, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(3), results.values);
        assertTrue(share.isFinishing());

        QQProxy login = Robolectric.buildActivity(QQProxy.class, new Intent(screen, QQProxy.class)).create().get();
        login.onActivityResult(11101, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // 11101 is routed to the login listener, which posts nothing on the bus, so the list still
        // holds only the earlier 3.
        assertEquals("a login answer is no share result", Collections.singletonList(3), results.values);
        assertTrue(login.isFinishing());

        QQProxy other = Robolectric.buildActivity(QQProxy.class, new Intent(screen, QQProxy.class)).create().get();
        other.onActivityResult(12345, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // An unrecognised request code is ignored and the proxy stays open.
        assertFalse(other.isFinishing());
    }

    /**
     * Takes the intent the launch helper started from the host and checks that it targets QQProxy.
     * It then creates that activity and idles the main looper, so anything the activity posted,
     * the result included, has run before the caller asserts.
     */
    private QQProxy start() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(QQProxy.class.getName(), intent.getComponent().getClassName());
        QQProxy proxy = Robolectric.buildActivity(QQProxy.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return proxy;
    }
}
