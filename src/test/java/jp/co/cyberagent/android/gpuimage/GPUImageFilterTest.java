/*
 * Traces the lifecycle of a single GPUImageFilter and of a GPUImageFilterGroup by logging each
 * hook into a shared list. RecordingFilter logs init, initialized, draw, the pre-draw-arrays hook
 * and destroy, and can queue a task through runOnDraw. The tests compare the logged order against
 * the expected sequence for a filter's own init, draw and destroy, and for a group's chaining of
 * its children through offscreen textures.
 */
package jp.co.cyberagent.android.gpuimage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * GLES20 runs as no-ops under Robolectric, so these follow the calls the filters make.
 */
@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterTest {
    private static final FloatBuffer CUBE = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private static final FloatBuffer TEX = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    static class RecordingFilter extends GPUImageFilter {
        /**
         * One list can be shared by several filters, so the group test sees their calls
         * interleaved.
         */
        final List<String> events;
        final String name;

        RecordingFilter(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        void queue(final String task) {
            // The task is only deferred here. It runs during a later onDraw, after this filter's
            // "draw" entry and before "arrays".
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    events.add(name + ":" + task);
                }
            });
        }

        @Override
        public void onInit() {
            super.onInit();
            events.add(name + ":init");
        }

        @Override
        public void onInitialized() {
            events.add(name + ":initialized");
        }

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            // Logged before calling the base draw, so a queued task run by the base always appears
            // after this entry.
            events.add(name + ":draw " + textureId);
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }

        @Override
        protected void onDrawArraysPre() {
            events.add(name + ":arrays");
        }

        @Override
        public void onDestroy() {
            events.add(name + ":destroy");
        }
    }

    @Test
    public void initDrawDestroyRunsQueuedTasksOnDraw() {
        List<String> events = new ArrayList<>();
        RecordingFilter filter = new RecordingFilter("f", events);
        filter.init();
        assertTrue(filter.isInitialized());
        assertTrue(filter.getProgram() > 0);

        filter.queue("uniform");
        // Queueing runs nothing yet; the task waits for the next draw.
        assertEquals(Arrays.asList("f:init", "f:initialized"), events);
        filter.onDraw(7, CUBE, TEX);
        filter.onDraw(7, CUBE, TEX);
        filter.destroy();
        filter.queue("late");
        // After destroy, the draw still runs the queued "late" task, but no "arrays" entry
        // follows, so nothing is drawn.
        filter.onDraw(7, CUBE, TEX);

        // A queued task runs once, before the draw call; after destroy it still runs, but nothing
        // is drawn.
        assertEquals(Arrays.asList("f:init", "f:initialized",
                "f:draw 7", "f:uniform", "f:arrays",
                "f:draw 7", "f:arrays",
                "f:destroy",
                "f:draw 7", "f:late"), events);
        assertFalse(filter.isInitialized());
    }

    @Test
    public void groupChainsItsFiltersThroughOffscreenTextures() {
        List<String> events = new ArrayList<>();
        RecordingFilter first = new RecordingFilter("a", events);
        RecordingFilter second = new RecordingFilter("b", events);
        // The group starts with null and gets its filters through addFilter, in the order they
        // will draw.
        GPUImageFilterGroup group = new GPUImageFilterGroup(null);
        group.addFilter(first);
        group.addFilter(second);
        group.init();

        group.onDraw(7, CUBE, TEX);
        // Without an output size the group draws nothing, so no child logs a draw.
        assertEquals("nothing is drawn before the output size is known",
                Arrays.asList("a:init", "a:initialized", "b:init", "b:initialized"), events);

        group.onOutputSizeChanged(64, 32);
        assertEquals(32, second.getOutputHeight());
        events.clear();
        group.onDraw(7, CUBE, TEX);
        assertEquals("a:draw 7", events.get(0));
        // Index 1 holds "a:arrays", so b's draw is at index 2.
        String secondDraw = events.get(2);
        assertTrue(secondDraw, secondDraw.startsWith("b:draw "));
        int intermediate = Integer.parseInt(secondDraw.substring("b:draw ".length()));
        assertTrue(intermediate > 0);
        // b is given a texture other than the input 7, namely the one that a rendered into.
        assertNotEquals(7, intermediate);

        events.clear();
        group.destroy();
        // The group destroys its filters in the order they were added.
        assertEquals(Arrays.asList("a:destroy", "b:destroy"), events);
    }
}
