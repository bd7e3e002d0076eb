package com.kwai.buff.init.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.event.TraceDataLoadedEvent;
import com.kwai.buff.init.fragment.FaceGradeResultFragment;
import com.kwai.buff.login.LoginActivity;
import com.kwai.buff.ui.basefragment.BasePreviewFragment;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.megvii.facepp.sdk.Facepp;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

import server.BuffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face scoring through the real screen: the preview fragment's GL-thread callbacks (detectFaces,
 * onFrameEnd) are driven by the test, the Face++ stand-in is handed the face, and the capture is
 * scored by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceGradeActivityTest {

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        prepareDevice();
    }

    /** A front camera and a face in front of the camera (the app copies the face model itself). */
    static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The device's front camera, opened by the preview (camera id 1).
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Facepp.setDetectedFaces(frontalFace());
    }

    @After
    public void tearDown() {
        Facepp.setDetectedFaces();
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void heldFaceIsCapturedScoredAndFailed() {
        FaceGradeActivity activity = startScreen("SOURCE_LOGIN");
        BasePreviewFragment preview = (BasePreviewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BasePreviewFragment");
        TextView tips = activity.findViewById(R.id.check_tips);

        // The first frame hides the splash; then the face must be held through the countdown.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SplashFragment"));
        frame(preview);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SplashFragment"));
        idle(600);
        frame(preview);
        idle(600);
        frame(preview);
        idle(600);
        assertEquals("颜值测试中…", tips.getText().toString());

        // The next frame is captured (the GL read gives a black frame here) and sent to /face/score.
        frame(preview);
        FaceGradeResultFragment result = awaitResult(activity);
        View card = result.getView();
        assertEquals("40", ((TextView) card.findViewById(R.id.face_grade)).getText().toString());
        assertEquals("重新拍照", ((TextView) card.findViewById(R.id.button)).getText().toString());
        assertEquals("需年龄35岁以下、颜值60分以上才能通过",
                ((TextView) card.findViewById(R.id.pass_rule_tip)).getText().toString());
        assertTrue(new File(com.kwai.buff.storage.StoragePaths.TEMP_AVATAR_PATH).length() > 0);

        // The login shortcut carries the score; the retake goes back to the camera, ready again.
        card.findViewById(R.id.login_enter).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        card.findViewById(R.id.button).performClick();
        idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FaceGradeResultFragment"));
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("请将脸部放入框内", tips.getText().toString());
    }

    @Test
    public void turnedTiltedOrOffFrameFaceStopsTheCountdown() {
        FaceGradeActivity activity = startScreen("SOURCE_LOGIN");
        BasePreviewFragment preview = (BasePreviewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BasePreviewFragment");
        TextView tips = activity.findViewById(R.id.check_tips);
        frame(preview);

        Facepp.a turned = frontalFace();
        turned.e = (float) Math.toRadians(20);
        Facepp.setDetectedFaces(turned);
        frame(preview);
        assertEquals("请正对屏幕，将脸部完整放入框内", tips.getText().toString());

        Facepp.setDetectedFaces(frontalFace());
        frame(preview);
        assertEquals("保持不动 2", tips.getText().toString());

        // The head tilted 45 degrees (rotation -225; upright is -270) stops the countdown too.
        Facepp.a tilted = frontalFace();
        tilted.h[99] = new PointF(405, 215);
        Facepp.setDetectedFaces(tilted);
        frame(preview);
        assertEquals("请正对屏幕，将脸部完整放入框内", tips.getText().toString());
        Facepp.setDetectedFaces(frontalFace());
        frame(preview);
        assertEquals("保持不动 2", tips.getText().toString());

        // Moved to the frame's edge: the countdown is dropped before it ends.
        Facepp.a offFrame = frontalFace();
        offFrame.f = new Rect(0, 0, 150, 150);
        Facepp.setDetectedFaces(offFrame);
        frame(preview);
        idle(1500);
        assertEquals("请正对屏幕，将脸部完整放入框内", tips.getText().toString());
        frame(preview);
        idle(3000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FaceGradeResultFragment"));
    }

    @Test
    public void contrastedCaptureIsScoredAndPassed() {
        FaceGradeActivity activity = startScreen("SOURCE_LOGIN");
        activity.processFaceCapture(bands(), centredFace());

        FaceGradeResultFragment result = awaitResult(activity);
        View card = result.getView();
        assertEquals("82", ((TextView) card.findViewById(R.id.face_grade)).getText().toString());
        assertEquals("进入", ((TextView) card.findViewById(R.id.button)).getText().toString());
        assertEquals("恭喜你通过了颜值测试", ((TextView) card.findViewById(R.id.pass_rule_tip)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.share_btn).getVisibility());
        // Not logged in: "enter" goes to login with the score.
        card.findViewById(R.id.button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    /** Starts the screen as the launch page does (with the splash) and waits for the face model. */
    static FaceGradeActivity startScreen(String source) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FaceGradeActivity.class)
                .putExtra("EXTRA_SHOW_SPLASH", true).putExtra("EXTRA_SOURCE", source);
        ActivityController<FaceGradeActivity> controller = Robolectric.buildActivity(FaceGradeActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        long deadline = System.currentTimeMillis() + 10000;
        while (EventBusHelper.getStickyEvent(TraceDataLoadedEvent.class) == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("face model not loaded within 10 s");
            }
            idle(10);
        }
        idle(10);
        return controller.get();
    }

    /** One preview frame as the renderer hands it over on the GL thread. */
    private static void frame(BasePreviewFragment preview) {
        preview.detectFaces(new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2], FRAME_WIDTH, FRAME_HEIGHT);
        preview.onFrameEnd();
        idle(0);
    }

    static FaceGradeResultFragment awaitResult(FaceGradeActivity activity) {
        long deadline = System.currentTimeMillis() + 10000;
        Fragment fragment;
        while ((fragment = activity.getSupportFragmentManager().findFragmentByTag("FaceGradeResultFragment")) == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("no result within 10 s");
            }
            idle(100);
        }
        // The card slides in over 350 ms.
        idle(500);
        assertNotNull(fragment.getView());
        return (FaceGradeResultFragment) fragment;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 20));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A 480x640 capture in bands of grey: mean 128, spread 48, which the server scores 82 at age 28. */
    static Bitmap bands() {
        Bitmap frame = Bitmap.createBitmap(FRAME_HEIGHT, FRAME_WIDTH, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < frame.getWidth(); x += 40) {
            int grey = (x / 40) % 2 == 0 ? 80 : 176;
            for (int dx = 0; dx < 40; dx++) {
                for (int y = 0; y < frame.getHeight(); y++) {
                    frame.setPixel(x + dx, y, Color.rgb(grey, grey, grey));
                }
            }
        }
        return frame;
    }

    /** The detector's face of frontalFace() as the screen receives it. */
    static FaceInfo centredFace() {
        FaceInfo face = new FaceInfo();
        face.bounds = frontalFace().f;
        face.points = new PointF[101];
        for (int i = 0; i < face.points.length; i++) {
            face.points[i] = new PointF(240, 320);
        }
        return face;
    }

    /** A frontal face in the middle of the 640x480 camera frame, with 101 landmarks. */
    static Facepp.a frontalFace() {
        Facepp.a face = new Facepp.a();
        face.g = 0.99f;
        face.f = new Rect(245, 165, 395, 315);
        face.h = new PointF[101];
        for (int i = 0; i < face.h.length; i++) {
            face.h[i] = new PointF(320, 240);
        }
        face.h[9] = new PointF(320, 300);
        face.h[99] = new PointF(320, 180);
        return face;
    }
}
