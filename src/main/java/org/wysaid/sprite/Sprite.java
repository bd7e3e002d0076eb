package org.wysaid.sprite;

import android.opengl.GLES20;

import org.wysaid.common.ProgramObject;
import org.wysaid.common.VertexBufferObject;
import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.TextureHolder;

/**
 * Draws one textured quad: the texture (or a region of it) at its pixel size, transformed by the
 * BlankSource state, on a canvas of canvasSize pixels. canvasScale maps the canvas to clip space:
 * (1, -1) puts the canvas origin at the top left. Sprites of one class may share one program and
 * one vertex buffer (see Scheduler.getOrCreateResources); textures are expected premultiplied.
 */
public class Sprite extends BlankSource {

    protected static final String VSH = "" +
            "attribute vec2 vPosition;\n" +
            "varying vec2 texCoord;\n" +
            "varying vec2 bgCoord;\n" +
            "uniform vec2 halfTexSize;\n" +
            "uniform vec2 hotspot;\n" +
            "uniform vec2 scaling;\n" +
            "uniform float rotation;\n" +
            "uniform vec2 translation;\n" +
            "uniform vec2 canvasSize;\n" +
            "uniform vec2 canvasScale;\n" +
            "uniform vec2 flipScale;\n" +
            "uniform vec4 texRect;\n" +
            "uniform float depth;\n" +
            "void main()\n" +
            "{\n" +
            "   texCoord = texRect.xy + (vPosition * flipScale * 0.5 + 0.5) * texRect.zw;\n" +
            "   vec2 p = (vPosition - hotspot) * halfTexSize * scaling;\n" +
            "   float c = cos(rotation);\n" +
            "   float s = sin(rotation);\n" +
            "   p = vec2(p.x * c - p.y * s, p.x * s + p.y * c) + translation;\n" +
            "   gl_Position = vec4((p / canvasSize * 2.0 - 1.0) * canvasScale, depth, 1.0);\n" +
            "   bgCoord = gl_Position.xy * 0.5 + 0.5;\n" +
            "}";

    protected static final String FSH = "" +
            "precision mediump float;\n" +
            "varying vec2 texCoord;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float alpha;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_FragColor = texture2D(inputImageTexture, texCoord) * alpha;\n" +
            "}";

    protected TextureHolder texture;
    /**
     * The part of the texture drawn, in pixels; null for all of it.
     */
    protected TexCoords region;
    protected ProgramObject program;
    protected VertexBufferObject buffer;
    protected boolean ownsProgram;
    protected boolean ownsBuffer;

    protected float canvasWidth = 1.0f;
    protected float canvasHeight = 1.0f;
    protected float canvasScaleX = 1.0f;
    protected float canvasScaleY = 1.0f;
    protected float flipScaleX = 1.0f;
    protected float flipScaleY = 1.0f;

    /**
     * flipY mirrors the texture vertically.
     */
    protected Sprite(TextureHolder texture, boolean flipY) {
        this.texture = texture;
        if (flipY) {
            flipScaleY = -1.0f;
        }
    }

    /**
     * With its own program and buffer. Returns null when the program fails to build.
     */
    public static Sprite create(TextureHolder texture, boolean flipY) {
        return create(texture, null, null, flipY);
    }

    /**
     * With a shared program and buffer; a null one is made for this sprite alone. Returns null
     * when the program fails to build.
     */
    public static Sprite create(TextureHolder texture, ProgramObject program, VertexBufferObject buffer, boolean flipY) {
        Sprite sprite = new Sprite(texture, flipY);
        return sprite.setup(program, buffer) ? sprite : null;
    }

    protected boolean setup(ProgramObject program, VertexBufferObject buffer) {
        ownsProgram = program == null;
        this.program = program != null ? program : createSharedProgram();
        ownsBuffer = buffer == null;
        this.buffer = buffer != null || this.program == null ? buffer : createSharedBuffer(false);
        return this.program != null;
    }

    public static ProgramObject createSharedProgram() {
        return createProgram(FSH);
    }

    /**
     * The sprite vertex shader with the given fragment shader; null when it fails to build.
     */
    protected static ProgramObject createProgram(String fsh) {
        ProgramObject program = new ProgramObject();
        program.bindAttribLocation("vPosition", 0);
        if (!program.init(VSH, fsh)) {
            program.release();
            return null;
        }
        return program;
    }

    /**
     * The quad every sprite draws, as a triangle fan.
     */
    public static VertexBufferObject createSharedBuffer(boolean dynamic) {
        return new VertexBufferObject(null, dynamic);
    }

    public TextureHolder getTexture() {
        return texture;
    }

    /**
     * The canvas size in pixels that positions are given in.
     */
    public void setCanvasSize(float width, float height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public void setCanvasScale(float x, float y) {
        canvasScaleX = x;
        canvasScaleY = y;
    }

    /**
     * Scales the texture coordinates about the middle of the drawn region: -1 mirrors an axis,
     * values below 1 crop the edges.
     */
    public void setFlipScale(float x, float y) {
        flipScaleX = x;
        flipScaleY = y;
    }

    protected float getDrawWidth() {
        return region != null ? region.right - region.left : texture.textureWidth;
    }

    protected float getDrawHeight() {
        return region != null ? region.bottom - region.top : texture.textureHeight;
    }

    /**
     * The drawn part of the texture as x, y, width, height in [0, 1].
     */
    protected float[] getTexRect() {
        if (region == null || texture.textureWidth == 0 || texture.textureHeight == 0) {
            return new float[]{0.0f, 0.0f, 1.0f, 1.0f};
        }
        return new float[]{region.left / texture.textureWidth, region.top / texture.textureHeight,
                getDrawWidth() / texture.textureWidth, getDrawHeight() / texture.textureHeight};
    }

    /**
     * Binds the program, texture and vertex buffer with every uniform set, leaving only the draw
     * call: glDrawArrays(GL_TRIANGLE_FAN, 0, n) for the buffer's n vertices (4 for the quad).
     */
    public void prepareToDraw() {
        program.bind();
        program.setUniform2f("halfTexSize", getDrawWidth() / 2.0f, getDrawHeight() / 2.0f);
        program.setUniform2f("hotspot", hotspot.x, hotspot.y);
        program.setUniform2f("scaling", scaling.x, scaling.y);
        program.setUniform1f("rotation", rotation);
        program.setUniform2f("translation", position.x, position.y);
        program.setUniform2f("canvasSize", canvasWidth, canvasHeight);
        program.setUniform2f("canvasScale", canvasScaleX, canvasScaleY);
        program.setUniform2f("flipScale", flipScaleX, flipScaleY);
        float[] rect = getTexRect();
        program.setUniform4f("texRect", rect[0], rect[1], rect[2], rect[3]);
        program.setUniform1f("alpha", alpha);
        program.setUniform1f("depth", depth);
        program.setUniform1i("inputImageTexture", 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
        buffer.bind(0);
    }

    @Override
    public void render() {
        if (program == null || texture == null) {
            return;
        }
        prepareToDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, buffer.getVertexCount());
    }

    /**
     * Shared programs and buffers are left to their owner, and the texture to its holder.
     */
    @Override
    public void release() {
        if (ownsProgram && program != null) {
            program.release();
        }
        if (ownsBuffer && buffer != null) {
            buffer.release();
        }
        program = null;
        buffer = null;
        if (texture != null) {
            texture.release();
        }
    }
}
