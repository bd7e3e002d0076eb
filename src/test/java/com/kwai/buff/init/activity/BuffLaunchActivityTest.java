/*
 * Drives the launch screen with Robolectric and a local server that each test starts. On a first
 * start the splash gives way to a permission page whose button asks for four permissions with
 * request code 127. Once they are granted, face scoring starts with source "SOURCE_LOGIN". If they
 * are refused, the page turns into a link to the app's system settings, and resuming after a grant
 * moves on. A logged-in user goes to face scoring until the profile is complete and to
 * HomeActivity after that. Each test grants permissions on the shadow application before it
 * delivers a result or resumes.
 */
package com.kwai.buff.init.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.UserApi;
import com.bralalin.call.pojo.UserInfo;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.BuffServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuffLaunchActivityTest {

    /**
     * The grant-result arrays passed with these must list the same four entries in the same order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    @Test
    public void firstStartAsksForPermissionsThenGoesToFaceScoring() {
        // setup runs create, start and resume, so the splash fragment is already attached when the
        // test first looks.
        ActivityController<BuffLaunchActivity> controller = Robolectric.buildActivity(BuffLaunchActivity.class).setup();
        BuffLaunchActivity activity = controller.get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SplashFragment"));
        // The permission page comes after 200 ms; the splash over it goes 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SplashFragment"));

        TextView list = activity.findViewById(R.id.permission_require_list);
        TextView button = activity.findViewById(R.id.require_btn);
        assertEquals("为了正常使用，请允许Buff获取存储、电话、相机、录音权限", list.getText().toString());
        assertEquals("一键开启", button.getText().toString());
        // While the permission page waits, no other screen has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        button.performClick();
        // The results passed back below must carry this same request code, 127.
        assertEquals(127, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(127, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be read only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceGradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SOURCE_LOGIN", next.getStringExtra("EXTRA_SOURCE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsRefusedForGoodSendTheUserToSettings() {
        ActivityController<BuffLaunchActivity> controller = Robolectric.buildActivity(BuffLaunchActivity.class).setup();
        BuffLaunchActivity activity = controller.get();
        // 300 ms is past the 200 ms after which the permission page appears, so require_btn can be
        // found and clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(R.id.require_btn).performClick();
        // Refused with "don't ask again": no rationale is offered any more.
        activity.onRequestPermissionsResult(127, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        TextView list = activity.findViewById(R.id.permission_require_list);
        TextView button = activity.findViewById(R.id.require_btn);
        assertEquals("请到系统设置中手动开启存储、电话、相机、录音权限", list.getText().toString());
        assertEquals("去设置", button.getText().toString());
        button.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent opens the detail page of the app's own package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.kwai.buff", settings.getDataString());

        // Back from settings with everything granted: on to face scoring.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Pausing and resuming runs the resume path again, which sees the newly granted
        // permissions and moves on.
        controller.pause().resume();
        assertEquals(FaceGradeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInWithCompleteProfileGoesHome() throws Exception {
        // Logs a user in on the server; this user's profile is not yet complete.
        ApiTestSupport.loginBySms(server, "13800000001", 80);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Without a complete profile the face is scored first, to complete it.
        BuffLaunchActivity first = Robolectric.buildActivity(BuffLaunchActivity.class).setup().get();
        // With permissions and a login but an incomplete profile, face scoring is started with
        // "SOURCE_COMPLETE_INFO".
        assertEquals("SOURCE_COMPLETE_INFO", shadowOf(first).getNextStartedActivity().getStringExtra("EXTRA_SOURCE"));

        // A 32x32 grey JPEG written to the cache dir serves as the avatar to upload.
        Bitmap avatar = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(0xff808080);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            avatar.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ApiTestSupport.Result<String> upload = new ApiTestSupport.Result<>();
        // Result.await blocks until the API callback delivers, so the upload finishes before its
        // data is used in the update.
        UserApi.uploadImage(file, 32, 32, upload);
        ApiTestSupport.Result<UserInfo> update = new ApiTestSupport.Result<>();
        UserApi.updateUser(upload.await().getData(), "小明", 631152000000L, null, null, 1, null, update);
        // Storing the server's updated user is what makes isProfileComplete true for the next
        // launch.
        AccountManager.getInstance().setProfile(update.await().getData());
        assertTrue(AccountManager.getInstance().isProfileComplete());

        // A second launch with the same login now goes home and finishes itself.
        BuffLaunchActivity activity = Robolectric.buildActivity(BuffLaunchActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
