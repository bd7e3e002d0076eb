package com.velbeno.plugin.magicemoji.filter.morph;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BufferGLES20.class)
public class GPUImageAREnvironmentParticleFilterTest {
    /**
     * Floats per particle: four corners of x, y, z, u, v, alpha.
     */
    private static final int PARTICLE_FLOATS = 24;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FloatBuffer mCube = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private final FloatBuffer mTex = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    @Before
    public void setUp() {
        BufferGLES20.clear();
    }

    /**
     * The filter times its frames by the wall clock, so the test waits between them.
     */
    private float[] frame(GPUImageAREnvironmentParticleFilter filter, long ms) throws InterruptedException {
        Thread.sleep(ms);
        int before = BufferGLES20.arrayUploads.size();
        filter.onDraw(7, mCube, mTex);
        assertEquals(before + 1, BufferGLES20.arrayUploads.size());
        return BufferGLES20.arrayUploads.get(before);
    }

    /**
     * The centre of particle i's quad, and its alpha.
     */
    private static float[] particle(float[] vertices, int i) {
        float[] r = new float[4];
        for (int corner = 0; corner < 4; corner++) {
            int at = i * PARTICLE_FLOATS + corner * 6;
            r[0] += vertices[at] / 4;
            r[1] += vertices[at + 1] / 4;
            r[2] += vertices[at + 2] / 4;
        }
        r[3] = vertices[i * PARTICLE_FLOATS + 5];
        return r;
    }

    @Test
    public void particlesAreEmittedMovedAndExpiredOverTime() throws IOException, InterruptedException {
        // Five particles born at (1, 2, -5), falling at 200 units/s², living exactly 1 s.
        GPUImageAREnvironmentParticleFilter filter = heldStill("[{\"life\": 1000, \"bg\": \"p.png\", \"accelerate\": [0, -200, 0], \"count\": 5,"
                + " \"origin\": [1, 2, -5], \"space\": [0, 0, 0], \"sprite\": [1, 1], \"size\": 0.1,"
                + " \"fade\": 0.2, \"noise\": 0, \"dampling\": 1, \"lifeSpan\": 0}]");

        float[] born = frame(filter, 5);
        assertEquals(5 * PARTICLE_FLOATS, born.length);
        for (int i = 0; i < 5; i++) {
            float[] p = particle(born, i);
            assertEquals(1f, p[0], 1e-5f);
            assertEquals(2f, p[1], 1e-5f);
            assertEquals(-5f, p[2], 1e-5f);
            assertEquals(1f, p[3], 1e-5f);
        }

        // The first 50 ms give them speed (at least 10 units/s), the next 50 ms move them down
        // by at least half a unit, all alike.
        frame(filter, 50);
        float[] falling = frame(filter, 50);
        assertEquals(5 * PARTICLE_FLOATS, falling.length);
        float y = particle(falling, 0)[1];
        assertTrue(y < 1.5f);
        for (int i = 0; i < 5; i++) {
            float[] p = particle(falling, i);
            assertEquals(1f, p[0], 1e-5f);
            assertEquals(y, p[1], 1e-5f);
        }

        // Past their life the five are gone and five new ones start at the origin.
        float[] reborn = frame(filter, 1000);
        assertEquals(5 * PARTICLE_FLOATS, reborn.length);
        for (int i = 0; i < 5; i++) {
            float[] p = particle(reborn, i);
            assertEquals(2f, p[1], 1e-5f);
            assertEquals(1f, p[3], 1e-5f);
        }
        filter.destroy();
    }

    /**
     * A size scale given without its period leaves the size alone, and the particles are drawn.
     */
    @Test
    public void scaleWithoutItsDurationStillDraws() throws IOException, InterruptedException {
        GPUImageAREnvironmentParticleFilter filter = heldStill("[{\"life\": 1000, \"bg\": \"p.png\", \"accelerate\": [0, 0, 0], \"count\": 5,"
                + " \"origin\": [1, 2, -5], \"space\": [0, 0, 0], \"sprite\": [1, 1], \"size\": 0.1,"
                + " \"scale\": 2, \"fade\": 0.2, \"noise\": 0, \"dampling\": 1, \"lifeSpan\": 0}]");

        assertEquals(5 * PARTICLE_FLOATS, frame(filter, 5).length);
    }

    /**
     * A filter over an 8x8 particle image and the given particle.json, with the phone held still:
     * the rotation vector of no rotation.
     */
    private GPUImageAREnvironmentParticleFilter heldStill(String json) throws IOException {
        File dir = tmp.newFolder();
        try (OutputStream out = new FileOutputStream(new File(dir, "p.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (Writer w = new FileWriter(new File(dir, "particle.json"))) {
            w.write(json);
        }
        GPUImageAREnvironmentParticleFilter filter = GPUImageAREnvironmentParticleFilter.create(
                RuntimeEnvironment.getApplication(), 720, 1280, dir.getPath());
        filter.init();
        filter.onOutputSizeChanged(720, 1280);
        filter.setCameraFacing(false);
        filter.setSensorValues(new float[]{0, 0, 0, 1});
        return filter;
    }
}
