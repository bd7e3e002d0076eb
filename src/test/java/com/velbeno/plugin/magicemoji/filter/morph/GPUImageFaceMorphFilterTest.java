/*
 * Checks that a morph filter built from a params.txt entry warps a triangle mesh over a detected
 * face. It runs under Robolectric, with the BufferGLES20 shadow recording what GL is given. The
 * test writes the config and builds the filter group through FilterUtils. It then sets one
 * synthetic face from MorphFaces, draws a frame, and reads back the vertex, texture-coordinate and
 * index uploads. The helpers at the end turn those normalized coordinates back into preview
 * pixels, so each expectation is a distance in pixels from the pupil or the nose tip.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.graphics.PointF;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;
import com.velbeno.plugin.magicemoji.filter.FilterUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BufferGLES20.class)
public class GPUImageFaceMorphFilterTest {
    /**
     * The helpers convert back to pixels with these, so they must match the 720x1280 preview that
     * MorphFaces lays its points on.
     */
    private static final int W = 720;
    private static final int H = 1280;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // BufferGLES20 keeps its records in static state, so without this one test's uploads and
        // draws would be counted in the next.
        BufferGLES20.clear();
    }

    @Test
    public void morphEntryWarpsTheMeshOverTheFacePoints() throws IOException {
        File dir = tmp.newFolder();
        try (Writer w = new FileWriter(new File(dir, "params.txt"))) {
            // Beautify is off and one morph entry is listed; the assertions below look for the 1.5
            // eye factor and the 0.9 face factor given here.
            w.write("{\"beautify\": {\"enabled\": false}, \"filters\": [\"morph1\"],"
                    + " \"morph1\": {\"eyeScale\": [1.5,1.5,1.5,1.5,1.5,1.5,1.5,1.5,1.5,1.5,1.5,1.5],"
                    + " \"faceScale\": [0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9,0.9]}}");
        }
        FaceFilterGroupImpl group = FilterUtils.create(dir.getPath(), RuntimeEnvironment.getApplication(), 1280, 720);
        List<GPUImageFilter> filters = group.getFilters();
        // Only this one-filter assertion makes the cast of index 0 below valid.
        assertEquals(1, filters.size());
        GPUImageFaceMorphFilter morph = (GPUImageFaceMorphFilter) filters.get(0);

        morph.init();
        morph.onOutputSizeChanged(W, H);
        // No offset and scale 1 leave every point where MorphFaces puts it, so the pixel numbers
        // in the checks below hold.
        FaceInfo face = MorphFaces.face(0, 0, 1);
        morph.setFaces(new FaceInfo[]{face});
        FloatBuffer cube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
        FloatBuffer tex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        morph.onDraw(3, cube, tex);

        // Vertices, texture coordinates and indices go up once per frame, in that order.
        assertEquals(2, BufferGLES20.arrayUploads.size());
        float[] mesh = BufferGLES20.arrayUploads.get(0);
        float[] uv = BufferGLES20.arrayUploads.get(1);
        assertEquals(mesh.length, uv.length);
        // The mesh is stored as x, y pairs. More than 101 vertices means the mesh adds points
        // beyond the detector's 101.
        int vertexCount = mesh.length / 2;
        assertTrue(vertexCount > 101);
        short[] indices = null;
        // The index buffer is the short[] among the recorded uploads; if there were several, the
        // loop keeps the last one it meets.
        for (Object upload : BufferGLES20.uploads.values()) {
            if (upload instanceof short[]) {
                indices = (short[]) upload;
            }
        }
        assertEquals(1, BufferGLES20.elementDraws.size());
        // One element draw covering the whole index array, with a length divisible by 3, means
        // every triangle is drawn in a single call.
        assertEquals(indices.length, (int) BufferGLES20.elementDraws.get(0));
        assertEquals(0, indices.length % 3);
        for (short index : indices) {
            assertTrue(index >= 0 && index < vertexCount);
        }

        // Slots 0..100 hold the detector's points. Texture coordinates stay where the eye ring
        // sat (1.2 times out from the pupil, the ring grown for the mesh); the vertex moves 1.5
        // times further out, so the eye is drawn bigger.
        PointF pupil = face.points[95];
        for (int i = 39; i <= 50; i++) {
            PointF seen = texturePoint(uv, i);
            PointF drawn = vertexPoint(mesh, i);
            // For slot 39 the ring point is (230, 560), 40 px left of pupil (270, 560). Its
            // texture point should be 48 px away and its vertex 1.5 × 48 = 72 px away.
            assertEquals(1.2f * dist(face.points[i], pupil), dist(seen, pupil), 0.05f);
            assertEquals(1.5f * dist(seen, pupil), dist(drawn, pupil), 0.05f);
        }
        // The contour is drawn 10% closer to the nose tip; the nose bridge stays put.
        PointF nose = face.points[99];
        // Contour point 3 is at about (169.5, 750), roughly 197 px from the nose tip (360, 700),
        // so its vertex should be about 177 px away.
        assertEquals(0.9f * dist(face.points[3], nose), dist(vertexPoint(mesh, 3), nose), 0.05f);
        assertEquals(dist(face.points[3], nose), dist(texturePoint(uv, 3), nose), 0.05f);
        // Only y is compared for point 97, which sits at y = 580.
        assertEquals(face.points[97].y, vertexPoint(mesh, 97).y, 0.05f);
        assertEquals(face.points[97].y, texturePoint(uv, 97).y, 0.05f);

        // A later frame without faces keeps the last mesh.
        morph.setFaces(new FaceInfo[0]);
        morph.onDraw(3, cube, tex);
        // Two more array uploads show that the frame was still drawn, and the exact match of slot
        // 3 shows that the previous mesh was reused.
        assertEquals(4, BufferGLES20.arrayUploads.size());
        assertEquals(mesh[2 * 3], BufferGLES20.arrayUploads.get(2)[2 * 3], 0);
    }

    private static PointF vertexPoint(float[] mesh, int slot) {
        // This reverses clip space. x of -1..1 maps to 0..W, and y is flipped because clip y
        // points up while pixel y points down; the clip origin (0, 0) maps to (360, 640).
        return new PointF((mesh[2 * slot] + 1) / 2 * W, (1 - (mesh[2 * slot + 1] + 1) / 2) * H);
    }

    private static PointF texturePoint(float[] uv, int slot) {
        // Texture coordinates run from 0 to 1 with v flipped, so v = 1 is pixel row 0.
        return new PointF(uv[2 * slot] * W, (1 - uv[2 * slot + 1]) * H);
    }

    private static float dist(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }
}
