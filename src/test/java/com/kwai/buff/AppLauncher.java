/*
 * Runs the app under Robolectric as a launch walkthrough. A BuffServer is started first and its
 * address put in a system property. Then the activity the manifest resolves for MAIN/LAUNCHER is
 * built, and after it each activity it starts, up to six screens. For each screen the paused main
 * looper is run for a while, the visible non-empty texts are printed in position order and the
 * window is drawn to a PNG. The loop follows the intent the activity started, falls back to one
 * started through the application, and stops when there is neither.
 */
package com.kwai.buff;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.BuffServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stand-in server, then the manifest's MAIN/LAUNCHER activity with the app's
 * own Application, following each screen the app opens and printing its visible texts, top to bottom
 * (and a PNG of it under target/screens/). Run it with the command in the README:
 * {@code -Dbuff.permissions=grant|deny} grants or withholds the permissions the launch page asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppLauncher {

    /**
     * Caps the walk so that screens which keep starting one another can't loop forever.
     */
    private static final int MAX_SCREENS = 6;
    private static BuffServer server;

    /** Before the Application is created, so that its start-up calls reach the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = BuffServer.start(0);
        // Port 0 lets the server pick a free port, so the real address is known only after start
        // and is handed on through this property.
        System.setProperty("buff.api.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any value other than exactly deny grants the four permissions, including when the
        // property is absent; deny leaves them ungranted, so the app's checks for them fail.
        if (!"deny".equals(System.getProperty("buff.permissions", "grant"))) {
            ShadowApplication shadowApp = shadowOf(app);
            shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        // The first match is taken; with no launcher activity get(0) throws
        // IndexOutOfBoundsException and the run fails.
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        // intent becomes null when a screen starts nothing, which ends the walk before the limit.
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start and resume, and window focus is then delivered as on a real
            // device.
            Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            settle();
            show(screen, activity);
            // Starts made from the activity are checked first, then those made through the
            // application context.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private static void settle() {
        // Ten steps of 300 ms move the paused looper's clock 3 s forward in all, so delayed posts
        // due in that time run before the screen is read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== screen " + screen + ": " + activity.getClass().getSimpleName());
        List<TextView> texts = new ArrayList<>();
        collect(root, texts);
        // Sorted by screen y and then by x on ties, so the printed lines follow the screen's
        // reading order.
        texts.sort((a, b) -> {
            int[] pa = new int[2], pb = new int[2];
            a.getLocationOnScreen(pa);
            b.getLocationOnScreen(pb);
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        for (TextView text : texts) {
            System.out.println("  " + text.getText());
        }
        // A window that never got a size is not drawn, because Bitmap.createBitmap rejects a zero
        // width or height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file is named by screen number and class, so a rerun overwrites the same files.
            File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collect(View view, List<TextView> out) {
        // A hidden or fully clipped view is skipped along with all its children;
        // getGlobalVisibleRect returns false when no part of it shows.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are dropped; buttons and edit fields are kept too, being TextView
        // subclasses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
