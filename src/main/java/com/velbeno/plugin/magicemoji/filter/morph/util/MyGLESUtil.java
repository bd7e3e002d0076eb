package com.velbeno.plugin.magicemoji.filter.morph.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * GL helpers of the shader filters. All need a current GL context.
 */
public class MyGLESUtil {

    /**
     * Returns -1 when a shader does not compile or the program does not link.
     */
    public static int loadProgram(String vertexShader, String fragmentShader) {
        int program = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        return program == 0 ? -1 : program;
    }

    /**
     * A new linear, clamped texture holding the bitmap; the bitmap is kept.
     */
    public static int loadTexture(Bitmap bitmap) {
        return OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    }

    /**
     * Like loadTexture, with mipmaps for minification.
     */
    public static int loadTextureMipMap(Bitmap bitmap) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        return tex[0];
    }

    /**
     * Sets a float uniform of the program, which must be in use; a name the program lacks is
     * skipped.
     */
    public static void updateOpenGLUniform1f(int program, String name, float value) {
        int location = GLES20.glGetUniformLocation(program, name);
        if (location >= 0) {
            GLES20.glUniform1f(location, value);
        }
    }

    public static void checkError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            LogUtil.ERR.log(op + ": glError " + error);
        }
    }
}
