package com.velbeno.plugin.magicemoji.filter.morph;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BufferGLES20.class)
public class GPUImageSwapFaceFilterTest {
    private static final int W = 720;
    private static final int H = 1280;
    /**
     * Per face, the mesh's points in the order the filter first meets them: the nose tip, the
     * contour, then the forehead points (brow points pushed out) from right to left.
     */
    private static final int[] SLOT_KEYS = {99, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 234, 233, 232, 231, 230, 229, 224, 223, 222, 221, 220, 219};

    @Before
    public void setUp() {
        BufferGLES20.clear();
    }

    /**
     * Mask points on a 100x100 mask: each brow point k at 10 px from the nose tip 99 and its
     * forehead partner k + 200 at 20 px, so the forehead sits twice as far out.
     */
    private static String maskText() {
        StringBuilder s = new StringBuilder("99:50,50;");
        for (int k = 0; k <= 18; k++) {
            s.append(k).append(':').append(10 + 4 * k).append(",90;");
        }
        for (int k : new int[]{19, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33, 34}) {
            s.append(k).append(":50,40;").append(k + 200).append(":50,30;");
        }
        return s.toString();
    }

    @Test
    public void eachFaceIsDrawnWithTheOtherFacesPixels() {
        Bitmap mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        GPUImageSwapFaceFilter filter = new GPUImageSwapFaceFilter(W, H,
                GPUImageFilter.NO_FILTER_VERTEX_SHADER, GPUImageFilter.NO_FILTER_FRAGMENT_SHADER, mask, maskText());
        filter.init();
        filter.onOutputSizeChanged(W, H);
        filter.setCameraFacing(true);
        FaceInfo left = MorphFaces.face(-180, -100, 0.5f);
        FaceInfo right = MorphFaces.face(180, 100, 0.6f);
        filter.setFaces(new FaceInfo[]{left, right});
        FloatBuffer cube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
        FloatBuffer tex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        filter.onDraw(5, cube, tex);

        // Mask coordinates, then the dynamic x, y, u, v of both faces.
        assertEquals(2, BufferGLES20.arrayUploads.size());
        float[] maskUv = BufferGLES20.arrayUploads.get(0);
        float[] dynamic = BufferGLES20.arrayUploads.get(1);
        int slots = SLOT_KEYS.length;
        assertEquals(2 * slots * 2, maskUv.length);
        assertEquals(2 * slots * 4, dynamic.length);

        FaceInfo[] faces = {left, right};
        for (int f = 0; f < 2; f++) {
            for (int s = 0; s < slots; s++) {
                int slot = f * slots + s;
                PointF drawnAt = point(faces[f], SLOT_KEYS[s]);
                PointF sampledAt = point(faces[1 - f], SLOT_KEYS[s]);
                // The vertex sits on this face's point and samples the camera image at the
                // same point of the other face.
                assertEquals(drawnAt.x * 2 / W - 1, dynamic[slot * 4], 1e-4f);
                assertEquals(1 - drawnAt.y * 2 / H, dynamic[slot * 4 + 1], 1e-4f);
                assertEquals(sampledAt.x / W, dynamic[slot * 4 + 2], 1e-4f);
                assertEquals(1 - sampledAt.y / H, dynamic[slot * 4 + 3], 1e-4f);
            }
        }
        // Both faces share the mask's points.
        assertEquals(0.5f, maskUv[0], 1e-6f);
        assertEquals(0.5f, maskUv[slots * 2 + 1], 1e-6f);

        // Each face is a fan of 31 triangles around its own nose tip, over its own vertices.
        short[] indices = null;
        for (Object upload : BufferGLES20.uploads.values()) {
            if (upload instanceof short[]) {
                indices = (short[]) upload;
            }
        }
        assertEquals(2 * 31 * 3, indices.length);
        assertEquals(indices.length, (int) BufferGLES20.elementDraws.get(0));
        for (int t = 0; t < indices.length; t += 3) {
            int face = t < indices.length / 2 ? 0 : 1;
            assertEquals(face * slots, indices[t]);
            for (int k = 0; k < 3; k++) {
                assertTrue(indices[t + k] >= face * slots && indices[t + k] < (face + 1) * slots);
            }
        }

        // With one face left nothing is swapped.
        filter.setFaces(new FaceInfo[]{left});
        filter.onDraw(5, cube, tex);
        assertEquals(1, BufferGLES20.elementDraws.size());

        // A third face draws no more than the index buffer holds.
        filter.setFaces(new FaceInfo[]{left, right, MorphFaces.face(0, 0, 0.5f)});
        filter.onDraw(5, cube, tex);
        assertEquals(indices.length, (int) BufferGLES20.elementDraws.get(1));
    }

    /**
     * The detector's point, or for key k + 200 the brow point k pushed out from the nose tip as
     * far as the mask has it (twice here).
     */
    private static PointF point(FaceInfo face, int key) {
        if (key < 200) {
            return face.points[key];
        }
        PointF nose = face.points[99];
        PointF brow = face.points[key - 200];
        return new PointF(nose.x + 2 * (brow.x - nose.x), nose.y + 2 * (brow.y - nose.y));
    }
}
