package com.kwai.buff.main;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.effect.EffectInfo;
import com.kwai.buff.effect.EffectManager;
import com.kwai.buff.meta.MetaInfoManager;
import com.kwai.buff.ui.view.CustomAVRootView;
import com.kwai.chat.commonview.CommonViewResources;
import com.velbeno.plugin.magicemoji.filter.AnimationFilter;
import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageSkinSmootherFilterWrapper;

import com.megvii.facepp.sdk.Facepp;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.ILiveSDK;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BuffServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home against the stand-in server: the effect panel, the camera preview under it, the call-window
 * indicator and the shell's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private BuffServer server;
    private final java.util.List<ActivityController<HomeActivity>> started = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        server = ApiTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ApiTestSupport.loginBySms(server, "13800000000", 80);
        // A mounted card with room on it (Robolectric's default has it removed and empty).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void tearDown() {
        // Home and its tabs leave EventBus as when the app closes them, so later tests see no extra subscribers.
        for (ActivityController<HomeActivity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        EventBus.getDefault().removeAllStickyEvents();
        ApiTestSupport.stopServer(server);
    }

    /** Job: an effect listed by /resource, downloaded, unzipped and applied to the preview filter. */
    @Test
    public void effectIsListedDownloadedAndApplied() {
        HomeActivity home = startHome(false).get();
        idleUntil(() -> EffectManager.getInstance().loadEffectList() != null);

        assertTrue(home.findViewById(R.id.magic_img).performClick());
        idleUntil(() -> effectPanel(home) != null);
        RecyclerView list = effectPanel(home).findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        EffectInfo heart = EffectManager.getInstance().loadEffectList().get(0);
        assertEquals("heart", heart.id);
        assertEquals(EffectInfo.STATUS_NOT_DOWNLOAD, heart.status);

        // Not on Wi-Fi: the download waits for the confirm dialog.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.findViewById(CommonViewResources.Id.button1).performClick());
        File dir = new File(EffectManager.getInstance().getEffectPath(heart));
        idleUntil(() -> new File(dir, "params.txt").isFile() && !EffectManager.getInstance().isDownloading(heart));
        assertFalse(new File(dir.getPath() + ".zip").exists());
        assertTrue(new File(dir, "heart/heart_000.png").isFile());

        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        assertEquals("heart", EffectManager.getInstance().getCurrentEffect().id);

        // The next GL frame loads the chosen folder into the renderer's filter group.
        CustomAVRootView preview = home.findViewById(R.id.av_root_view);
        preview.onDrawFrame(null);
        Object renderer = ReflectionHelpers.getField(home.callFragment, "renderer");
        FaceFilterGroupImpl group = ReflectionHelpers.getField(renderer, "faceFilter");
        assertNotNull(group);
        boolean animated = false;
        for (Object filter : group.getFilters()) {
            animated |= filter instanceof AnimationFilter;
        }
        assertTrue("the effect's sticker filter is in the group", animated);
    }

    /**
     * A download the server cannot serve leaves the effect not downloaded and not downloading; a
     * folder with no effect in it gives the preview the beauty-only group.
     */
    @Test
    public void effectErrorPaths() {
        HomeActivity home = startHome(false).get();
        EffectInfo gone = new EffectInfo("gone");
        gone.zip = server.baseUrl() + "/resource/gone.zip";
        EffectManager.getInstance().downloadEffect(gone);
        assertTrue(EffectManager.getInstance().isDownloading(gone));
        idleUntil(() -> !EffectManager.getInstance().isDownloading(gone));
        assertFalse(EffectManager.getInstance().isDownloaded(gone));

        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty-effect");
        assertTrue(empty.mkdirs());
        home.callFragment.setFilterPath(empty.getPath());
        ((CustomAVRootView) home.findViewById(R.id.av_root_view)).onDrawFrame(null);
        Object renderer = ReflectionHelpers.getField(home.callFragment, "renderer");
        FaceFilterGroupImpl group = ReflectionHelpers.getField(renderer, "faceFilter");
        assertEquals(2, group.getFilters().size());
        assertTrue(group.getFilters().get(0) instanceof KSImageSkinSmootherFilterWrapper);
    }

    /**
     * Job: a camera preview frame runs through the renderer's filter group, with the faces the
     * detector found in it, and goes out as the call's output frame.
     */
    @Test
    public void previewFrameReachesOutputFrame() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Facepp.a face = new Facepp.a();
        face.f = new Rect(100, 100, 300, 300);
        face.g = 0.9f;
        face.h = new PointF[101];
        for (int i = 0; i < face.h.length; i++) {
            face.h[i] = new PointF(150 + i, 200 - i);
        }
        Facepp.setDetectedFaces(face);

        ActivityController<HomeActivity> controller = startHome(false);
        controller.windowFocusChanged(true);
        HomeActivity home = controller.get();
        Object renderer = ReflectionHelpers.getField(home.callFragment, "renderer");
        idleUntil(() -> ReflectionHelpers.<Boolean>getField(renderer, "started"));
        List<FaceInfo[]> faces = new ArrayList<>();
        home.callFragment.setFaceDataListener(faces::add);
        // What entering a call room does: the preview is drawn under the call and sent out.
        CustomAVRootView preview = home.findViewById(R.id.av_root_view);
        preview.setSuperDraw(true);
        AVVideoCtrl videoCtrl = ILiveSDK.getInstance().getAvVideoCtrl();
        videoCtrl.enableExternalCapture(true, true, null);

        // The first GL frame hands the camera its texture and builds the filter group.
        preview.onDrawFrame(null);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(home.callFragment, "cameraManager"), "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(ReflectionHelpers.getField(renderer, "faceFilter"));
        assertEquals(0, videoCtrl.getExternalCaptureFrameCount());

        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        preview.onDrawFrame(null);
        assertEquals(1, faces.size());
        assertEquals(1, faces.get(0).length);
        assertEquals(new Rect(100, 100, 300, 300), faces.get(0)[0].bounds);
        assertEquals(1, videoCtrl.getExternalCaptureFrameCount());
        Facepp.setDetectedFaces();
    }

    /**
     * Job: the call window from /meta drives the indicator: outside it the "timeout" animation and
     * the resting centre icon, inside it the "already" animation and the scan icon, switching when
     * a refreshed window comes and again when it closes.
     */
    @Test
    public void callWindowIndicatorSwitchesAtTheEdges() throws Exception {
        // Home reads the wall clock: today's window is over when Home starts (the animations
        // show while Home is resumed on its first page with the call button shown).
        if (System.currentTimeMillis() % 86400000L < 10000) {
            Thread.sleep(10000);
        }
        server.chatStart = "00:00:00";
        server.chatEnd = "00:00:01";
        HomeActivity home = startHome(false).get();
        LottieAnimationView timeout = home.findViewById(R.id.home_lottie_timeout);
        LottieAnimationView already = home.findViewById(R.id.home_lottie_already);
        idleUntil(() -> centreIcon(home) == R.drawable.connect_btn_scan_rest);
        assertEquals(View.GONE, already.getVisibility());

        // The window moves to one that is open now and closes at the next full second; the next
        // meta refresh brings it. Home keeps the milliseconds of the time it reads the window at,
        // so the refresh must be read within this second: it starts early in one. The window
        // closes before the "already" animation plays (playing Lottie moves Robolectric's clock).
        while (System.currentTimeMillis() % 1000 > 200) {
            Thread.sleep(20);
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        server.chatStart = format.format(new Date(now - 1000));
        server.chatEnd = format.format(new Date(now + 1000));
        MetaInfoManager.getInstance().refreshMeta();
        idleUntil(() -> already.getVisibility() == View.VISIBLE);
        assertFalse(timeout.isAnimating());
        assertEquals(R.drawable.connect_btn_scan, centreIcon(home));

        // Robolectric plays a looping animation twice only, so the start is counted.
        AtomicInteger timeoutStarts = new AtomicInteger();
        timeout.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                timeoutStarts.incrementAndGet();
            }
        });
        idleUntil(() -> timeoutStarts.get() == 1);
        assertTrue(System.currentTimeMillis() >= now / 1000 * 1000 + 1000);
        assertEquals(R.drawable.connect_btn_scan_rest, centreIcon(home));
    }

    /**
     * Home's own rules: the splash goes once Home is ready; the effect panel takes the bottom bar's
     * buttons (the centre one disabled) and Back gives them back; on the first page Back twice
     * within 2 s exits. The call-window animations it loads are valid Lottie files.
     */
    @Test
    public void homeShellRules() {
        ActivityController<HomeActivity> controller = startHome(true);
        HomeActivity home = controller.get();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("SplashFragment"));
        assertNull(home.mBottomOperateLayout);
        controller.windowFocusChanged(true);
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("SplashFragment") == null);
        ImageView centre = home.findViewById(R.id.makeCall_img);
        assertTrue(centre.isEnabled());

        assertTrue(home.findViewById(R.id.magic_img).performClick());
        idleUntil(() -> effectPanel(home) != null && effectPanel(home).isShown());
        assertFalse(centre.isEnabled());
        assertEquals(View.GONE, centre.getVisibility());
        home.onBackPressed();
        idleUntil(() -> !effectPanel(home).isShown());
        assertTrue(centre.isEnabled());
        assertEquals(View.VISIBLE, centre.getVisibility());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.press_again_quit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        for (String name : new String[] {"home_already", "home_timeout", "match_count_down", "chat_mode"}) {
            LottieComposition composition = LottieComposition.Factory.fromFileSync(home, "animation/" + name + ".json");
            assertNotNull(name, composition);
            assertTrue(name, composition.getDuration() > 0);
            assertFalse(name, composition.getLayers().isEmpty());
        }
    }

    private static int centreIcon(HomeActivity home) {
        ImageView centre = home.findViewById(R.id.makeCall_img);
        return shadowOf(((LayerDrawable) centre.getDrawable()).getDrawable(0)).getCreatedFromResId();
    }

    private static android.view.View effectPanel(HomeActivity home) {
        android.support.v4.app.Fragment panel = home.getSupportFragmentManager().findFragmentByTag("EffectFragment");
        return panel != null ? panel.getView() : null;
    }

    private ActivityController<HomeActivity> startHome(boolean splash) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("EXTRA_SHOW_SPLASH", splash);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met within 10 s");
            }
            try {
                // The main looper's clock follows the wall clock, which the call window reads.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
