package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * GL state helpers. Each save pushes onto a stack of the calling thread and its restore pops it, so
 * pairs nest: an offscreen pass saves the caller's target, draws, and puts the target back.
 */
public class VPOpenGlUtils {
    private static final ThreadLocal<ArrayDeque<int[]>> framebuffers = new ThreadLocal<ArrayDeque<int[]>>() {
        @Override
        protected ArrayDeque<int[]> initialValue() {
            return new ArrayDeque<int[]>();
        }
    };
    private static final ThreadLocal<ArrayDeque<int[]>> states = new ThreadLocal<ArrayDeque<int[]>>() {
        @Override
        protected ArrayDeque<int[]> initialValue() {
            return new ArrayDeque<int[]>();
        }
    };
    private static final ThreadLocal<ArrayDeque<Object[]>> eglContexts = new ThreadLocal<ArrayDeque<Object[]>>() {
        @Override
        protected ArrayDeque<Object[]> initialValue() {
            return new ArrayDeque<Object[]>();
        }
    };

    /**
     * Saves the bound framebuffer and the viewport.
     */
    public static void saveFramebuffer() {
        framebuffers.get().push(readFramebuffer(new int[5]));
    }

    /**
     * Binds the framebuffer and viewport of the matching saveFramebuffer again. Without one it does
     * nothing.
     */
    public static void restoreFramebuffer() {
        int[] saved = framebuffers.get().poll();
        if (saved != null) {
            writeFramebuffer(saved);
        }
    }

    /**
     * Starts a block of the renderer's own GL work: saves the framebuffer, viewport, program in use
     * and active texture unit, which end() puts back.
     */
    public static void begin() {
        int[] saved = readFramebuffer(new int[7]);
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, saved, 5);
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, saved, 6);
        states.get().push(saved);
    }

    public static void end() {
        int[] saved = states.get().poll();
        if (saved != null) {
            writeFramebuffer(saved);
            GLES20.glUseProgram(saved[5]);
            if (saved[6] != 0) {
                GLES20.glActiveTexture(saved[6]);
            }
        }
    }

    /**
     * Saves the EGL display, surfaces and context current on this thread.
     */
    public static void saveEglContext() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        eglContexts.get().push(new Object[]{egl.eglGetCurrentDisplay(),
                egl.eglGetCurrentSurface(EGL10.EGL_DRAW), egl.eglGetCurrentSurface(EGL10.EGL_READ),
                egl.eglGetCurrentContext()});
    }

    /**
     * Makes the saved EGL context current again, so work on another context (a PixelBuffer) does
     * not leave this thread without its own.
     */
    public static void restoreEglContext() {
        Object[] saved = eglContexts.get().poll();
        if (saved != null) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            egl.eglMakeCurrent((EGLDisplay) saved[0], (EGLSurface) saved[1], (EGLSurface) saved[2],
                    (EGLContext) saved[3]);
        }
    }

    /**
     * Uploads width x height texels of the given format starting at byte offset of data into the
     * texture bound on the active unit. With texId -1 a texture is created and its id returned;
     * otherwise texId, which must already have this size, is updated in place.
     */
    public static int nativeLoadTexture(ByteBuffer data, int offset, int width, int height,
                                        int glFormat, int glType, int texId) {
        data.position(offset);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (texId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            OpenGlUtils.setTextureParams();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat, glType, data);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, glFormat, glType, data);
        }
        data.position(0);
        return texId;
    }

    private static int[] readFramebuffer(int[] state) {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, state, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, state, 1);
        return state;
    }

    private static void writeFramebuffer(int[] state) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, state[0]);
        GLES20.glViewport(state[1], state[2], state[3], state[4]);
    }
}
