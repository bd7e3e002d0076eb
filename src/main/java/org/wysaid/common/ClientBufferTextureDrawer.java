package org.wysaid.common;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture with vertex and texture coordinates supplied by the caller as client-side
 * buffers of two floats per vertex.
 */
public class ClientBufferTextureDrawer {

    private static final String VSH = "" +
            "attribute vec2 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_Position = vec4(position, 0.0, 1.0);\n" +
            "   textureCoordinate = inputTextureCoordinate;\n" +
            "}";

    private static final String FSH = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private ProgramObject program;

    private ClientBufferTextureDrawer() {
    }

    /**
     * Create. Returns null when the shaders fail to build.
     */
    public static ClientBufferTextureDrawer create() {
        ClientBufferTextureDrawer drawer = new ClientBufferTextureDrawer();
        drawer.program = new ProgramObject();
        drawer.program.bindAttribLocation("position", 0);
        drawer.program.bindAttribLocation("inputTextureCoordinate", 1);
        if (!drawer.program.init(VSH, FSH)) {
            drawer.release();
            return null;
        }
        return drawer;
    }

    /**
     * Draws texture on unit 0 with the given mode (e.g. GL_TRIANGLE_STRIP), one vertex per two
     * floats of vertices. Client-side pointers need no array buffer bound, so it is unbound here.
     */
    public void drawTexture(int texture, FloatBuffer vertices, FloatBuffer texCoords, int mode) {
        program.bind();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        vertices.position(0);
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glDrawArrays(mode, 0, vertices.limit() / 2);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
    }

    /**
     * Release.
     */
    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
