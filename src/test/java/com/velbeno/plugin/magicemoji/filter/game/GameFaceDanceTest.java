/*
 * Plays GameFaceDance through one round on Robolectric's clock. Faces spawn on the configured
 * beats and fly along a path, and they score when the player's face shows the requested expression
 * while in the scoring band. The round then ends and later restarts. frames() advances the shadow
 * clock in 100 ms steps and draws at each step. Private state (mExpressions, mScore,
 * mPerfectCount, mGameEnd) is read by reflection, so renaming those fields breaks the test.
 */
package com.velbeno.plugin.magicemoji.filter.game;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.gson.Gson;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.wysaid.scene.SceneNode;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameFaceDanceTest {
    /**
     * Each key is given the same 26x26 bitmap before init.
     */
    private static final String[] TEXTURES = {"face", "game_area_corner", "tips", "line", "yinfu", "font_1",
            "font_2", "font_3", "restart_tips", "fill_top_bottom", "level_bg", "level_text",
            "level_great_fire", "level_perfect_fire", "level_perfect_fire_2"};

    private final FloatBuffer mCube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer mTex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private GameFaceDance mGame;

    /**
     * Steps always cover whole 100 ms slices: 950 runs ten steps, 1000 ms in all.
     */
    private void frames(long ms) {
        for (long t = 0; t < ms; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            mGame.onDraw(4, mCube, mTex);
        }
    }

    /**
     * Reads a private field by its exact name; a rename throws NoSuchFieldException.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field f = GameFaceDance.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mGame);
    }

    @SuppressWarnings("unchecked")
    private List<SceneNode> faces() throws ReflectiveOperationException {
        return (List<SceneNode>) field("mExpressions");
    }

    /**
     * An upright face with closed or open mouth: lips 75-81 60 px wide, inner lips 89/93 apart.
     */
    private static FaceInfo face(boolean mouthOpen) {
        FaceInfo face = new FaceInfo();
        face.points = new PointF[101];
        for (int i = 0; i < 101; i++) {
            face.points[i] = new PointF(300 + i, 600 + i % 7);
        }
        face.points[75] = new PointF(330, 780);
        face.points[81] = new PointF(390, 780);
        face.points[89] = new PointF(360, 775);
        face.points[93] = new PointF(360, mouthOpen ? 805 : 780);
        return face;
    }

    @Test
    public void facesComeOnTheBeatAndAnOpenMouthScoresThem() throws Exception {
        // Faces at 1 s and 5 s, each flying 3 s; the one face shape asks for an open mouth.
        GameFaceDance.DanceConfig config = new Gson().fromJson("{\"beat\": [1000, 3000, 5000, 3000],"
                + " \"define_exp\": [{\"id\": 7, \"type\": 1}], \"exps\": [[7, 1]],"
                + " \"face\": \"face\", \"face_col\": 1, \"face_row\": 1, \"face_count\": 1}",
                GameFaceDance.DanceConfig.class);
        mGame = new GameFaceDance("/none", config);
        Bitmap bmp = Bitmap.createBitmap(26, 26, Bitmap.Config.ARGB_8888);
        for (String key : TEXTURES) {
            mGame.addTexture(key, bmp);
        }
        mGame.init();
        mGame.onOutputSizeChanged(720, 1280);
        // First draw at the clock's start, before any time passes.
        mGame.onDraw(4, mCube, mTex);

        // At 900 ms the 1000 ms beat has not arrived, so no face exists yet.
        frames(900);
        assertTrue(faces().isEmpty());
        // Another 100 ms reaches the 1 s beat and the first face appears.
        frames(100);
        assertEquals(1, faces().size());
        SceneNode first = faces().get(0);

        // Half way up its path the face is in the perfect band; a shut mouth scores nothing.
        frames(1500);
        float y = first.getTranslation().y;
        // The perfect band is checked here as a y between 200 and 410.
        assertTrue(y > 200 && y < 410);
        // setFaces scores immediately, with no draw in between.
        mGame.setFaces(new FaceInfo[]{face(false)});
        assertEquals(0, field("mScore"));
        assertEquals(1, faces().size());
        mGame.setFaces(new FaceInfo[]{face(true)});
        // A perfect hit adds 100 and removes the face from the list.
        assertEquals(100, field("mScore"));
        assertEquals(1, field("mPerfectCount"));
        assertTrue(faces().isEmpty());
        // A scored face scores once.
        mGame.setFaces(new FaceInfo[]{face(true)});
        assertEquals(100, field("mScore"));

        // The next beat brings the next face; a second after the last beat the round ends and
        // faces count no more.
        frames(2500);
        assertEquals(1, faces().size());
        assertFalse((Boolean) field("mGameEnd"));
        // At 6 s, one second after the last beat's start, the round has ended.
        frames(1000);
        assertTrue((Boolean) field("mGameEnd"));
        mGame.setFaces(new FaceInfo[]{face(true)});
        assertEquals(100, field("mScore"));

        // 20 s in, the round starts again from nothing.
        frames(14000);
        assertFalse((Boolean) field("mGameEnd"));
        assertEquals(0, field("mScore"));
        mGame.destroy();
    }
}
