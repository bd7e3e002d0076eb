/*
 * Drives a CameraRenderer by hand under Robolectric, calling its GL-thread and camera callbacks in
 * the order a device would. A FakeCamera reports an 8x4 NV21 preview. A DrawnFilter, the preview
 * callback and the draw callback all log into one events list, so the order across the three can
 * be asserted. The tests check three things: how a frame flows from camera callback through filter
 * to draw callback, that frames of the wrong length are only passed on, and that destroy drops a
 * queued frame and releases the filter. A last test multiplies the VPGPUImageColorFormat matrices
 * by known colours.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;
import jp.co.cyberagent.android.gpuimage.util.CameraController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {
    /**
     * An NV21 frame for 8x4 has 8 × 4 luma bytes plus half as many chroma bytes: 48 in all. A
     * 32-byte array holds only the luma plane.
     */
    private static final int W = 8, H = 4;

    /**
     * Shared by both callbacks and the DrawnFilter, so one list shows the order in which all three
     * fire.
     */
    private final List<String> events = new ArrayList<>();
    private final FakeCamera camera = new FakeCamera();
    private CameraGPUImage gpuImage;
    private CameraRenderer renderer;
    private DrawnFilter filter;

    /**
     * Plays the GL thread of a GLSurfaceView: surface created and sized, then one frame, which
     * runs the queued set-up (offscreen size, filter, camera).
     */
    private void startPreview() {
        gpuImage = new CameraGPUImage(RuntimeEnvironment.getApplication());
        filter = new DrawnFilter();
        gpuImage.setFilter(filter);
        gpuImage.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                events.add("preview " + data.length);
            }
        });
        gpuImage.setDrawCallback(new CameraRenderer.FrameAction() {
            @Override
            public void run() {
                events.add("frame");
            }
        });
        gpuImage.setUpCamera(camera, 0, false, false);
        gpuImage.setFrameSize(W, H);
        renderer = gpuImage.getCameraRenderer();
        renderer.onSurfaceCreated(null, null);
        // The surface is twice the frame size; the check on the filter's output width later shows
        // the filter follows the frame size, not the surface.
        renderer.onSurfaceChanged(null, 2 * W, 2 * H);
        // No preview frame has arrived yet, so this draw only runs the queued set-up; the first
        // test shows events is still empty afterwards.
        renderer.onDrawFrame(null);
    }

    @Test
    public void nv21PreviewFrameIsDecodedFilteredAndReported() {
        startPreview();
        // Set-up registers the renderer itself as the camera's preview callback, which is why
        // tests call renderer.onPreviewFrame directly.
        assertSame(renderer, camera.callback);
        // The output width is 8, the frame width, not the 16 of the surface.
        assertEquals(W, filter.getOutputWidth());

        // Taken before the frame is delivered, so a frame time stamped on arrival can't be
        // earlier.
        long before = System.currentTimeMillis();
        renderer.onPreviewFrame(new byte[W * H * 3 / 2], null);
        renderer.onDrawFrame(null);

        // The preview callback sees the bytes when they arrive; the filter draw and then the draw
        // callback only follow on the next onDrawFrame.
        assertEquals(Arrays.asList("preview 48", "filter", "frame"), events);
        // The filter drew the decoded camera texture, stamped with the frame's arrival time.
        assertTrue(filter.drawnTexture > 0);
        assertTrue(filter.getCurrentFrameTimeMillis() >= before);
    }

    @Test
    public void wrongSizedFramesAreOnlyPassedOnAndDestroyStopsDrawing() {
        startPreview();
        // With 32 bytes instead of 48, the preview callback still gets the data, but no filter
        // draw or draw callback follows.
        renderer.onPreviewFrame(new byte[W * H], null);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("preview 32"), events);

        renderer.onPreviewFrame(new byte[W * H * 3 / 2], null);
        final List<String> done = new ArrayList<>();
        gpuImage.destroy(new CameraGPUImage.OnCompleteListener() {
            @Override
            public void onComplete() {
                done.add("destroyed");
            }
        });
        // This draw runs the queued destroy: the listener fires, and the valid frame delivered
        // just before destroy is never drawn.
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("destroyed"), done);
        assertEquals("a frame queued before destroy is not drawn",
                Arrays.asList("preview 32", "preview 48"), events);
        assertTrue(!filter.isInitialized());
    }

    @Test
    public void colourMatricesConvertBetweenRgbAndYuv() {
        // Full-range red as (Y, U - 0.5, V - 0.5) through the decoder's column-major matrix.
        float[] yuv = {0.299f, -0.168736f, 0.5f};
        // Red has Y 0.299, U − 0.5 = −0.168736 and V − 0.5 = 0.5. The matrix turns these back into
        // (1, 0, 0) to within 1e-3.
        assertArrayEquals(new float[]{1, 0, 0}, multiply(VPGPUImageColorFormat.c, yuv), 1e-3f);
        // White packs to video-range Y 235/255 and neutral chroma (the shaders add 1/16 and 0.5).
        float[] white = multiplyTransposed(VPGPUImageColorFormat.rgbToYuvCoeff, new float[]{1, 1, 1});
        // Y 235/255 ≈ 0.9216, so the matrix alone must give about 0.8591 for white, with both
        // chroma rows near 0.
        assertArrayEquals(new float[]{235f / 255f, 0.5f, 0.5f},
                new float[]{white[0] + 0.0625f, white[1] + 0.5f, white[2] + 0.5f}, 2e-3f);
    }

    private static float[] multiply(float[] m, float[] v) {
        float[] out = new float[3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Element (row, col) is read at col * 3 + row, the column-major layout of a GLSL
                // mat3.
                out[row] += m[col * 3 + row] * v[col];
            }
        }
        return out;
    }

    /** dot(rgb, coeff[i]) for each column i, as the packing shaders compute it. */
    private static float[] multiplyTransposed(float[] m, float[] v) {
        float[] out = new float[3];
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                out[col] += m[col * 3 + row] * v[row];
            }
        }
        return out;
    }

    private class DrawnFilter extends GPUImageFilter {
        /**
         * Starts at −1, so a positive value proves onDraw ran and was given a real texture id.
         */
        int drawnTexture = -1;

        @Override
        public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            drawnTexture = textureId;
            events.add("filter");
            // Calling the base draw keeps the normal GL path running after the event is logged.
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    private static class FakeCamera implements CameraController {
        Camera.PreviewCallback callback;
        /**
         * The parameters come from Robolectric's shadow camera and are fetched once. The
         * constructor then sets them to 8x4 NV21, so every caller sees that size and format.
         */
        final Camera.Parameters parameters = Camera.open().getParameters();

        FakeCamera() {
            parameters.setPreviewSize(W, H);
            parameters.setPreviewFormat(ImageFormat.NV21);
        }

        @Override
        public void setPreviewTexture(SurfaceTexture previewTexture) {
        }

        @Override
        public void setPreviewCallback(Camera.PreviewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void removePreviewCallback(Camera.PreviewCallback callback) {
            // A callback is dropped only if it is the one registered, so removing an old callback
            // leaves a newer one in place.
            if (this.callback == callback) {
                this.callback = null;
            }
        }

        @Override
        public Camera.Parameters getCameraParameters() {
            return parameters;
        }

        @Override
        public PreviewSize getPreviewSize() {
            return new PreviewSize(W, H);
        }

        @Override
        public void startPreview() {
        }

        @Override
        public void stopPreview() {
        }
    }
}
