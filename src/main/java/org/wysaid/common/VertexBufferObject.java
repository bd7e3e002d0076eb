package org.wysaid.common;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GL array buffer of 2D vertices, shared by the sprites that draw with one program.
 */
public class VertexBufferObject {

    /**
     * The unit quad in triangle-fan order: (-1,-1), (1,-1), (1,1), (-1,1).
     */
    public static final float[] QUAD = {-1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f};

    private int bufferId;
    private final int vertexCount;

    /**
     * dynamic marks data that is replaced often (GL_DYNAMIC_DRAW); a null vertices gives QUAD.
     */
    public VertexBufferObject(float[] vertices, boolean dynamic) {
        float[] data = vertices != null ? vertices : QUAD;
        vertexCount = data.length / 2;
        int[] buf = new int[1];
        GLES20.glGenBuffers(1, buf, 0);
        bufferId = buf[0];
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, fb, dynamic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
    }

    /**
     * Binds the buffer and points attribute index at it, two floats per vertex.
     */
    public void bind(int index) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glEnableVertexAttribArray(index);
        GLES20.glVertexAttribPointer(index, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public void release() {
        if (bufferId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
            bufferId = 0;
        }
    }
}
