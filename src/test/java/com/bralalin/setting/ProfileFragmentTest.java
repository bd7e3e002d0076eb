package com.bralalin.setting;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.init.activity.BuffLaunchActivity;
import com.kwai.chat.commonview.CommonViewResources;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        ApiTestSupport.loginBySms(server, "13800000002", 75);
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    /**
     * The logout row asks first; its OK runs LogoutTask: the account and its stored copy are
     * cleared, the launch screen is scheduled on the alarm and the process is killed (recorded by
     * Robolectric's ShadowProcess, which kills nothing).
     */
    @Test
    public void logoutClearsAccountAndSchedulesRestart() {
        ProfileFragment fragment = new ProfileFragment();
        ActivityController<BaseFragmentActivity> controller = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        BaseFragmentActivity host = controller.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View list = fragment.getView().findViewById(R.id.profile_setting_list);
        layout(list);
        click(((ViewGroup) list).getChildAt(5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(CommonViewResources.Id.button1).performClick());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), "logout did not finish");
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("buff_account_profile", 0).getAll().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(BuffLaunchActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        controller.destroy();
    }
}
