/*
 * Checks that pass-through push messages reach the profile screen's QQ row as an unread badge and
 * that the count is kept in shared prefs. setUp starts the fake server, logs in, builds a
 * BaseFragmentActivity and commits a ProfileFragment into it synchronously, so the settings list
 * exists before any push is delivered. Each test delivers pushes to the host, idles the main
 * looper so the delivered work can land, then reads the badge from the list's second row. tearDown
 * destroys the activity before stopping the server.
 */
package com.kwai.buff.mipush;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.setting.ProfileFragment;
import com.kwai.buff.R;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.chat.components.core.SharedPrefsHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BuffServer;

import static com.kwai.buff.ScreenTestSupport.idle;
import static com.kwai.buff.ScreenTestSupport.layout;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MiPushMessageReceiverTest {

    private BuffServer server;
    private ActivityController<BaseFragmentActivity> controller;
    private BaseFragmentActivity host;
    private View list;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        // Login happens before the activity is built, so the fragment starts against a signed-in
        // session on the fake server.
        ApiTestSupport.loginBySms(server, "13800000004", 65);
        controller = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        host = controller.get();
        ProfileFragment fragment = new ProfileFragment();
        // commitNow, unlike commit, has the fragment's view created on return, so getView() on the
        // next line is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = fragment.getView().findViewById(R.id.profile_setting_list);
    }

    @After
    public void tearDown() {
        // The tab leaves EventBus with its view, as when the app closes it.
        controller.destroy();
        ApiTestSupport.stopServer(server);
    }

    /**
     * A "ReceivedQQ" pass-through push reaches the profile tab through the manifest's receiver and
     * EventBus: the QQ row shows one unread and the count is kept.
     */
    @Test
    public void receivedQqPushCountsOnTheProfileTab() {
        MiPushClient.deliverPassThrough(host, "{\"type\":\"ReceivedQQ\",\"data\":{\"qq\":\"10001\"}}");
        // Runs the main-looper work queued by the delivery before anything is asserted.
        idle(10);
        assertEquals("1", unread());
        // The stored count defaults to 0, so reading 1 shows exactly one push was counted and
        // written.
        assertEquals(1, SharedPrefsHelper.getInt2("pref_qq_count", 0));
    }

    /**
     * Other types, a push without a QQ number and content that is no JSON post nothing.
     */
    @Test
    public void otherPushesAreIgnored() {
        // Four rejected inputs in turn: a wrong type, a ReceivedQQ push whose data lacks qq,
        // truncated JSON, and an empty string.
        MiPushClient.deliverPassThrough(host, "{\"type\":\"Other\",\"data\":{\"qq\":\"10001\"}}");
        MiPushClient.deliverPassThrough(host, "{\"type\":\"ReceivedQQ\",\"data\":{}}");
        MiPushClient.deliverPassThrough(host, "{\"type\":\"ReceivedQQ\"");
        MiPushClient.deliverPassThrough(host, "");
        idle(10);
        assertEquals(View.GONE, unreadView().getVisibility());
        assertEquals(0, SharedPrefsHelper.getInt2("pref_qq_count", 0));
    }

    private TextView unreadView() {
        // Lays the list out first so its rows exist as child views before getChildAt is called.
        layout(list);
        // Child index 1 is the row these tests read as the QQ row.
        return ((ViewGroup) list).getChildAt(1).findViewById(R.id.profile_setting_unread);
    }

    private String unread() {
        TextView view = unreadView();
        // A hidden badge reads as "", so a badge holding "1" but not VISIBLE cannot pass the "1"
        // check.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
