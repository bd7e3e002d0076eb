/*
 * Drives the profile tab inside a host activity against a BuffServer started for each test, with
 * an account logged in before each test. Each test gets its screen through row, which adds
 * ProfileFragment to a new BaseFragmentActivity, lays out the settings list at a fixed size and
 * returns one child row. That same call stores the activity controller, so tearDown can destroy
 * the activity before the server is stopped. One test follows the agreement row into the web page
 * screen; the other confirms logout through its dialog, then checks the cleared account, the
 * cleared preferences and the alarm that restarts the app.
 */
package com.bralalin.setting;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.init.activity.BuffLaunchActivity;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.buff.webview.BuffWebViewActivity;
import com.kwai.chat.commonview.CommonViewResources;
import com.kwai.chat.components.core.SharedPrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import server.BuffServer;

import static com.kwai.buff.ScreenTestSupport.click;
import static com.kwai.buff.ScreenTestSupport.layout;
import static com.kwai.buff.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private BuffServer server;
    /**
     * Set only by row, so it stays null in any test that never builds the screen; tearDown checks
     * for that.
     */
    private ActivityController<BaseFragmentActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        // Both rows act on a signed-in account, and the logout test measures its result by
        // isLoggedIn turning false, so the login must come first.
        ApiTestSupport.loginBySms(server, "13800000002", 75);
    }

    @After
    public void tearDown() {
        // Skipped when row was never called; otherwise the activity is destroyed before the server
        // goes away.
        if (controller != null) {
            controller.destroy();
        }
        ApiTestSupport.stopServer(server);
    }

    /**
     * The agreement row opens the web page screen, which shows its title and loads its URL.
     */
    @Test
    public void agreementRowOpensTheWebPage() {
        // Position 4 is the agreement row in adapter order, so a row added above it shifts this
        // index and the logout index alike.
        click(row(4));
        // The fragment starts the page through its host activity, so the intent is read from that
        // activity's shadow instead of being launched.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BuffWebViewActivity.class.getName(), started.getComponent().getClassName());

        // Building the page from the captured intent gives it whatever the row put in that intent,
        // which is where the title and URL checked below must come from.
        BuffWebViewActivity page = Robolectric.buildActivity(BuffWebViewActivity.class, started).setup().get();
        TitleBarStyleA titleBar = page.findViewById(R.id.title_bar);
        assertEquals(page.getString(R.string.profile_setting_protocol), titleBar.getTitleView().getText().toString());
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals("https://api.service.example/v1/agreement", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    /**
     * The logout row asks first; its OK runs LogoutTask: the account and its stored copy are
     * cleared, the launch screen is scheduled on the alarm and the process is killed (recorded by
     * Robolectric's ShadowProcess, which kills nothing).
     */
    @Test
    public void logoutClearsAccountAndSchedulesRestart() {
        // A current effect is stored first so the test can see logout remove it as well.
        SharedPrefsHelper.putString2("pref_current_effect", "{\"id\":3}");
        click(row(5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button1 is the dialog's confirm button; performClick returns true only when a click
        // listener ran.
        assertTrue(dialog.findViewById(CommonViewResources.Id.button1).performClick());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Logout finishes after the click returns, so the main looper is run until the kill is
        // recorded; the checks below mean nothing before that point.
        waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), "logout did not finish");
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("buff_account_profile", 0).getAll().isEmpty());
        assertNull(SharedPrefsHelper.getString2("pref_current_effect", null));
        // The alarm must be RTC and its PendingIntent must carry the launch activity, which is how
        // the app comes back after the kill.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(BuffLaunchActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** The profile tab in a host screen, laid out; the row at the adapter position. */
    private View row(int position) {
        // Each call builds a new host activity and overwrites controller, so only the last one is
        // destroyed in tearDown; each test calls row once.
        controller = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        ProfileFragment fragment = new ProfileFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View list = fragment.getView().findViewById(R.id.profile_setting_list);
        // getChildAt returns a laid-out child, so adapter positions match child indexes only while
        // the needed rows fit inside 720 x 1280.
        layout(list);
        return ((ViewGroup) list).getChildAt(position);
    }
}
