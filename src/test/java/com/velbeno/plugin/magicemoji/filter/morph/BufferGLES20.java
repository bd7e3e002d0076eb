package com.velbeno.plugin.magicemoji.filter.morph;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test shadow of GLES20 that hands out buffer names and keeps what each upload put into the
 * buffer bound at the time, so a filter's meshes can be read back.
 */
@Implements(GLES20.class)
public class BufferGLES20 extends ShadowGLES20 {

    private static int sNextBuffer;
    private static final Map<Integer, Integer> sBound = new HashMap<>();
    /**
     * Last upload per buffer name: float[] for vertex data, short[] for indices.
     */
    static final Map<Integer, Object> uploads = new HashMap<>();
    /**
     * Vertex uploads in call order.
     */
    static final List<float[]> arrayUploads = new ArrayList<>();
    static final List<Integer> elementDraws = new ArrayList<>();

    static void clear() {
        sBound.clear();
        uploads.clear();
        arrayUploads.clear();
        elementDraws.clear();
    }

    static int bound(int target) {
        Integer buffer = sBound.get(target);
        return buffer == null ? 0 : buffer;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++sNextBuffer;
        }
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        sBound.put(target, buffer);
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        Object copy;
        if (data instanceof FloatBuffer) {
            float[] values = new float[size / 4];
            ((FloatBuffer) data).duplicate().get(values);
            copy = values;
            if (target == GLES20.GL_ARRAY_BUFFER) {
                arrayUploads.add(values);
            }
        } else {
            short[] values = new short[size / 2];
            ((ShortBuffer) data).duplicate().get(values);
            copy = values;
        }
        uploads.put(bound(target), copy);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        elementDraws.add(count);
    }
}
