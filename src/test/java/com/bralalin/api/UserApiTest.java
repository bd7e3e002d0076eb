/*
 * Checks UserApi calls against a BuffServer started fresh for each test: profile updates after an
 * SMS login, an avatar upload whose id then becomes the profile's avatar, face scoring of a
 * generated picture, and the failure paths of each. Every call reports to a Result, and the test
 * reads the answer through await(). ApiTestSupport.loginBySms sets the account that the following
 * UserApi calls act as, so the order of logins decides whose profile changes. Pictures come from
 * image(), which draws a single-colour PNG into the app's cache directory.
 */
package com.bralalin.api;

import com.bralalin.api.ApiTestSupport.Result;
import com.bralalin.api.dto.FaceScoreData;
import com.bralalin.api.dto.ListData;
import com.bralalin.api.dto.LoginData;
import com.bralalin.call.pojo.UserInfo;
import com.kwai.buff.api.BuffApi;
import com.kwai.buff.qq.QQData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import server.BuffServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * UserApi against the stand-in server: profile update, avatar upload, face scoring, and the rules
 * of a partial update and of failed uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {

    /**
     * One server per test, started in setUp and stopped in tearDown, so accounts, uploads and
     * messages never carry over from one test to the next.
     */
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
    public void profileUpdateReturnsTheStoredProfile() {
        // The 80 given at login is the score the profile reports at the end; the update itself
        // sends no score.
        ApiTestSupport.loginBySms(server, "13800000001", 80);
        Calendar birthday = Calendar.getInstance();
        // Exactly twenty years back, so today is the birthday and UserInfo.getAge gives 20 below.
        birthday.add(Calendar.YEAR, -20);
        Result<UserInfo> update = new Result<>();
        // No avatar id is sent (first argument null); the name, birth time in ms, address, gender
        // 1 and qq value are the fields checked below.
        UserApi.updateUser(null, "小明", birthday.getTimeInMillis(), null, "北京", 1, "12345678", update);
        assertTrue(update.await().isSuccess());
        UserInfo user = update.await().getData();
        assertEquals("小明", user.getName());
        assertEquals(1, user.getGender());
        assertEquals(birthday.getTimeInMillis(), user.getBirth());
        assertEquals(20, UserInfo.getAge(user.getBirth()));
        assertEquals("12345678", user.getQq());
        assertEquals("北京", user.getGeoAddress());
        assertEquals(80, user.getScore());
    }

    @Test
    public void avatarUploadGivesAnIdThatBecomesTheServedAvatar() throws IOException {
        ApiTestSupport.loginBySms(server, "13800000001", 80);
        File avatar = image(0x808080);
        Result<String> upload = new Result<>();
        // The upload's data is the image id that the next updateUser takes as its first argument.
        UserApi.uploadImage(avatar, 320, 320, upload);
        assertTrue(upload.await().isSuccess());

        Result<UserInfo> update = new Result<>();
        UserApi.updateUser(upload.await().getData(), "小红", 1000L, null, null, 0, null, update);
        // With the avatar every field of the profile-complete page is set (gender 0 is female).
        assertTrue(update.await().getData().isInfoComplete());
        String url = update.await().getData().getAvatar();
        // The served avatar sits under the server's base URL, and its bytes must equal the
        // uploaded file's, so the image comes back unchanged.
        assertTrue(url, url.startsWith(server.baseUrl()));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(avatar.toPath()), readAll(in));
        }
    }

    @Test
    public void faceScoreIsGivenWithoutLogin() throws IOException {
        // A flat mid-grey picture: no contrast, mean 128, so score 60 and the youngest age.
        Result<FaceScoreData> score = new Result<>();
        // No loginBySms before this call: scoring works without an account.
        UserApi.scoreFace(image(0x808080), score);
        assertTrue(score.await().isSuccess());
        FaceScoreData data = score.await().getData();
        assertEquals(60, data.faceScore);
        assertEquals(16, data.age);
        // The answer carries the server's own pass score, and 60 reaches it, so pass is true.
        assertEquals(BuffServer.PASS_SCORE, data.passScore);
        assertTrue(data.pass);
        assertEquals(1, data.testedFaceCount);
    }

    @Test
    public void partialUpdatesSendOnlyWhatIsGivenAndFailuresCarryNoData() throws IOException {
        ApiTestSupport.loginBySms(server, "13800000001", 80);
        Result<UserInfo> full = new Result<>();
        // Gender 0 and no avatar: the profile is still incomplete.
        UserApi.updateUser(null, "小明", 1000L, null, null, 0, "12345678", full);
        assertFalse(full.await().getData().isInfoComplete());

        // Null fields and an empty QQ stay as they were.
        Result<UserInfo> nameOnly = new Result<>();
        // An empty qq value is sent as well, but like the null fields it leaves the stored value
        // as it is.
        UserApi.updateUser(null, "小红", null, null, null, null, "", nameOnly);
        UserInfo user = nameOnly.await().getData();
        assertEquals("小红", user.getName());
        // Gender, birth and qq keep the values from the first update.
        assertEquals(0, user.getGender());
        assertEquals(1000L, user.getBirth());
        assertEquals("12345678", user.getQq());

        Result<UserInfo> unknownImage = new Result<>();
        // The image id 999 was never uploaded, so the update fails and the result carries no
        // profile.
        UserApi.updateUser("999", null, null, null, null, null, null, unknownImage);
        assertFalse(unknownImage.await().isSuccess());
        assertNull(unknownImage.await().getData());

        // A .jpg name over text bytes: scoring fails on the content, not the file name.
        File notAnImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        Files.write(notAnImage.toPath(), "no picture".getBytes("UTF-8"));
        Result<FaceScoreData> score = new Result<>();
        UserApi.scoreFace(notAnImage, score);
        assertFalse(score.await().isSuccess());
        assertNull(score.await().getData());

        // With the server stopped the upload gets no answer, and the result is a failure with null
        // data.
        server.stop();
        Result<String> offline = new Result<>();
        UserApi.uploadImage(image(0x808080), 320, 320, offline);
        assertFalse(offline.await().isSuccess());
        assertNull(offline.await().getData());
    }

    @Test
    public void aSentQqNumberIsListedForTheReceiver() {
        // The second login makes the second user the acting account, so the qq update and the
        // message come from that user and go to the first user's id.
        LoginData alice = ApiTestSupport.loginBySms(server, "13800000001", 80);
        ApiTestSupport.loginBySms(server, "13800000002", 70);
        Result<UserInfo> qq = new Result<>();
        UserApi.updateUser(null, "小红", null, null, null, null, "87654321", qq);
        assertTrue(qq.await().isSuccess());
        Result<String> sent = new Result<>();
        BuffApi.sendQQMessage(alice.user.getId(), sent);
        assertEquals("已发送", sent.await().getData());

        // Logging back in as the first user makes the received list the receiver's; the score 0
        // only goes with that login.
        ApiTestSupport.loginBySms(server, "13800000001", 0);
        Result<ListData<QQData>> received = new Result<>();
        UserApi.listQqReceived(null, 20, received);
        ListData<QQData> list = received.await().getData();
        // Exactly one entry, with no further page.
        assertEquals(1, list.totalCount);
        assertFalse(list.hasNext);
        QQData item = list.list.get(0);
        assertEquals("87654321", item.qq);
        assertEquals("小红", item.user.getName());
        assertTrue(item.time > 0);
    }

    /**
     * Draws every pixel of a 64 by 64 RGB picture in one colour and writes it as PNG; each call
     * reuses the same file name, so a later call overwrites the earlier picture.
     */
    private static File image(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at end of stream; with a 4096-byte buffer read never
        // returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
