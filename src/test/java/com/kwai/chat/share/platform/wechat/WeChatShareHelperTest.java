/*
 * Tests WeChatShareHelper with its SDK calls redirected by ScreenTestSupport.recordWeChatRequests
 * into the sent list. WeChat's answers are replayed into the host activity through
 * ScreenTestSupport.answerFromWeChat, and a ShareResults subscriber collects the result codes
 * posted on the event bus. The API returned by recordWeChatRequests is kept and handed back to
 * WxApiHolder in tearDown, so the redirection does not outlive the test. One test shares a local
 * JPEG to session and timeline, and the other has a local HttpServer serve the image bytes.
 */
package com.kwai.chat.share.platform.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.kwai.buff.ScreenTestSupport;
import com.kwai.chat.components.login.wechat.WxApiHolder;
import com.kwai.chat.share.data.PicInfo;
import com.kwai.chat.share.holder.ShareResults;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatShareHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ShareResults results = new ShareResults();
    private final List<BaseReq> sent = new ArrayList<>();
    private Activity screen;
    private WeChatShareHelper helper;
    private IWXAPI sdkApi;

    @Before
    public void setUp() {
        results.register();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        helper = WeChatShareHelper.getInstance(screen);
        sdkApi = ScreenTestSupport.recordWeChatRequests(sent);
    }

    @After
    public void tearDown() {
        WxApiHolder.setApi(sdkApi);
        results.unregister();
    }

    @Test
    public void pictureSharedToWechatReachesTheSdkAndWechatsAnswerIsPosted() throws Exception {
        File image = tmp.newFile("face_share.jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            // A 108x192 JPEG is written so that the thumbnail's scaled size can be checked below.
            Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        PicInfo picInfo = new PicInfo();
        picInfo.setImageUrl(image.getPath());

        helper.shareToSession(picInfo);
        helper.shareToTimeline(picInfo);

        // Both shares are sent at once: the requests are recorded without idling the looper.
        assertEquals(2, sent.size());
        SendMessageToWX.Req session = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, session.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(1)).scene);
        WXImageObject media = (WXImageObject) session.message.mediaObject;
        // A local picture is passed by its path.
        assertEquals(image.getPath(), media.imagePath);
        assertTrue("the SDK's own check of the image", media.checkArgs());
        byte[] thumb = session.message.thumbData;
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The thumbnail is scaled to a width of 100 keeping the aspect ratio: 192 * 100 / 108 =
        // 177.8, truncated to 177.
        assertEquals(100, thumbnail.getWidth());
        assertEquals(177, thumbnail.getHeight());

        // WeChat answers through the SDK's channel to the app's entry activity.
        answer(session.transaction, BaseResp.ErrCode.ERR_OK);
        answer(session.transaction, BaseResp.ErrCode.ERR_USER_CANCEL);
        answer(session.transaction, BaseResp.ErrCode.ERR_SENT_FAILED);
        assertEquals(Arrays.asList(1, 3, 2), results.values);
    }

    @Test
    public void httpPictureIsDownloadedAndSentAsTheImage() throws Exception {
        // The served body is a short byte array that must arrive unchanged in both the image and
        // the thumbnail.
        byte[] served = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, (byte) 0xff, (byte) 0xd9};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/face.jpg", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            PicInfo picInfo = new PicInfo();
            picInfo.setImageUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/face.jpg");
            helper.shareToSession(picInfo);

            long end = System.currentTimeMillis() + 5000;
            // An http URL is downloaded before anything is sent, so the main looper is idled every
            // 10 ms for up to 5 seconds until a request is recorded.
            while (sent.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(1, sent.size());
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
            assertArrayEquals(served, ((WXImageObject) req.message.mediaObject).imageData);
            // The downloaded bytes also serve as the thumbnail, without rescaling.
            assertArrayEquals(served, req.message.thumbData);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds a WeChat response carrying the given transaction and error code, and delivers it to
     * the host activity the way WeChat's answer would arrive.
     */
    private void answer(String transaction, int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = transaction;
        resp.errCode = errCode;
        ScreenTestSupport.answerFromWeChat(screen, resp);
    }
}
