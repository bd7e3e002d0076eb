/*
 * Checks how FilterUtils.create turns an effect folder's params file into a FaceFilterGroupImpl.
 * It covers the filter class each "filters" entry yields, how "manager" entries become toggle
 * configs, which params file the preview shape selects, and when a beautify stage is put in front.
 * Each effect folder is built inside a temporary folder: effect() writes the params text and the
 * one sticker image that STICKER names. draw() runs one init, size, draw and destroy cycle, so
 * failures during GL setup surface too. The tests also cover IOException for a missing folder or
 * unparsable params, and a beauty-only group built by hand.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageSkinSmootherFilterWrapper;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageSmoothingFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FilterUtilsTest {
    /**
     * One sticker named heart with a single 32x32 frame, whose image effect() writes at
     * heart/heart_000.png; index 46 is one of the points TestFaces places.
     */
    private static final String STICKER = "\"reslist\": [{\"fileName\": \"heart\", \"width\": 32, \"height\": 32,"
            + " \"frameCount\": 1, \"displayRatio\": 0.4, \"alignX\": 16, \"alignY\": 32, \"rotateCenterIndex\": [46]}]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every call makes a new folder, so tests never see each other's files.
     */
    private File effect(String params) throws IOException {
        File dir = tmp.newFolder();
        write(new File(dir, "params.txt"), params);
        TestFaces.writePng(new File(dir, "heart/heart_000.png"), 32, 32);
        return dir;
    }

    private static void write(File file, String text) throws IOException {
        try (Writer w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /**
     * Draws one frame with a single shut-mouth face, then destroys the group, so the group cannot
     * be drawn again afterwards.
     */
    private static void draw(FaceFilterGroupImpl group) {
        group.init();
        group.onOutputSizeChanged(720, 1280);
        FloatBuffer cube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
        FloatBuffer tex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        group.setFaces(new com.velbeno.gifshow.magicemoji.model.FaceInfo[]{TestFaces.face(false)});
        group.onDraw(1, cube, tex);
        group.destroy();
    }

    @Test
    public void effectFolderBuildsItsFilterGroup() throws IOException {
        // Beautify is disabled, so no smoother leads the group; the three manager entries become
        // the toggle configs read back below.
        File dir = effect("{\"beautify\": {\"enabled\": false}, " + STICKER + ","
                + " \"filters\": [\"animation.glsl\", \"cover1\", \"smoothing2\"],"
                + " \"manager\": [{\"type\": 0}, {\"type\": 0}, {\"type\": 1}],"
                + " \"cover1\": {\"name\": \"c\", \"requiredFaceCount\": 1},"
                + " \"smoothing2\": {\"name\": \"s\", \"weight\": 0.5}}");
        // The cover image goes under cover/, without the entry's number, while the smoothing image
        // goes under the numbered smoothing2/ folder.
        TestFaces.writePng(new File(dir, "cover/c.png"), 72, 128);
        TestFaces.writePng(new File(dir, "smoothing2/s.png"), 512, 512);

        // Width 1280 and height 720 make a landscape preview, so params.txt is the file that is
        // read.
        FaceFilterGroupImpl group = FilterUtils.create(dir.getPath(), context, 1280, 720);

        List<GPUImageFilter> filters = group.getFilters();
        assertEquals(4, filters.size());
        assertTrue(filters.get(0) instanceof AnimationFilter);
        // Numbered entries reach their own filters.
        assertTrue(filters.get(1) instanceof CoverFilter);
        assertTrue(filters.get(2) instanceof GPUImageLookupFilter);
        assertTrue(filters.get(3) instanceof KSImageSmoothingFilter);
        assertEquals("heart", group.getMagicEmojiConfig().mItems.get(0).mDirectoryName);
        // The third manager entry, {"type": 1}, is read back as trigger type 1.
        assertEquals(1, group.getMagicEmojiConfig().mToggleConfigs.get(2).mTriggerType);
        draw(group);
    }

    @Test
    public void missingOrBadFolderFallsBackToBeautyOnly() throws IOException {
        try {
            // No folder means no params file at all.
            FilterUtils.create(new File(tmp.getRoot(), "none").getPath(), context, 1280, 720);
            fail("a missing folder has no config");
        } catch (IOException expected) {
        }
        // Truncated JSON must also surface as IOException rather than as a parse exception.
        File bad = effect("{\"reslist\": [");
        try {
            FilterUtils.create(bad.getPath(), context, 1280, 720);
            fail("a broken config is not read");
        } catch (IOException expected) {
        }

        FaceFilterGroupImpl group = new FaceFilterGroupImpl();
        // Builds the fallback by hand: a skin smoother first, then a plain pass-through wrapper.
        FilterUtils.addBeautifyFilter(context, group, 60, 100, 0, 1280, 720, "normal");
        group.addFilter(new GPUImageFilterWrapper());

        assertEquals(2, group.getFilters().size());
        assertTrue(group.getFilters().get(0) instanceof KSImageSkinSmootherFilterWrapper);
        draw(group);
    }

    @Test
    public void paramsFileAndBeautifyStrategyRules() throws IOException {
        // The two params files differ only in beautify, so the filter count shows which file was
        // read.
        File dir = effect("{\"beautify\": {\"enabled\": true}, " + STICKER + "}");
        write(new File(dir, "params_720.txt"), "{\"beautify\": {\"enabled\": false}, " + STICKER + "}");

        // 16:9 portrait reads params_720.txt; other shapes read params.txt.
        assertEquals(1, FilterUtils.create(dir.getPath(), context, 720, 1280).getFilters().size());
        List<GPUImageFilter> landscape = FilterUtils.create(dir.getPath(), context, 1280, 720).getFilters();
        // Landscape reads params.txt, whose enabled beautify puts the smoother ahead of the
        // sticker's AnimationFilter.
        assertEquals(2, landscape.size());
        assertTrue(landscape.get(0) instanceof KSImageSkinSmootherFilterWrapper);
        assertTrue(landscape.get(1) instanceof AnimationFilter);
        // Only strategy 1 adds the config's beautify.
        assertEquals(1, FilterUtils.create(dir.getPath(), context, 1280, 720, 2).getFilters().size());
    }

    @Test
    public void flappyAndIrisFindTheirShadersAndTheSmootherItsLookup() throws IOException {
        // The filters list has no animation entry, and the group below holds the smoother, iris
        // and flappy, with no AnimationFilter.
        File dir = effect("{\"beautify\": {\"enabled\": true}, " + STICKER + ", \"filters\": [\"iris1\", \"flappy\"],"
                + " \"iris1\": {\"irisBitmap\": \"p.png\", \"irisMask\": \"p.png\", \"irisTex\": \"t.txt\"}}");
        TestFaces.writePng(new File(dir, "iris1/p.png"), 32, 32);
        write(new File(dir, "iris1/t.txt"), "95:16,16;");
        TestFaces.writePng(new File(dir, "flappy/p.png"), 32, 32);
        write(new File(dir, "flappy/world.json"), "{\"gravity\": -0.000004, \"upVelocity\": 0.001, \"scene\": [0, 3],"
                + " \"startPosition\": [-0.5, 0], \"objectSize\": 0.1, \"gameOverSize\": 0.5, \"fly\": false,"
                + " \"bottomHeight\": 0.2, \"scrollTime\": 1000, \"background\": \"p.png\", \"movingObject\": \"p.png\","
                + " \"block\": \"p.png\", \"gameOver\": \"p.png\", \"bottom\": \"p.png\", \"number\": \"p.png\"}");

        FaceFilterGroupImpl group = FilterUtils.create(dir.getPath(), context, 1280, 720);
        // Init is needed before checking the log, because iris reads its shaders during onInit.
        group.init();

        List<GPUImageFilter> filters = group.getFilters();
        assertEquals(3, filters.size());
        assertTrue(filters.get(1) instanceof GPUImageIrisMakeupFilter);
        assertTrue(filters.get(2) instanceof GPUImageFlappyFilter);
        // quad_*.glsl (read by flappy's create) and mesh_*.glsl (read by iris' onInit) were all
        // found among the assets: a missing one is logged as "assets io:<name>".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("camera")) {
            assertFalse(item.msg, item.msg.startsWith("assets io:"));
        }
        // The smoother adds its lookup stage only when the lookup image decodes.
        List<GPUImageFilter> beauty = ((KSImageSkinSmootherFilterWrapper) filters.get(0)).getFilters();
        // Two stages mean the lookup image decoded and its lookup stage was added after the
        // smoother.
        assertEquals(2, beauty.size());
        assertTrue(beauty.get(1) instanceof GPUImageLookupFilter);
        group.destroy();
        // An identity lookup: 8x8 tiles of 64x64, blue by tile, red along x, green along y. Pixel
        // (100, 300) is texel (36, 44) of tile 4 * 8 + 1 = 33: levels 36, 44, 33 of 63.
        Bitmap lookup = BitmapFactory.decodeStream(getClass().getClassLoader()
                .getResourceAsStream("assets/FilterData/SkinSmoothFilter/original.png"));
        assertEquals(512, lookup.getWidth());
        assertEquals(512, lookup.getHeight());
        // x = 100 = 64 + 36 and y = 300 = 4 * 64 + 44. Each level times 255/63, rounded, gives 36
        // to 146, 44 to 178 and 33 to 134.
        assertEquals(Color.rgb(146, 178, 134), lookup.getPixel(100, 300));
    }
}
