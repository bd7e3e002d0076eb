/*
 * Tests the WeChat and QQ buttons of the login type page, with both apps registered as installed
 * and a fresh BuffServer per test. RecordingWxApiFactory replaces WXAPIFactory for this class: it
 * still builds the SDK's api but wraps it, so that sendReq only records the request and reports
 * success. A test can then read the SendAuth.Req and feed back a SendAuth.Resp through answer. The
 * WeChat test checks that a reply with the wrong transaction is ignored and the right one logs in.
 * The QQ test expects the SDK's failure to surface as the login-failed toast, and the low-score
 * test expects refusal and the page closing.
 */
package com.kwai.buff.login;

import static com.kwai.buff.login.LoginFlowTest.click;
import static com.kwai.buff.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.FaceScoreData;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.profile.ProfileCompleteActivity;
import com.kwai.chat.components.login.wechat.WxApiHolder;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import server.BuffServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThirdPartyLoginTest.RecordingWxApiFactory.class)
public class ThirdPartyLoginTest {

    /**
     * WxLogin makes its api when the button is tapped: each api the real SDK makes is wrapped so
     * that what reaches sendReq is recorded and taken as WeChat would (without WeChat the SDK
     * refuses it); the rest goes to the SDK. The SDK's check of the answering app's certificate
     * against WeChat's is off, as no test app carries WeChat's.
     */
    @Implements(WXAPIFactory.class)
    public static class RecordingWxApiFactory {
        /**
         * Static, so it outlives each test's activity; setUp clears it so every test starts
         * counting from zero.
         */
        static final List<BaseReq> sent = new ArrayList<>();

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
            // directlyOn calls the real factory method, bypassing this shadow so it does not call
            // itself; checkSignature is forced to false whatever the caller asked.
            IWXAPI sdkApi = Shadow.directlyOn(WXAPIFactory.class, "createWXAPI",
                    ClassParameter.from(Context.class, context), ClassParameter.from(String.class, appId),
                    ClassParameter.from(boolean.class, false));
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                    (proxy, method, args) -> {
                        // Matched by name only, so every sendReq call is caught, and true tells
                        // the caller the request went out.
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                            return true;
                        }
                        // Every other method reaches the SDK's own api with its arguments
                        // unchanged.
                        return method.invoke(sdkApi, args);
                    });
        }
    }

    private BuffServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        RecordingWxApiFactory.sent.clear();
        com.kwai.buff.ScreenTestSupport.forgetLastClick();
        // The buttons act only where the apps are installed.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
    }

    private void open(int faceScore) {
        FaceScoreData data = new FaceScoreData();
        data.faceScore = faceScore;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("EXTRA_FACE_SCORE_DATA", data);
        // setup() runs create, start and resume, so the buttons respond when the test clicks them.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        com.kwai.buff.ScreenTestSupport.forgetLastClick();
        // The live SDK stand-in is one per process: the next test starts logged out of it.
        ILiveLoginManager.getInstance().iLiveLogout(null);
        shadowOf(Looper.getMainLooper()).idle();
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void weChatButtonSendsTheAuthRequestAndWeChatsCodeLogsIn() {
        // Five above the pass mark, so the account passes the score check.
        open(BuffServer.PASS_SCORE + 5);
        assertTrue(login.findViewById(R.id.login_we_chat_btn).isEnabled());
        click(login, R.id.login_we_chat_btn);

        // Exactly one request per tap.
        assertEquals(1, RecordingWxApiFactory.sent.size());
        SendAuth.Req req = (SendAuth.Req) RecordingWxApiFactory.sent.get(0);
        // The request asks for user-info scope; its transaction is what a reply must carry to be
        // taken as this login's.
        assertEquals("snsapi_userinfo", req.scope);
        // A progress dialog stays up while the login waits for WeChat.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // An answer without the login's transaction is not the login's, then WeChat's code comes.
        answer(null, "other");
        assertFalse(login.isFinishing());
        answer(req.transaction, "wx-code-1");
        // The server exchange follows the reply, so the test waits for the page to close rather
        // than checking at once.
        waitFor(login::isFinishing);

        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ProfileCompleteActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qqButtonReachesTheQqSdkWhoseNotInstalledErrorFailsTheLogin() {
        open(BuffServer.PASS_SCORE + 5);
        click(login, R.id.login_qq_btn);
        // QQ is registered as installed but its SDK still fails, and that failure must end as the
        // generic login-failed toast.
        waitFor(() -> login.getString(R.string.login_fail).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The failure dismisses the dialog but keeps the page open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void newAccountWithTooLowAScoreIsRefusedAndTheLoginPageCloses() {
        // Just under the pass mark, so the new account is refused once WeChat answers.
        open(BuffServer.PASS_SCORE - 1);
        click(login, R.id.login_we_chat_btn);
        // Uses the recorded request's transaction, so the reply is taken as this login's.
        answer(RecordingWxApiFactory.sent.get(0).transaction, "wx-code-2");
        waitFor(login::isFinishing);

        // Refusal shows the low-grade message, dismisses the dialog, closes the page and leaves
        // nobody logged in.
        assertEquals(login.getString(R.string.low_grade_login_fail), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // An app with a signing certificate (not WeChat's: the SDK refuses to talk to it).
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // Registers the package with Robolectric's package manager so lookups by name find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat answers through the SDK's channel to the app's entry activity. */
    private void answer(String transaction, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = transaction;
        // Every reply is marked successful; only the transaction and code differ between calls.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        com.kwai.buff.ScreenTestSupport.answerFromWeChat(login, resp);
    }
}
