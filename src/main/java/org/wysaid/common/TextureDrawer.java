package org.wysaid.common;

import android.opengl.GLES20;

/**
 * Draws a texture over the whole viewport. The texture coordinate is the vertex position rotated
 * by the rotation uniform, scaled by flipScale and moved to [0, 1].
 */
public class TextureDrawer {

    protected static final String VSH = "" +
            "attribute vec2 vPosition;\n" +
            "varying vec2 texCoord;\n" +
            "uniform mat2 rotation;\n" +
            "uniform vec2 flipScale;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_Position = vec4(vPosition, 0.0, 1.0);\n" +
            "   texCoord = flipScale * (vPosition / 2.0 * rotation) + 0.5;\n" +
            "}";

    protected static final String FSH = "" +
            "precision mediump float;\n" +
            "varying vec2 texCoord;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_FragColor = texture2D(inputImageTexture, texCoord);\n" +
            "}";

    protected ProgramObject program;
    protected VertexBufferObject vertexBuffer;

    protected TextureDrawer() {
    }

    /**
     * Returns null when the shaders fail to build.
     */
    public static TextureDrawer create() {
        TextureDrawer drawer = new TextureDrawer();
        if (!drawer.init(VSH, FSH)) {
            drawer.release();
            return null;
        }
        return drawer;
    }

    protected boolean init(String vsh, String fsh) {
        program = new ProgramObject();
        program.bindAttribLocation("vPosition", 0);
        if (!program.init(vsh, fsh)) {
            return false;
        }
        vertexBuffer = new VertexBufferObject(null, false);
        setRotation(0.0f);
        setFlipScale(1.0f, 1.0f);
        return true;
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        if (vertexBuffer != null) {
            vertexBuffer.release();
            vertexBuffer = null;
        }
    }

    /**
     * Draws the texture on unit 0 into the current framebuffer and viewport.
     */
    public void drawTexture(int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        draw();
    }

    /**
     * Draws with whatever textures are bound.
     */
    protected void draw() {
        program.bind();
        vertexBuffer.bind(0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffer.getVertexCount());
    }

    /**
     * In radians.
     */
    public void setRotation(float rad) {
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        program.bind();
        program.setUniformMatrix2f("rotation", new float[]{cos, sin, -sin, cos});
    }

    /**
     * A negative factor mirrors that axis, e.g. (1, -1) flips vertically.
     */
    public void setFlipScale(float x, float y) {
        program.bind();
        program.setUniform2f("flipScale", x, y);
    }
}
