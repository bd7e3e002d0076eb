package com.kwai.buff.main;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.R;
import com.kwai.buff.effect.EffectInfo;
import com.kwai.buff.effect.EffectManager;
import com.kwai.buff.ui.view.CustomAVRootView;
import com.kwai.chat.commonview.CommonViewResources;
import com.velbeno.plugin.magicemoji.filter.AnimationFilter;
import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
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

    private static android.view.View effectPanel(HomeActivity home) {
        android.support.v4.app.Fragment panel = home.getSupportFragmentManager().findFragmentByTag("EffectFragment");
        return panel != null ? panel.getView() : null;
    }

    private ActivityController<HomeActivity> startHome(boolean splash) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("EXTRA_SHOW_SPLASH", splash);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
