/*
 * Checks the texture-coordinate tables that TextureRotationUtil builds for rotations and flips,
 * and how the renderer of a GPUImage handles a front camera. The renderer must combine the
 * camera's rotation, its mirror and a centre crop into its texture buffer. Each table is four (u,
 * v) corners in the order of TEXTURE_NO_ROTATION. The second test reads that buffer back after a
 * single drawn frame.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.CameraController;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextureRotationTest {
    private static final float[] NO_ROTATION = TextureRotationUtil.TEXTURE_NO_ROTATION;

    @Test
    public void rotationsTurnTheCornersAndFlipsMirrorThem() {
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0},
                TextureRotationUtil.applyRotation(NO_ROTATION, Rotation.ROTATION_90, false, false), 0f);
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 0, 0, 1},
                TextureRotationUtil.applyRotation(NO_ROTATION, Rotation.ROTATION_270, false, false), 0f);
        // Half a turn is the same as mirroring both axes.
        assertArrayEquals(TextureRotationUtil.applyRotation(NO_ROTATION, Rotation.NORMAL, true, true),
                TextureRotationUtil.applyRotation(NO_ROTATION, Rotation.ROTATION_180, false, false), 0f);
        assertArrayEquals(TextureRotationUtil.TEXTURE_FLIPPED,
                TextureRotationUtil.applyRotation(NO_ROTATION, Rotation.NORMAL, false, true), 0f);
        // The renderer inverts a rotation with 360 - degrees.
        assertEquals(Rotation.NORMAL, Rotation.fromInt(360 - Rotation.NORMAL.asInt()));
        // The inverse of 90 is 360 − 90 = 270.
        assertEquals(Rotation.ROTATION_270, Rotation.fromInt(360 - Rotation.ROTATION_90.asInt()));
    }

    @Test
    public void frontCameraImageIsRotatedMirroredAndCroppedToTheView() {
        GPUImage gpuImage = new GPUImage(RuntimeEnvironment.getApplication());
        BaseRenderer renderer = gpuImage.a;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // NoCamera returns null for both parameters and preview size; the image size comes from
        // setImage below instead.
        gpuImage.setUpCamera(new NoCamera(), 270, true, false);
        renderer.setImage(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), false);
        renderer.onDrawFrame(null);

        // 270 degrees, then the horizontal mirror of the camera applied to the sideways image's
        // v axis. The 640x480 image scaled by 3 covers 1920x1440, so 0.125 of v is cut each side.
        float[] coords = new float[8];
        FloatBuffer buffer = renderer.textureBuffer;
        // get moves the buffer's position, so it is set back to 0 and the buffer is left as the
        // renderer had it.
        buffer.get(coords).position(0);
        // Once rotated, the image is 480x640 against a 1080x1920 view. The scale is max(1080/480,
        // 1920/640) = 3, giving 1440 wide, so 1080/1440 = 0.75 of v is visible.
        assertArrayEquals(new float[]{1, 0.875f, 1, 0.125f, 0, 0.875f, 0, 0.125f}, coords, 1e-6f);
    }

    private static class NoCamera implements CameraController {
        @Override
        public void setPreviewTexture(SurfaceTexture previewTexture) {
        }

        @Override
        public void setPreviewCallback(Camera.PreviewCallback callback) {
        }

        @Override
        public void removePreviewCallback(Camera.PreviewCallback callback) {
        }

        @Override
        public Camera.Parameters getCameraParameters() {
            return null;
        }

        @Override
        public PreviewSize getPreviewSize() {
            return null;
        }

        @Override
        public void startPreview() {
        }

        @Override
        public void stopPreview() {
        }
    }
}
