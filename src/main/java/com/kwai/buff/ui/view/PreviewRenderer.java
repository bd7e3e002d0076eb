/*
 * GL renderer that turns NV21 camera frames into either an on-screen preview or a processed output
 * frame. Each drawn frame uploads the Y and chroma planes of yuvBuffer as two textures and
 * converts them to a turned, mirrored RGB texture. It optionally runs the face filter over that
 * texture, then either draws the result to the screen or rotates it back, packs it and reads it
 * into yuvBuffer for the callback. GL objects are built lazily inside onDrawFrame. start,
 * markFrameReady, pause and resume only set flags that onDrawFrame reads.
 */
package com.kwai.buff.ui.view;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.kwai.chat.components.tracer.Tracer;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewRenderer implements GLSurfaceView.Renderer {
    /**
     * Its shaders sample a full-size Y texture and a half-size two-channel chroma texture,
     * subtract 0.5 from both chroma values, multiply by colorConversion and write the channels in
     * reversed order.
     */
    private static class NV21ToRgbDrawer extends org.wysaid.common.NV21ToRgbDrawerBase {

        public static NV21ToRgbDrawer create() {
            NV21ToRgbDrawer drawer = new NV21ToRgbDrawer();
            return drawer;
        }

        NV21ToRgbDrawer() {
            if (!initWithShaders(
                    "" +
                            "attribute vec2 vPosition;\n" +
                            "varying vec2 texCoord;\n" +
                            "uniform mat2 rotation;\n" +
                            "uniform vec2 flipScale;\n" +
                            "void main()\n" +
                            "{\n" +
                            "   gl_Position = vec4(vPosition, 0.0, 1.0);\n" +
                            "   texCoord = flipScale * (vPosition / 2.0 * rotation) + 0.5;\n" +
                            "}",

                    "" +
                            "precision mediump float;\n" +
                            "varying vec2 texCoord;\n" +
                            "uniform sampler2D textureY;\n" +
                            "uniform sampler2D textureUV;\n" +
                            "uniform mat3 colorConversion;\n" +
                            "void main()\n" +
                            "{\n" +
                            "    vec3 yuv;\n" +
                            "    yuv.x = texture2D(textureY, texCoord).r;\n" +
                            "    yuv.yz = texture2D(textureUV, texCoord).ra - vec2(0.5, 0.5);\n" +
                            "    vec3 rgb = colorConversion * yuv;\n" +
                            "    gl_FragColor = vec4(rgb.bgr, 1.0);\n" +
                            "}"
            )) {
                Tracer.warn("libCGE_java TextureDrawerNV21ToRGB create failed!");
                release();
            }
        }
    }

    /**
     * Called from onDrawFrame in a fixed order. setPreviewTexture runs whenever a camera texture
     * is made, and onFrameStart runs on every unpaused frame. On a ready frame, setInputBuffer,
     * detectFaces (only with a face filter), onFrameEnd, isOutputEnabled and, on the output path,
     * onOutputFrame follow in that order. onRelease ends every releaseResources run.
     */
    public interface PreviewCallback {
        void setPreviewTexture(SurfaceTexture surfaceTexture);
        void setInputBuffer(ByteBuffer yuvBuffer);
        FaceInfo[] detectFaces(byte[] data, int width, int height);
        void onFrameStart();
        void onFrameEnd();
        boolean isOutputEnabled();
        void onOutputFrame(byte[] data, int size, int width, int height);
        void onRelease();
    }

    private PreviewCallback callback;

    private SurfaceTexture cameraTexture;
    private int cameraTextureId;

    private int frameWidth; // 旋转前的宽度
    private int frameHeight; // 旋转前的高度

    private int surfaceWidth;
    private int surfaceHeight;

    private int[] viewport;
    private int rotation;

    private org.wysaid.common.NV21ToRgbDrawerBase nv21Drawer;
    private org.wysaid.common.RgbToNV21Drawer filterDrawer;

    private org.wysaid.common.FrameBufferObject yuvFramebuffer;
    private org.wysaid.common.FrameBufferObject rgbFramebuffer;
    private org.wysaid.common.FrameBufferObject faceFramebuffer;
    private org.wysaid.common.FrameBufferObject outputFramebuffer;

    /**
     * Texture 0 holds the Y plane (width x height) and 1 the chroma pairs (width/2 x height/2).
     * Texture 3 holds the converted camera image and 5 the filtered scene, both height x width.
     * Texture 4 is the scene rotated back to width x height, and 2 is the width x height readback
     * target.
     */
    private int[] textures;
    /**
     * Heap buffer of width*height*1.5 bytes, the NV21 frame size; it is read as the input frame
     * and, on the output path, overwritten by glReadPixels.
     */
    private ByteBuffer yuvBuffer;
    private ByteBuffer uvBuffer;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoordBuffer;
    private org.wysaid.common.TextureDrawer rotateDrawer;
    private org.wysaid.common.TextureDrawer flipDrawer;
    private org.wysaid.common.TextureDrawer plainDrawer;

    /**
     * started requests the camera SurfaceTexture, frameReady lets a frame go past the clear, and
     * paused blanks each frame; onDrawFrame is the only reader of all three.
     */
    private boolean started = false;
    private boolean frameReady = false;
    private boolean paused = false;

    private FaceFilterGroupImpl faceFilter;

    public PreviewRenderer(PreviewCallback cb) {
        callback = cb;
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setFaceFilter(FaceFilterGroupImpl filter) {
        faceFilter = filter;
    }

    // 在下一帧创建摄像头 SurfaceTexture
    public void start() {
        // The SurfaceTexture is created during the next unpaused onDrawFrame, after resource
        // setup.
        started = true;
    }

    // 标记可以开始绘制
    public void markFrameReady() {
        if (!frameReady) {
            frameReady = true;
        }
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    /**
     * releaseResources deletes GL textures and framebuffers, so the renderer's GL context must be
     * current on the calling thread. The next drawn frame rebuilds all resources, but no camera
     * texture is made until start() is called again.
     */
    public void stop() {
        started = false;
        releaseResources();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Tracer.verbose("PreviewRender, onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Tracer.verbose("PreviewRender, onSurfaceChanged");
        surfaceWidth = width;
        surfaceHeight = height;
        viewport = null;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int width = frameWidth;
        int height = frameHeight;

        if (paused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }

        // Setup runs before the camera texture is made because initResources begins with
        // releaseResources, which would release a camera texture created earlier in the same
        // frame.
        if (isSetupNeeded()) {
            initResources(width, height);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        // start前需要保证textures已经被初始化好
        if (cameraTexture == null && started) {
            int[] cameraTextures = new int[1];
            GLES20.glGenTextures(1, cameraTextures, 0);
            cameraTextureId = cameraTextures[0];
            cameraTexture = new SurfaceTexture(cameraTextures[0]);
            callback.setPreviewTexture(cameraTexture);
        }

        callback.onFrameStart();

        // 当前还不能开始绘制，清空下背景
        if (!frameReady) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }

        // 注意： yuvBuffer中存放的是NV21格式的数据
        callback.setInputBuffer(yuvBuffer);

        // From here yuvBuffer's backing array is read as NV21: width*height Y bytes followed by
        // width*height/2 bytes of interleaved chroma pairs. Faces are detected on the unturned
        // frame and handed to the filter before it draws.
        if (faceFilter != null) {
            FaceInfo[] faces = callback.detectFaces(yuvBuffer.array(), width, height);
            FaceFilterGroupImpl filterGroup = faceFilter;
            filterGroup.setFaces(faces);
        }

        // swap width and height
        GLES20.glViewport(0, 0, height, width);

        // The swapped viewport set just above matches textures[3], which is height x width because
        // the NV21 drawer turns the image.
        yuvFramebuffer.bind();
        yuvBuffer.position(0);
        uvBuffer.position(0);
        // Copies the chroma half into uvBuffer; for a 640x480 frame that is 153600 bytes starting
        // at offset 307200.
        uvBuffer.put(yuvBuffer.array(), width * height, (width * height) / 2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuvBuffer.position(0));

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        // LUMINANCE_ALPHA stores two bytes per texel, so one texel holds one chroma pair; a
        // 320x240 texture holds the 153600 chroma bytes of a 640x480 frame.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uvBuffer.position(0));

        // Renders both planes into textures[3], applying the rotation and horizontal flip set in
        // initResources.
        nv21Drawer.drawPlanes();

        GLES20.glFlush();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // draw rgb scene
        rgbFramebuffer.bind();
        // textures[5] receives either the face filter's output or a plain copy of textures[3].
        // Both buffers are rewound first, because put() in initResources left their positions at
        // the end.
        if (faceFilter != null) {
            vertexBuffer.position(0);
            textureCoordBuffer.position(0);
            faceFilter.onDraw(textures[3], vertexBuffer, textureCoordBuffer);
        } else {
            // 仅绘制摄像头输入
            plainDrawer.drawTexture(textures[3]);
        }

        callback.onFrameEnd();

        // Output path: textures[5] is rotated by -90 degrees into textures[4] at width x height,
        // which undoes the turn made by the NV21 drawer.
        if (callback.isOutputEnabled()) {
            GLES20.glViewport(0, 0, width, height);
            faceFramebuffer.bind();
            // draw full scene
            rotateDrawer.drawTexture(textures[5]);
            GLES20.glFlush();

            outputFramebuffer.bind();

            // A width x 3h/8 RGBA readback is exactly width*height*1.5 bytes, the size of
            // yuvBuffer; for 640x480 that is 640*180*4 = 460800 bytes.
            GLES20.glViewport(0, 0, width, 3 * height / 8);
            filterDrawer.drawTexture(textures[4]);
            GLES20.glReadPixels(0, 0, width, 3 * height / 8, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, yuvBuffer.position(0));

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Passes the buffer's limit as the size, together with the unturned frame dimensions.
            callback.onOutputFrame(yuvBuffer.array(), yuvBuffer.limit(), frameWidth, frameHeight);
        } else {
            // Screen path: textures[5] is drawn to the default framebuffer with a vertical flip,
            // inside the cached viewport.
            if (viewport == null) {
                computeViewport();
            }
            // draw scene
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            flipDrawer.drawTexture(textures[5]);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

    }

    /**
     * Picks a centered viewport that covers the whole surface at the turned frame's aspect ratio,
     * letting x or y go negative to crop the overflow. For a 640x480 frame (ratio 0.75) on a
     * 1080x1920 surface (ratio 0.5625), 0.75/0.5625 is greater than 1. The height is therefore
     * 1920, the width 1440 and x is -180.
     */
    private void computeViewport() {
        float textureRatio = (float) frameHeight / frameWidth; // 旋转90度后
        float surfaceRatio = (float) surfaceWidth / surfaceHeight;

        int drawWidth;
        int drawHeight;
        if (textureRatio / surfaceRatio > 1) {
            drawHeight = surfaceHeight;
            drawWidth = (int)(drawHeight * textureRatio);
        } else {
            drawWidth = surfaceWidth;
            drawHeight = (int)(drawWidth / textureRatio);
        }

        viewport = new int[4];
        viewport[0] = (surfaceWidth - drawWidth) / 2;
        viewport[1] = (surfaceHeight - drawHeight) / 2;
        viewport[2] = drawWidth;
        viewport[3] = drawHeight;
    }

    protected boolean isSetupNeeded() {
        return nv21Drawer == null || filterDrawer == null || textures == null || yuvFramebuffer == null;
    }

    /**
     * Releasing first nulls every field, so all the checks below pass and every object is rebuilt
     * together; this also triggers onRelease. Frame size and rotation are read only here, so
     * setFrameSize and setRotation take effect when resources are next built, for example after
     * stop().
     */
    protected void initResources(int width, int height) {
        releaseResources();

        if (nv21Drawer == null) {
            nv21Drawer = NV21ToRgbDrawer.create();
            nv21Drawer.setRotation((float) Math.toRadians(rotation));
            nv21Drawer.setFlipScale(-1.0f, 1.0f); // 采集的数据需要翻转
        }

        if (filterDrawer == null) {
            filterDrawer = org.wysaid.common.RgbToNV21Drawer.create();
            filterDrawer.setSourceSize(width, height);
        }

        if (textures == null) {
            textures = new int[6];
            GLES20.glGenTextures(textures.length, textures, 0);
            // yuv data
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            org.wysaid.common.TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, null);
            org.wysaid.common.TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

            // camera full scene
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[3]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, height, width, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            org.wysaid.common.TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[5]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, height, width, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            org.wysaid.common.TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

            // filtered camera full scene
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[4]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            org.wysaid.common.TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

            // scaled and filtered camera full scene
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            org.wysaid.common.TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        }

        if (yuvFramebuffer == null) {
            yuvFramebuffer = new org.wysaid.common.FrameBufferObject();
            yuvFramebuffer.bindTexture(textures[3]);
        }
        if (rgbFramebuffer == null) {
            rgbFramebuffer = new org.wysaid.common.FrameBufferObject();
            rgbFramebuffer.bindTexture(textures[5]);
        }
        if (faceFramebuffer == null) {
            faceFramebuffer = new org.wysaid.common.FrameBufferObject();
            faceFramebuffer.bindTexture(textures[4]);
        }
        if (outputFramebuffer == null) {
            outputFramebuffer = new org.wysaid.common.FrameBufferObject();
            outputFramebuffer.bindTexture(textures[2]);
        }

        // The frame buffer is allocated on the heap so that array() works for the callbacks and
        // the readback; for 640x480 it holds 460800 bytes.
        yuvBuffer = ByteBuffer.allocate((int)(width * height * 1.5));
        uvBuffer = ByteBuffer.allocateDirect((width * height) / 2).order(ByteOrder.nativeOrder());

        // Four corners of a full-screen quad, each 2 floats of 4 bytes, ordered bottom-left,
        // bottom-right, top-left, top-right; the texture coordinates below match them corner for
        // corner.
        vertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(new float[]{
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f
        });
        textureCoordBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer.put(new float[]{
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        });

        if (rotateDrawer == null) {
            rotateDrawer = org.wysaid.common.TextureDrawer.create();
            // Rotating by -pi/2 turns the scene back to width x height for output.
            rotateDrawer.setRotation((float) -Math.PI / 2);
        }

        if (flipDrawer == null) {
            flipDrawer = org.wysaid.common.TextureDrawer.create();
            flipDrawer.setFlipScale(1.0f, -1.0f);
        }

        if (plainDrawer == null) {
            plainDrawer = org.wysaid.common.TextureDrawer.create();
        }

        Tracer.verbose("PreviewRender, setup OK");
    }

    /**
     * Each release nulls its field, so isSetupNeeded returns true and the next frame rebuilds.
     * Releasing the camera texture means a later started frame makes a new one and passes it to
     * setPreviewTexture again.
     */
    protected void releaseResources() {
        Tracer.verbose("PreviewRender, cleanup");

        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
            GLES20.glDeleteTextures(1, new int[]{cameraTextureId}, 0);
        }

        if (nv21Drawer != null) {
            nv21Drawer.release();
            nv21Drawer = null;
        }
        if (filterDrawer != null) {
            filterDrawer.release();
            filterDrawer = null;
        }

        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }

        if (yuvFramebuffer != null) {
            yuvFramebuffer.release();
            yuvFramebuffer = null;
        }

        if (rgbFramebuffer != null) {
            rgbFramebuffer.release();
            rgbFramebuffer = null;
        }

        if (faceFramebuffer != null) {
            faceFramebuffer.release();
            faceFramebuffer = null;
        }

        if (outputFramebuffer != null) {
            outputFramebuffer.release();
            outputFramebuffer = null;
        }

        if (rotateDrawer != null) {
            rotateDrawer.release();
            rotateDrawer = null;
        }
        if (flipDrawer != null) {
            flipDrawer.release();
            flipDrawer = null;
        }
        if (plainDrawer != null) {
            plainDrawer.release();
            plainDrawer = null;
        }

        callback.onRelease();
    }
}
