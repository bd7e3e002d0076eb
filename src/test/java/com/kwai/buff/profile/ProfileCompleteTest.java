/*
 * Drives the profile-completion screen against the fake server. open starts the activity with a
 * FaceScoreData extra and an optional avatar path; click advances the Robolectric clock a second
 * before each tap and drains the main looper afterwards. The first test picks an avatar through
 * the gallery-then-crop result chain, fills nickname, gender and birthday through the app's
 * dialogs, submits, waits for the screen to finish and reads the stored user back through /user.
 * The second shows that a blank nickname ends in a toast while the server keeps no name or avatar.
 * get and waitFor are the HTTP and polling helpers.
 */
package com.kwai.buff.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.bralalin.api.ApiTestSupport;
import com.bralalin.api.dto.FaceScoreData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.main.HomeActivity;
import com.kwai.chat.commonview.CommonViewResources;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import server.BuffServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileCompleteTest {

    /**
     * A fresh directory per test, deleted after it; the blank-nickname test writes its avatar file
     * here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BuffServer server;
    private ProfileCompleteActivity screen;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        // Called in both setUp and tearDown so click-timing state from another test does not carry
        // into this one.
        com.kwai.buff.ScreenTestSupport.forgetLastClick();
        // Logs in with a score 10 above the pass score.
        ApiTestSupport.loginBySms(server, "13900139000", BuffServer.PASS_SCORE + 10);
    }

    @After
    public void tearDown() {
        com.kwai.buff.ScreenTestSupport.forgetLastClick();
        ApiTestSupport.stopServer(server);
    }

    private void open(String avatarPath) {
        FaceScoreData data = new FaceScoreData();
        // Same score as at login, so the score later read back from /user is PASS_SCORE + 10
        // either way.
        data.faceScore = BuffServer.PASS_SCORE + 10;
        data.age = 24;
        data.gender = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileCompleteActivity.class);
        intent.putExtra("EXTRA_FACE_SCORE_DATA", data);
        // With a null path the screen starts with no avatar file, and the first test supplies one
        // through pick and crop.
        intent.putExtra("EXTRA_FILE_PATH", avatarPath);
        screen = Robolectric.buildActivity(ProfileCompleteActivity.class, intent).setup().get();
    }

    @Test
    public void pickedAvatarNicknameGenderAndBirthdayAreStoredAndHomeOpens() throws Exception {
        open(null);
        // Avatar: the gallery pick, then the system crop handing back a 320 px bitmap.
        click(R.id.profile_icon_btn);
        ShadowActivity shadow = shadowOf(screen);
        // getNextStartedActivityForResult consumes the recorded start, so the next call returns
        // the crop request that follows.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands back a content URI as the picked image; the screen answers by starting the crop
        // activity.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A 320x320 bitmap filled with one colour, returned as the crop's "data" extra.
        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xff336699);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        ((EditText) screen.findViewById(R.id.profile_nick_input)).setText(" 小明 ");
        click(R.id.profile_gender_container);
        ListView genders = (ListView) ShadowDialog.getLatestDialog().findViewById(CommonViewResources.Id.select_dialog_listview);
        // Position 1 selects the second entry, which the next assertion shows as male.
        genders.performItemClick(null, 1, 1);
        assertEquals(screen.getString(R.string.gender_male), text(R.id.profile_gender));
        click(R.id.profile_birthday_container);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(CommonViewResources.Id.datePicker)).updateDate(1996, Calendar.MAY, 20);
        // button1 is the dialog's positive button; performClick returns true only when a click
        // listener ran.
        assertTrue(picker.findViewById(CommonViewResources.Id.button1).performClick());

        click(R.id.profile_complete);
        // Submission goes through the server off the main thread, so the test polls until the
        // activity finishes.
        waitFor(screen::isFinishing);

        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isProfileComplete());
        // What the server keeps, read back through /user.
        JsonObject user = get(server.baseUrl() + "/user?p=" + AccountManager.getInstance().getToken())
                .getAsJsonObject("data").getAsJsonObject("user");
        // The nickname was typed with a leading and a trailing space and comes back without them.
        assertEquals("小明", user.get("name").getAsString());
        // 1 is how the server records the male entry picked above.
        assertEquals(1, user.get("gender").getAsInt());
        Calendar birth = Calendar.getInstance();
        // birth is epoch milliseconds; Calendar reads it back in the default time zone, matching
        // how the date picker set it.
        birth.setTimeInMillis(user.get("birth").getAsLong());
        assertEquals(1996, birth.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birth.get(Calendar.MONTH));
        assertEquals(20, birth.get(Calendar.DAY_OF_MONTH));
        assertEquals(BuffServer.PASS_SCORE + 10, user.get("score").getAsInt());
        // Fetches the stored avatar from its URL and reads two bytes.
        try (InputStream avatar = new URL(user.get("avatar").getAsString()).openStream()) {
            byte[] head = new byte[2];
            assertEquals(2, avatar.read(head));
            // FF D8 opens every JPEG file, so the uploaded avatar was stored as JPEG.
            assertEquals((byte) 0xff, head[0]);
            assertEquals((byte) 0xd8, head[1]);
        }
    }

    @Test
    public void emptyNicknameIsRefusedBeforeAnythingIsSent() throws Exception {
        File avatar = tmp.newFile("avatar.jpg");
        try (OutputStream out = new FileOutputStream(avatar)) {
            // Writes a real 32x32 JPEG so the screen gets a readable avatar and the nickname is
            // the only thing missing.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(avatar.getPath());
        ((EditText) screen.findViewById(R.id.profile_nick_input)).setText("   ");
        click(R.id.profile_complete);

        // String.valueOf turns a missing toast into "null", so the comparison fails instead of
        // throwing.
        assertEquals(screen.getString(R.string.profile_nick_null), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // No dialog of any kind was opened, progress dialog included.
        assertNull(ShadowDialog.getLatestDialog());
        JsonObject user = get(server.baseUrl() + "/user?p=" + AccountManager.getInstance().getToken())
                .getAsJsonObject("data").getAsJsonObject("user");
        // Neither field exists on the server's user, showing nothing was saved.
        assertFalse(user.has("name"));
        assertFalse(user.has("avatar"));
    }

    private String text(int id) {
        // String.valueOf yields "null" for null text rather than throwing.
        return String.valueOf(((android.widget.TextView) screen.findViewById(id)).getText());
    }

    private void click(int id) {
        // Each tap comes a second after the last on the Robolectric clock, longer than the 500 ms
        // debounce interval checked in the click-listener test.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Fails if the view has no click listener, since performClick then returns false.
        assertTrue(screen.findViewById(id).performClick());
        // Runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Parses the body as UTF-8 JSON; callers then go into data and user.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Uses wall-clock time, because the Robolectric clock does not move on its own.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Each round drains the main looper so callbacks posted from background work can run.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                // A short real sleep gives background threads time between checks; an interrupt
                // ends the wait as an assertion failure.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
