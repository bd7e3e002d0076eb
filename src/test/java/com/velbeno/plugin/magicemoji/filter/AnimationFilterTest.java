/*
 * Builds an AnimationFilter from a one-item MagicEmojiConfig list parsed by Gson, with a 32x32
 * heart PNG as its only frame and point 46 as its anchor. The filter is drawn against TestFaces
 * fixtures on a 720x1280 output. The first test checks the sprite's hotspot, translation, scaling
 * and rotation after a draw, and how switching the camera facing moves the anchor. The second
 * checks that a sprite gated on a trigger calls its expression listener only for a face that
 * matches.
 */
package com.velbeno.plugin.magicemoji.filter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbeno.gifshow.magicemoji.AudioReadyListener;
import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.wysaid.sprite.Sprite;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnimationFilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A full-screen quad and unrotated texture coordinates, passed to every onDraw.
     */
    private final FloatBuffer cube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer tex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    /**
     * A filter drawing one 32x32 heart sprite anchored at point 46, with the item's other settings.
     */
    private AnimationFilter heartFilter(String settings) throws IOException {
        // Each filter gets its own folder holding heart/heart_000.png, the single frame that
        // fileName and frameCount name.
        File dir = tmp.newFolder();
        TestFaces.writePng(new File(dir, "heart/heart_000.png"), 32, 32);
        List<MagicEmojiConfig.MagicEmojiItem> items = new Gson().fromJson(
                "[{\"fileName\": \"heart\", \"width\": 32, \"height\": 32, \"frameCount\": 1,"
                        + " \"rotateCenterIndex\": [46], " + settings + "}]",
                new TypeToken<List<MagicEmojiConfig.MagicEmojiItem>>() {
                }.getType());
        AnimationFilter filter = new AnimationFilter(RuntimeEnvironment.getApplication(), dir.getPath(), items,
                new FileBitmapLoader());
        filter.init();
        // init runs before the 720x1280 output size is set, and the expected positions below are
        // in that pixel space.
        filter.onOutputSizeChanged(720, 1280);
        return filter;
    }

    @Test
    public void stickerIsPlacedFromFacePoints() throws IOException {
        AnimationFilter filter = heartFilter("\"displayRatio\": 1.0, \"alignX\": 16, \"alignY\": 32");
        Sprite sprite = filter.mSprites.get(0).mSprite;
        // The hotspot is the align point over the image: (16, 32) of 32x32 is the bottom middle.
        assertEquals(0.0f, sprite.getHotspot().x, 1e-6);
        assertEquals(1.0f, sprite.getHotspot().y, 1e-6);

        FaceInfo face = TestFaces.face(false);
        face.rotation = 60;
        filter.setFaces(new FaceInfo[]{face});
        filter.onDraw(1, cube, tex);
        // At the anchor point, scaled by the eye-corner distance (120 px) over the image width
        // times 1.4 * 1.1, turned by 90 - 60 degrees.
        assertEquals(300.0f, sprite.getTranslation().x, 1e-3);
        assertEquals(610.0f, sprite.getTranslation().y, 1e-3);
        // 120 / 32 * 1.54 = 3.75 * 1.54 = 5.775.
        assertEquals(120.0f / 32 * 1.54f, sprite.getScaling().x, 1e-3);
        // 30 degrees in radians is PI / 6, about 0.5236.
        assertEquals(Math.PI / 6, sprite.getRotation(), 1e-5);

        // The back camera mirrors the anchor: point 46 becomes 62.
        filter.setCameraFacing(false);
        filter.onDraw(1, cube, tex);
        // 420 = 720 - 300: the anchor lands mirrored across the 720-pixel output width.
        assertEquals(420.0f, sprite.getTranslation().x, 1e-3);
        filter.destroy();
    }

    /**
     * A sprite that waits for an open mouth: the listener hears of it only when a mouth opens.
     */
    @Test
    public void expressionListenerHearsOnlyAMatchedExpression() throws IOException {
        AnimationFilter filter = heartFilter("\"trigger\": 1");
        // A one-element array lets the anonymous listener count its calls.
        final int[] heard = new int[1];
        filter.setOnExpressionTriggeredListener(new AudioReadyListener() {
            @Override
            public void onAudioReady(GPUImageFilter bgm) {
                heard[0]++;
            }
        });

        filter.setFaces(new FaceInfo[]{TestFaces.face(false)});
        filter.onDraw(1, cube, tex);
        filter.onDraw(1, cube, tex);
        // Two draws of a closed-mouth face trigger nothing.
        assertEquals(0, heard[0]);
        filter.setFaces(new FaceInfo[]{TestFaces.face(true)});
        filter.onDraw(1, cube, tex);
        // One draw with an open mouth triggers the listener exactly once.
        assertEquals(1, heard[0]);
        filter.destroy();
    }
}
