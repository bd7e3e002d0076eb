package com.kwai.buff.init.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.debug.XActivity;
import com.kwai.buff.init.fragment.FaceGradeResultFragment;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.share.holder.IntHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceGradeResultTest {

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        FaceGradeActivityTest.prepareDevice();
    }

    @After
    public void tearDown() {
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
        saved.delete();
        shareList.getChildAt(0).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while (!"图片已保存到相册".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))) {
            if (System.currentTimeMillis() > deadline) {
                fail("no save toast within 10 s");
            }
            idle(50);
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(1080, size.outWidth);
        assertEquals(1920, size.outHeight);
        Intent scan = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(scan);
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void shareResultShowsToastOnlyOnSuccess() {
        FaceGradeActivity activity = startScreen("SOURCE_LOGIN");
        activity.processFaceCapture(bands(), centredFace());
        awaitResult(activity);
        ShadowToast.reset();

        EventBusHelper.post(new IntHolder(3));
        idle(10);
        assertEquals(0, ShadowToast.shownToastCount());
        EventBusHelper.post(new IntHolder(1));
        idle(10);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeTapsOnTitleOpenDebugPage() {
        FaceGradeActivity activity = startScreen("SOURCE_ONLY");
        activity.processFaceCapture(bands(), centredFace());
        FaceGradeResultFragment result = awaitResult(activity);
        TextView title = result.getView().findViewById(R.id.share_title);

        title.performClick();
        idle(10);
        title.performClick();
        idle(10);
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
        title.performClick();
        idle(10);

        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals(XActivity.class.getName(), debug.getComponent().getClassName());
        XActivity page = Robolectric.buildActivity(XActivity.class, debug).setup().get();
        idle(10);
        RecyclerView rows = page.findViewById(R.id.recycler_view);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("show release channel", ((TextView) rows.getChildAt(0)).getText().toString());
    }
}
