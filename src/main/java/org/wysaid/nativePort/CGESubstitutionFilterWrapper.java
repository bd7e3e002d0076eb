/*
 * Wraps a native substitution filter behind a long handle, with helpers that upload Java buffers
 * into new GL buffer objects. create allocates the handle, applies the color-adjust flag, and then
 * runs the native init with the key point count, returning null if it fails. setIndices,
 * setSrcTexture and setMaskTexture each create a GL buffer, fill it, pass its id to native code
 * and unbind the target. They need a current GL context. runSubstitution then draws into the given
 * framebuffer.
 */
package org.wysaid.nativePort;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CGESubstitutionFilterWrapper
{
    static {
        NativeLibraryLoader.load();
    }

    protected long filterHandle;

    private CGESubstitutionFilterWrapper() {
        filterHandle = nativeCreateFilter();
    }

    public void release() {
        if(filterHandle != 0) {
            nativeReleaseFilter(filterHandle);
            filterHandle = 0;
        }
    }

    /**
     * mirror is forwarded as the color-adjust flag before the native init runs. The native init
     * receives keyPointSize unchanged.
     */
    public static CGESubstitutionFilterWrapper create(int keyPointSize, boolean mirror) {
        CGESubstitutionFilterWrapper ret = new CGESubstitutionFilterWrapper();

        ret.setColorAdjust(mirror);

         if(!ret.nativeInitWithKeyPointSize(ret.filterHandle, keyPointSize))
        {
            ret.release();
            ret = null;
        }

        return ret;
    }

    /**
     * limit() counts shorts, so the byte size is limit*2, while native code receives the index
     * count. position(0) rewinds the buffer so GL reads from its start. A fresh buffer id is made
     * on each call and handed to native code; the Java side keeps no copy of it.
     */
    public void setIndices(ShortBuffer indices)
    {
        int[] idxBuffers = new int[1];
        GLES20.glGenBuffers(idxBuffers.length, idxBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, idxBuffers[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.limit() * 2, ((Buffer) indices).position(0), GLES20.GL_STATIC_DRAW);
        nativeSetupIndices(filterHandle, idxBuffers[0], indices.limit());
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Same steps as setIndices with 4-byte floats. The vertex buffer id goes to native code with
     * the texture id and size.
     */
    public void setSrcTexture(int texId, int w, int h, FloatBuffer vertices)
    {
        int[] vertBuffers = new int[1];
        GLES20.glGenBuffers(vertBuffers.length, vertBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertBuffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.limit() * 4, ((Buffer) vertices).position(0), GLES20.GL_STATIC_DRAW);
        nativeSetSrcTextureWithVertBuffer(filterHandle, texId, w, h, vertBuffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Mirrors setSrcTexture; only the native receiver differs.
     */
    public void setMaskTexture(int texId, int w, int h, FloatBuffer vertices)
    {
        int[] vertBuffers = new int[1];
        GLES20.glGenBuffers(vertBuffers.length, vertBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertBuffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.limit() * 4, ((Buffer) vertices).position(0), GLES20.GL_STATIC_DRAW);
        nativeSetMaskTextureWithVertBuffer(filterHandle, texId, w, h, vertBuffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void setColorAdjust(boolean flag)
    {
        nativeEnableColorAdjust(filterHandle, flag);
    }

    /**
     * The FloatBuffer goes to native code directly rather than through a GL buffer.
     */
    public void runSubstitution(int dstFrameBufferId, int w, int h, FloatBuffer vertices, int mode)
    {
        nativeRunSubstitution(filterHandle, dstFrameBufferId, w, h, vertices, mode);
    }

    protected native long nativeCreateFilter();
    protected native long nativeReleaseFilter(long handle);
    protected native boolean nativeInitWithKeyPointSize(long handle, int kpSize);
    protected native void nativeSetupIndices(long handle, int indicesBufferID, int indicesSize);
    protected native void nativeSetSrcTextureWithVertBuffer(long handle, int texId, int w, int h, int vertBufferId);
    protected native void nativeSetMaskTextureWithVertBuffer(long handle, int texId, int w, int h, int vertBufferId);
    protected native void nativeEnableColorAdjust(long handle, boolean flag);
    protected native void nativeRunSubstitution(long handle, int dstFrameBufferId, int w, int h, FloatBuffer flipXY, int mode);
}
