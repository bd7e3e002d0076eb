/*
 * Drives the login screens through Robolectric against a BuffServer started fresh for each test.
 * The main path taps the phone button, enters a number and reads the code the server issued. It
 * then refuses a wrong code and logs in with the right one. Other tests cover a number the server
 * refuses, a screen torn down while its request is pending, and LoginHelper.loginWithTlsSign
 * failing when /sign is refused. Each step is a click followed by waitFor, which keeps running the
 * main looper until the awaited state appears, so later answers still get handled; both helpers
 * are package-visible and reused by the third-party login tests.
 */
package com.kwai.buff.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.FaceScoreData;
import com.kwai.buff.R;
import com.kwai.buff.ScreenTestSupport;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.login.phone.LoginPhoneActivity;
import com.kwai.buff.profile.ProfileCompleteActivity;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BuffServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * The number used throughout; smsCode(MOBILE) is null until the server has issued a code for
     * it, which the waits below rely on.
     */
    private static final String MOBILE = "13800138000";

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown only after the SDK logout has been run
        // on the main looper.
        server = ApiTestSupport.startServer();
        ScreenTestSupport.forgetLastClick();
    }

    @After
    public void tearDown() {
        ScreenTestSupport.forgetLastClick();
        // The live SDK stand-in is one per process: the next test starts logged out of it.
        ILiveLoginManager.getInstance().iLiveLogout(null);
        // Runs whatever the logout posted to the main looper before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void phoneNumberThenServersSmsCodeLogsInAndOpensProfileCompletion() {
        LoginActivity login = startLoginScreen();
        click(login, R.id.login_phone_btn);
        // The login type page only fires the intent; the test builds the phone activity itself
        // from the captured intent.
        Intent phoneIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginPhoneActivity.class.getName(), phoneIntent.getComponent().getClassName());
        LoginPhoneActivity phone = Robolectric.buildActivity(LoginPhoneActivity.class, phoneIntent).setup().get();

        ((EditText) phone.findViewById(R.id.login_phone_input)).setText(MOBILE);
        click(phone, R.id.login_phone_next);
        // Waits until the server has issued a code and the code page shows the number the code was
        // sent to.
        waitFor(() -> server.smsCode(MOBILE) != null
                && phone.getString(R.string.login_code_sended_to, MOBILE).equals(text(phone, R.id.login_code_phone)));

        // A wrong code is refused with the screen's message and nobody is logged in.
        String wrong = server.smsCode(MOBILE).equals("0000") ? "1111" : "0000";
        ((EditText) phone.findViewById(R.id.login_code_input)).setText(wrong);
        click(phone, R.id.login_code_next);
        waitFor(() -> phone.getString(R.string.login_fail_code_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(!AccountManager.getInstance().isLoggedIn());

        ((EditText) phone.findViewById(R.id.login_code_input)).setText(server.smsCode(MOBILE));
        click(phone, R.id.login_code_next);
        // The phone screen closes on success, but the live SDK login can finish later, so it is
        // awaited separately.
        waitFor(phone::isFinishing);
        waitFor(ILiveLoginManager.getInstance()::isLogin);

        assertTrue(AccountManager.getInstance().isLoggedIn());
        // After login the account holds a non-empty TLS signature and the same user id the live
        // SDK reports.
        assertTrue(!android.text.TextUtils.isEmpty(AccountManager.getInstance().getTlsSign()));
        assertEquals(AccountManager.getInstance().getUserId(), ILiveLoginManager.getInstance().getMyUserId());
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(ProfileCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the login type page closes as well", login.isFinishing());
    }

    @Test
    public void numberTheServerRefusesShowsItsMessageAndStaysOnTheNumberPage() {
        // Started without an intent, so it opens on the number page.
        LoginPhoneActivity phone = Robolectric.buildActivity(LoginPhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.login_phone_input)).setText("12345");
        click(phone, R.id.login_phone_next);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast must carry the server's own message for the malformed number, compared exactly
        // as the server sends it.
        assertEquals("手机号码格式不正确", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Item 0 of the pager is the number page: the code page was never reached and the next
        // button is still shown.
        assertEquals(0, ((android.support.v4.view.ViewPager) phone.findViewById(R.id.login_view_pager)).getCurrentItem());
        assertEquals(android.view.View.VISIBLE, phone.findViewById(R.id.login_phone_next).getVisibility());
    }

    @Test
    public void leavingTheNumberPageBeforeTheServerAnswersIsQuiet() {
        ActivityController<LoginPhoneActivity> controller = Robolectric.buildActivity(LoginPhoneActivity.class).setup();
        LoginPhoneActivity phone = controller.get();
        ((EditText) phone.findViewById(R.id.login_phone_input)).setText(MOBILE);
        // Moves the clock on a second as click does, but does not idle the looper, so the request
        // is still pending when the activity is destroyed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(phone.findViewById(R.id.login_phone_next).performClick());
        controller.pause().stop().destroy();

        // The answer reaches a fragment that has left its activity.
        long answered = System.currentTimeMillis() + 500;
        // Passes if, 500 ms after the destroy and with the code issued, running the looper
        // delivers the late answer without throwing.
        waitFor(() -> server.smsCode(MOBILE) != null && System.currentTimeMillis() > answered);
    }

    @Test
    public void signatureRefusedByTheServerFailsTheLogin() {
        // Without a logged-in account the server refuses /sign (401, no data).
        int[] outcome = {0};
        LoginHelper.loginWithTlsSign("10001", new LoginHelper.LoginCallback() {
            @Override
            public void onError(int code) {
                outcome[0] = code;
            }

            @Override
            public void onSuccess() {
                outcome[0] = 1;
            }
        });
        waitFor(() -> outcome[0] != 0);

        // The refused signature must reach onError with -100 and leave the live SDK logged out.
        assertEquals(-100, outcome[0]);
        assertTrue(!ILiveLoginManager.getInstance().isLogin());
    }

    private static LoginActivity startLoginScreen() {
        FaceScoreData data = new FaceScoreData();
        // A score above the server's pass mark, so the new account is not refused for a low score.
        data.faceScore = BuffServer.PASS_SCORE + 10;
        data.age = 22;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("EXTRA_FACE_SCORE_DATA", data);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
    }

    static void click(Activity activity, int id) {
        // Each click lands a second later on Robolectric's clock than the last. performClick must
        // find a click listener, and idling the main looper then runs what the click posted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time rather than Robolectric's clock, as the looper is idled
        // on every pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                // The short sleep lets work outside the main looper progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
