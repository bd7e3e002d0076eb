/*
 * Builds a whack-a-mole game filter from a generated effect folder, then plays it by touch on
 * Robolectric's clock. createFromEffectFolder writes one 8x8 PNG per texture key under game_whack/
 * and a params.txt that maps each key to its file; FilterUtils.create must yield only that filter.
 * The test reaches the private scene and score by reflection and treats as mice the scene nodes
 * whose only child is a MeshSpriteNode. Taps go through onTouch with scene coordinates scaled up
 * to the 720x1280 view, and frames() advances time.
 */
package com.velbeno.plugin.magicemoji.filter.game.gamewhack;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;
import com.velbeno.plugin.magicemoji.filter.FilterUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.wysaid.engine.scene.Scene;
import org.wysaid.scene.MeshSpriteNode;
import org.wysaid.scene.SceneNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameWhackFilterTest {
    /**
     * Each key becomes one entry of the params textures map and one PNG file.
     */
    private static final String[] TEXTURES = {"bg", "mouse_in_out", "mask_mouse_in_out", "mouse_hit",
            "mouse_shake", "mask_mouse", "hammer", "score_pad", "mask_score_pad"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FloatBuffer mCube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer mTex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private GameWhackFilter mGame;
    private Scene mScene;
    private View mView;

    private GameWhackFilter createFromEffectFolder() throws IOException {
        File dir = tmp.newFolder();
        StringBuilder textures = new StringBuilder();
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        new File(dir, "game_whack").mkdirs();
        for (String key : TEXTURES) {
            // Builds "bg": "bg.png", "mouse_in_out": "mouse_in_out.png" and so on, with a comma
            // separator before every entry but the first.
            textures.append(textures.length() == 0 ? "" : ", ").append('"').append(key).append("\": \"")
                    .append(key).append(".png\"");
            try (OutputStream out = new FileOutputStream(new File(dir, "game_whack/" + key + ".png"))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        try (Writer w = new FileWriter(new File(dir, "params.txt"))) {
            // Beautify is disabled so no smoother sits ahead of the game, keeping it at index 0.
            w.write("{\"beautify\": {\"enabled\": false}, \"filters\": [\"game_whack\"],"
                    + " \"game_whack\": {\"textures\": {" + textures + "}, \"hammerSound\": \"hammer.mp3\"}}");
        }
        FaceFilterGroupImpl group = FilterUtils.create(dir.getPath(), RuntimeEnvironment.getApplication(), 1280, 720);
        assertEquals(1, group.getFilters().size());
        return (GameWhackFilter) group.getFilters().get(0);
    }

    private void frames(long ms) {
        // Whole 100 ms steps with a draw each, so timers inside the game move on the shadow clock.
        for (long t = 0; t < ms; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            mGame.onDraw(9, mCube, mTex);
        }
    }

    /**
     * Mice are the nodes under the background that carry a face mesh.
     */
    private List<SceneNode> mice() {
        List<SceneNode> mice = new ArrayList<>();
        for (SceneNode node : mScene.getRootNode().collectNodes(false)) {
            List<SceneNode> below = node.collectNodes(false);
            // A node counts as a mouse only when its collected children are exactly one
            // MeshSpriteNode.
            if (below.size() == 1 && below.get(0) instanceof MeshSpriteNode) {
                mice.add(node);
            }
        }
        return mice;
    }

    private int nodeCount() {
        // The hammer shows up here as one extra node after a hit.
        return mScene.getRootNode().collectNodes(false).size();
    }

    /**
     * A finger on the 720x1280 view, at a point of the 480x640 scene.
     */
    private void tap(float x, float y) {
        // The view is 1.5 times wider and 2 times taller than the scene: scene point (240, 620)
        // lands at view (360, 1240). The draw after the touch lets the game apply it.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * 1.5f, y * 2f, 0);
        mGame.onTouch(mView, e);
        mGame.onDraw(9, mCube, mTex);
    }

    private int score() throws ReflectiveOperationException {
        Field f = GameWhackFilter.class.getDeclaredField("mScore");
        f.setAccessible(true);
        return f.getInt(mGame);
    }

    @Test
    public void miceComeUpAreHitAndScoredAndGoDown() throws Exception {
        mGame = createFromEffectFolder();
        mGame.init();
        mGame.onOutputSizeChanged(720, 1280);
        // The scene is private, so it is read by reflection once after init and size have built
        // it.
        Field scene = GameWhackFilter.class.getDeclaredField("mScene");
        scene.setAccessible(true);
        mScene = (Scene) scene.get(mGame);
        mView = new View(RuntimeEnvironment.getApplication());
        // Lays the view out at the preview size, so the tap scaling above matches the view's
        // bounds.
        mView.layout(0, 0, 720, 1280);
        // The first draw starts the round.
        mGame.onDraw(9, mCube, mTex);

        // The round starts with one mouse standing in a hole.
        List<SceneNode> mice = mice();
        assertEquals(1, mice.size());
        SceneNode first = mice.get(0);
        // The hole is taken from where the mouse's drawable stands when it first comes up.
        PointF hole = new PointF(first.getDrawable().getTranslation().x, first.getDrawable().getTranslation().y);

        // A tap beside every mouse misses.
        tap(240, 620);
        assertEquals(0, score());

        // A tap on it scores, brings the hammer down and plays the hit.
        int before = nodeCount();
        Object upright = first.getDrawable();
        // Aims 50 scene units less in y than the hole point, onto the standing mouse.
        tap(hole.x, hole.y - 50);
        assertEquals(1, score());
        assertEquals(before + 1, nodeCount());
        // After a hit the mouse shows a different drawable object.
        assertNotSame(upright, first.getDrawable());
        // A hit mouse takes no second hit.
        tap(hole.x, hole.y - 50);
        assertEquals(1, score());

        // A second mouse comes up after a second; the hit one is gone 1.2 s after the hit.
        frames(1000);
        assertEquals(2, mice().size());
        assertTrue(mice().contains(first));
        // 300 ms later the hit mouse has gone and only the second remains.
        frames(300);
        assertEquals(1, mice().size());
        assertTrue(!mice().contains(first));
        SceneNode second = mice().get(0);

        // An unhit mouse goes down 1.4 s after it came up, while the next one is up.
        frames(1100);
        assertTrue(!mice().contains(second));
        assertEquals(1, mice().size());
        // The unhit mouse added nothing, so the score is still 1.
        assertEquals(1, score());
        mGame.destroy();
    }
}
