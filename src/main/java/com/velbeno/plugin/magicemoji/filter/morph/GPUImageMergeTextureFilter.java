/*
 * Draws one quad that samples two textures through a caller-supplied shader pair: the frame given
 * to onDraw on texture unit 0 and a separately set merge texture on unit 3. setup must run on the
 * GL thread before any draw. It compiles the program, looks up the attribute and uniform locations
 * and fills a fixed coordinate buffer for the second texture. onDraw feeds the cube buffer, the
 * caller's coordinates and that fixed buffer, draws four vertices as a triangle strip, then
 * disables the arrays.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.opengl.GLES20;

import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class GPUImageMergeTextureFilter extends GPUImageFilter {
  private String mVS;
  private String mFS;

  private boolean mIsSetup = false;

  public boolean isSetup() {
    return mIsSetup;
  }

  public GPUImageMergeTextureFilter(String vs, String fs) {
    this.mVS = vs;
    this.mFS = fs;
  }

  public void setup() {
    mMyProgramId = OpenGlUtils.loadProgram(mVS, mFS);
    MyGLESUtil.checkError("00000");
    aPosition = GLES20.glGetAttribLocation(mMyProgramId, "tex_merge_position");
    MyGLESUtil.checkError("00002");
    uTex1 = GLES20.glGetUniformLocation(mMyProgramId, "inputImage1");
    uTex2 = GLES20.glGetUniformLocation(mMyProgramId, "inputImage2");
    MyGLESUtil.checkError("00003");
    aTexCoord1 = GLES20.glGetAttribLocation(mMyProgramId, "tex_merge_inputTextureCoordinate");
    aTexCoord2 = GLES20.glGetAttribLocation(mMyProgramId, "tex_merge_inputTextureCoordinate2");
    MyGLESUtil.checkError("00001");

    LogUtil.INFO.log("aPos:" + aPosition);
    LogUtil.INFO.log("uTex1:" + uTex1);
    LogUtil.INFO.log("uTex2:" + uTex2);
    LogUtil.INFO.log("aTexCoord1:" + aTexCoord1);
    LogUtil.INFO.log("aTexCoord2:" + aTexCoord2);
    // Sized in bytes as float count times four: 8 floats give 32 bytes; the buffer is rewound
    // after the put so GL reads from its start.
    mTex2Coords =
        ByteBuffer.allocateDirect((TEXTURE_NO_ROTATION_FLIP.length << 2))
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    mTex2Coords.put(TEXTURE_NO_ROTATION_FLIP).position(0);
    mIsSetup = true;
  }

  /**
   * Four (s,t) pairs in triangle-strip order, so vertex n of cubeBuffer samples the second texture
   * at pair n.
   */
  public static final float TEXTURE_NO_ROTATION_FLIP[] = {
    0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
  };

  public void setMergeTextureId(int mMergeTextureId) {
    this.mMergeTextureId = mMergeTextureId;
  }

  /**
   * onDraw binds this to unit 3 only when it differs from OpenGlUtils.NO_TEXTURE.
   */
  private int mMergeTextureId = -1;
  private int mMyProgramId = -1;

  private int aPosition;
  private int aTexCoord1;
  private int aTexCoord2;

  private int uTex1;
  private int uTex2;
  private FloatBuffer mTex2Coords;

  @Override
  public void onDraw(
      final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
    GLES20.glUseProgram(mMyProgramId);
    // Before setup the attribute locations are still unset, so nothing is drawn.
    if (!mIsSetup) {
      return;
    }

    cubeBuffer.position(0);
    GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
    GLES20.glEnableVertexAttribArray(aPosition);

    textureBuffer.position(0);
    GLES20.glVertexAttribPointer(aTexCoord1, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
    GLES20.glEnableVertexAttribArray(aTexCoord1);

    // When no texture is given, inputImage1 keeps whatever unit it pointed at before.
    if (textureId != OpenGlUtils.NO_TEXTURE) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
      GLES20.glUniform1i(uTex1, 0);
    }

    mTex2Coords.position(0);
    GLES20.glVertexAttribPointer(aTexCoord2, 2, GLES20.GL_FLOAT, false, 0, mTex2Coords);
    GLES20.glEnableVertexAttribArray(aTexCoord2);

    if (mMergeTextureId != OpenGlUtils.NO_TEXTURE) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMergeTextureId);
      GLES20.glUniform1i(uTex2, 3);
    }

    onDrawArraysPre();
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    // Disabling the arrays keeps later draws in the same context from reading these attribute
    // pointers; the unbind then clears the active unit, which is unit 3 when a merge texture was
    // bound.
    GLES20.glDisableVertexAttribArray(aPosition);
    GLES20.glDisableVertexAttribArray(aTexCoord1);
    GLES20.glDisableVertexAttribArray(aTexCoord2);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }
}
