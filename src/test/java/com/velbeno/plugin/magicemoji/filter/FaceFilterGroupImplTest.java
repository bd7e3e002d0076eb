/*
 * Exercises how the face filter group decides, frame by frame, which child filters draw from each
 * child's toggle config: trigger type, camera, negation, face indices, ordered random signals and
 * timed triggers. Probe children record their draws, their appearances and the faces they were
 * handed. group() builds a group from a config JSON plus one toggle JSON per probe. frame() pushes
 * faces, draws once and reports which probes drew. Results are read by position, so the probes
 * list must match the order in which toggles were added.
 */
package com.velbeno.plugin.magicemoji.filter;

import com.google.gson.Gson;
import com.velbeno.gifshow.magicemoji.FilterListener;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.filter.CameraEventListener;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FaceFilterGroupImplTest {
    private static final FloatBuffer CUBE = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private static final FloatBuffer TEX = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    /**
     * Counts its draws and appearances, and keeps the faces it was handed.
     */
    static class Probe extends GPUImageFilter implements FilterListener, CameraStateSink {
        /**
         * frame() zeroes draws before every frame, but appeared is never reset, so it counts
         * across the whole test.
         */
        int draws;
        int appeared;
        FaceInfo[] faces;

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            draws++;
            // Calls through so the normal GPUImage drawing path still runs for the probe.
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }

        @Override
        public void onFilterAppear(CameraEventListener controller) {
            appeared++;
        }

        @Override
        public void onFilterDisappear(CameraEventListener controller) {
        }

        @Override
        public void setFaces(FaceInfo[] faces) {
            this.faces = faces;
        }

        @Override
        public void setCameraRotation(int degrees) {
        }

        @Override
        public void setCameraFacing(boolean front) {
        }

        @Override
        public void setTextureSize(int width, int height) {
        }

        @Override
        public void setRecordingState(boolean recording) {
        }
    }

    /**
     * Parses one toggle JSON into the same config type the group reads.
     */
    private static MagicEmojiConfig.ToggleConfig toggle(String json) {
        return new Gson().fromJson(json, MagicEmojiConfig.ToggleConfig.class);
    }

    /**
     * Index i here is the i-th toggle given to group(). The list is shared by every group built in
     * a test, which is why the second test clears it before building another.
     */
    private final List<Probe> probes = new ArrayList<>();

    private FaceFilterGroupImpl group(String config, String... toggles) {
        FaceFilterGroupImpl group = new FaceFilterGroupImpl();
        group.setMagicEmojiConfig(new Gson().fromJson(config, MagicEmojiConfig.class));
        for (String t : toggles) {
            Probe probe = new Probe();
            probes.add(probe);
            group.addFilter(probe, toggle(t));
        }
        // Init and output size must come before any draw.
        group.init();
        group.onOutputSizeChanged(720, 1280);
        return group;
    }

    /**
     * Pushes the faces, draws one frame and returns which probes drew, as 1 and 0.
     */
    private int[] frame(FaceFilterGroupImpl group, FaceInfo... faces) {
        // Zeroing first makes the returned array show only this frame's draws; a probe drawn twice
        // would show 2.
        for (Probe p : probes) {
            p.draws = 0;
        }
        group.setFaces(faces);
        group.onDraw(1, CUBE, TEX);
        int[] drawn = new int[probes.size()];
        for (int i = 0; i < drawn.length; ++i) {
            drawn[i] = probes.get(i).draws;
        }
        return drawn;
    }

    @Test
    public void facesAndCameraChooseWhichFiltersDraw() {
        // As the assertions show, type 0 always draws, camera 1 draws only for the front camera,
        // type 1 needs the first face's mouth open, not 1 inverts that, and faces [1] passes on
        // only the second face.
        FaceFilterGroupImpl group = group("{}",
                "{\"type\": 0}",
                "{\"type\": 0, \"camera\": 1}",
                "{\"type\": 1}",
                "{\"type\": 1, \"not\": 1}",
                "{\"type\": 0, \"faces\": [1]}");
        FaceInfo shut = TestFaces.face(false);
        FaceInfo open = TestFaces.face(true);
        group.setCameraFacing(true);

        // The first face is shut, so the type 1 probe stays off and its negated twin draws.
        assertArrayEquals(new int[]{1, 1, 0, 1, 1}, frame(group, shut, open));
        // Only the face at index 1 reaches the probe that asks for it.
        assertEquals(1, probes.get(4).faces.length);
        assertEquals(open, probes.get(4).faces[0]);
        // Only the first face's mouth counts.
        assertArrayEquals(new int[]{1, 1, 1, 0, 1}, frame(group, open, shut));
        // Probe 2 did not draw in the first frame and drew in the second, so it appeared exactly
        // once.
        assertEquals(1, probes.get(2).appeared);

        // Faces are evaluated before the new camera facing, so the switch shows a frame later.
        group.setCameraFacing(false);
        // Probe 1 still draws here, although the camera is now rear-facing.
        assertArrayEquals(new int[]{1, 1, 1, 0, 1}, frame(group, open));
        // One frame later the rear camera takes effect and the camera-1 probe stops.
        assertArrayEquals(new int[]{1, 0, 1, 0, 1}, frame(group, open));
        // With no faces, type 1 is off and its negation is on; the faces [1] probe still draws.
        assertArrayEquals(new int[]{1, 0, 0, 1, 1}, frame(group));

        // Paused, faces are dropped and the last choice stays.
        group.pause();
        assertArrayEquals(new int[]{1, 0, 0, 1, 1}, frame(group, open));
        // The paused group hands the probe an empty array, not null.
        assertEquals(0, probes.get(4).faces.length);
        group.destroy();
    }

    @Test
    public void orderedSignalsAndTimedTriggers() throws InterruptedException {
        // Two signals dealt in order, one per mouth opening; before the first, "default" decides.
        FaceFilterGroupImpl signals = group("{\"random\": {\"triggerTypes\": [1], \"mod\": 2, \"order\": 1}}",
                "{\"types\": [1], \"range\": [0], \"default\": 1}",
                "{\"types\": [1], \"range\": [1]}");
        FaceInfo shut = TestFaces.face(false);
        FaceInfo open = TestFaces.face(true);
        assertArrayEquals(new int[]{1, 0}, frame(signals, shut));
        assertArrayEquals(new int[]{1, 0}, frame(signals, open));
        // Keeping the mouth open across frames does not deal a new signal.
        assertArrayEquals(new int[]{1, 0}, frame(signals, open));
        // Once a signal has been dealt, a shut mouth shows neither probe, so default only applies
        // before the first opening.
        assertArrayEquals(new int[]{0, 0}, frame(signals, shut));
        // The second opening deals signal 1, which only the range [1] probe accepts.
        assertArrayEquals(new int[]{0, 1}, frame(signals, open));
        assertArrayEquals(new int[]{0, 0}, frame(signals, shut));
        // The third opening wraps back to signal 0 because mod is 2.
        assertArrayEquals(new int[]{1, 0}, frame(signals, open));
        signals.destroy();

        probes.clear();
        // One probe on trigger type 301, which the config fires every 500 ms.
        FaceFilterGroupImpl timed = group("{\"random\": {\"triggerTypes\": [301], \"timeInterval\": 500}}",
                "{\"type\": 301}");
        // Setting the config again starts the interval just before the first frame.
        timed.setMagicEmojiConfig(timed.getMagicEmojiConfig());
        // The interval has not yet elapsed, so the probe stays off.
        assertArrayEquals(new int[]{0}, frame(timed, shut));
        Thread.sleep(600);
        // After 600 ms of real time the 500 ms interval has passed and the trigger fires.
        assertArrayEquals(new int[]{1}, frame(timed, shut));
        // The trigger stays on for the next frame even with no faces.
        assertArrayEquals(new int[]{1}, frame(timed));
        timed.destroy();
    }
}
