/*
 * Tests the result card that appears after the local server scores a capture, reusing
 * FaceGradeActivityTest's device setup, screen start, banded capture, centred face and result
 * wait. Each test starts the screen, hands processFaceCapture the banded bitmap and the centred
 * face, and waits until the card is on screen. Saving writes a 1080x1920 JPEG to the image dir and
 * broadcasts a media-scan intent for it. With a WeChat package installed and its requests
 * recorded, sharing sends an image message to a chat and shows a toast only on a successful reply.
 * Three taps on the title open XActivity.
 */
package com.kwai.buff.init.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.ScreenTestSupport;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.debug.XActivity;
import com.kwai.buff.init.fragment.FaceGradeResultFragment;
import com.kwai.chat.components.login.wechat.WxApiHolder;
import com.kwai.chat.share.platform.wechat.WeChatShareHelper;
import com.megvii.facepp.sdk.Facepp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.BuffServer;

import static com.kwai.buff.init.activity.FaceGradeActivityTest.awaitResult;
import static com.kwai.buff.init.activity.FaceGradeActivityTest.bands;
import static com.kwai.buff.init.activity.FaceGradeActivityTest.centredFace;
import static com.kwai.buff.init.activity.FaceGradeActivityTest.idle;
import static com.kwai.buff.init.activity.FaceGradeActivityTest.startScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result card of a face scored by the stand-in server: saving its picture to the gallery,
 * the share toast, and the hidden debug page.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceGradeResultTest {

    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        // Grants the camera, registers the front camera as id 1 and sets the frontal face that the
        // detector returns.
        FaceGradeActivityTest.prepareDevice();
    }

    @After
    public void tearDown() {
        // setDetectedFaces is static, so the faces set in setUp would stay for later tests unless
        // they are cleared here.
        Facepp.setDetectedFaces();
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void savedResultGoesToTheGallery() {
        FaceGradeActivity activity = startScreen("SOURCE_ONLY");
        activity.processFaceCapture(bands(), centredFace());
        View card = awaitResult(activity).getView();
        RecyclerView shareList = card.findViewById(R.id.share_recycler_view);
        // Neither QQ, WeChat nor Weibo is installed: "save" is the only target.
        assertEquals(1, shareList.getAdapter().getItemCount());

        File saved = new File(AppHelper.getImageDir(), "face_grade.jpg");
        assertTrue(saved.getPath().endsWith("/KwaiBuff/image/face_grade.jpg"));
        // Deleting any earlier file makes the size check below read only what this click writes.
        saved.delete();
        shareList.getChildAt(0).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // String.valueOf turns a missing toast into "null", which never matches, so the loop keeps
        // waiting; idle runs the main looper and sleeps briefly so background work can go on.
        while (!"图片已保存到相册".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))) {
            if (System.currentTimeMillis() > deadline) {
                fail("no save toast within 10 s");
            }
            idle(50);
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile reads only the header, so outWidth and outHeight
        // give the saved size without decoding any pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(1080, size.outWidth);
        assertEquals(1920, size.outHeight);
        // The first broadcast with the scan action must point at the saved file, so the gallery
        // indexes it.
        Intent scan = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(scan);
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void passedResultIsSharedToWechatWithToastOnSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        // Installing a package named com.tencent.mm with one signature makes the app treat WeChat
        // as installed, so WeChat targets appear.
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature("00")};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        FaceGradeActivity activity = startScreen("SOURCE_LOGIN");
        WeChatShareHelper.getInstance(activity);
        List<BaseReq> sent = new ArrayList<>();
        // Returns the IWXAPI that WxApiHolder held before and records every request sent from now
        // on into the list.
        IWXAPI sdkApi = ScreenTestSupport.recordWeChatRequests(sent);
        // The finally block puts the previous API back even when an assertion fails, so later
        // tests do not send into this recorder.
        try {
            activity.processFaceCapture(bands(), centredFace());
            View card = awaitResult(activity).getView();
            card.findViewById(R.id.share_btn).performClick();
            idle(100);
            assertEquals(View.VISIBLE, card.findViewById(R.id.ll_include_share_container).getVisibility());
            RecyclerView targets = card.findViewById(R.id.rv_include_share_content);
            // Save and Weibo are left out of this list; WeChat gives a chat and the moments.
            assertEquals(2, targets.getAdapter().getItemCount());
            // Clearing the toasts lets shownToastCount below count only what WeChat's replies
            // cause.
            ShadowToast.reset();
            targets.getChildAt(0).performClick();
            long deadline = System.currentTimeMillis() + 10000;
            // Sharing runs off the main thread, so the test polls until a request is recorded, for
            // up to 10 s.
            while (sent.isEmpty()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("nothing sent to WeChat within 10 s");
                }
                idle(50);
            }
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
            // The first target sends to a chat (session), not to the moments.
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            assertTrue(((WXImageObject) req.message.mediaObject).imagePath.endsWith("/face_share.jpg"));

            // WeChat's answers: a cancel shows nothing, a success the toast.
            SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
            cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            WeChatShareHelper.getInstance(activity).onResp(cancel);
            idle(10);
            assertEquals(0, ShadowToast.shownToastCount());
            // A fresh Resp has errCode 0, which is WeChat's success code, so this reply shows the
            // success toast.
            WeChatShareHelper.getInstance(activity).onResp(new SendMessageToWX.Resp());
            idle(10);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        } finally {
            WxApiHolder.setApi(sdkApi);
        }
    }

    @Test
    public void threeTapsOnTitleOpenDebugPage() {
        FaceGradeActivity activity = startScreen("SOURCE_ONLY");
        activity.processFaceCapture(bands(), centredFace());
        FaceGradeResultFragment result = awaitResult(activity);
        TextView title = result.getView().findViewById(R.id.share_title);

        // After two taps nothing has started; peekNextStartedActivity leaves the queue as it is,
        // so the third tap's intent can still be read.
        title.performClick();
        idle(10);
        title.performClick();
        idle(10);
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
        title.performClick();
        idle(10);

        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals(XActivity.class.getName(), debug.getComponent().getClassName());
        // The debug page is built from the very intent the third tap fired, then idled so its list
        // can lay out its rows.
        XActivity page = Robolectric.buildActivity(XActivity.class, debug).setup().get();
        idle(10);
        RecyclerView rows = page.findViewById(R.id.recycler_view);
        // The page lists five rows, and the first row's text is "show release channel".
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("show release channel", ((TextView) rows.getChildAt(0)).getText().toString());
    }
}
