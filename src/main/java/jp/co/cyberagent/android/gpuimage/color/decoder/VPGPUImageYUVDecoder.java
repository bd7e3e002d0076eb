/*
 * Uploads raw YUV frames from a ByteBuffer into luminance textures and renders them as RGB into a
 * FrameBuffer. loadFrame has to run before draw. It records the format, splits the buffer into
 * planes and keeps the texture ids in fields, which draw then hands to Nv21Filter or
 * Yuv420pFilter. Each filter is created on the first draw of its format and reused until release,
 * which also deletes all four textures. Every method issues GL calls, so it must run where the GL
 * context is current.
 */
package jp.co.cyberagent.android.gpuimage.color.decoder;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.VPOpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.FrameBuffer;

public class VPGPUImageYUVDecoder {

    public enum FORMAT{
        YUV420P,//I420 Y平面1:1 U平面1/2 V平面1/2
        NV21//Y平面1:1 VU平面1/2
    }

    /**
     * 着色器过滤器
     */
    private Yuv420pFilter yuv420pFilter=null;
    private Nv21Filter nv21Filter=null;
    /**
     * 图像材质
     */
    private int yTexture=-1;
    private int uvTexture=-1;
    private int uTexture=-1;
    private int vTexture=-1;
    /**
     * 图像格式和尺寸
     */
    private FORMAT format;
    private int width=0;
    private int height=0;
    /**
     * 缓存buffer
     */
    private final FloatBuffer vertexBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);

    public void release() {
        deleteTextures();
        if (nv21Filter != null) {
            nv21Filter.destroy();
            nv21Filter = null;
        }
        if (yuv420pFilter != null) {
            yuv420pFilter.destroy();
            yuv420pFilter = null;
        }
    }

    /**
     * Deletes only ids that were allocated and resets each to -1. Repeated calls, or calls made
     * before any frame was loaded, therefore do nothing.
     */
    private void deleteTextures() {
        if (yTexture!=-1) {
            GLES20.glDeleteTextures(1, new int[]{yTexture}, 0);
            yTexture=-1;
        }
        if (uvTexture!=-1) {
            GLES20.glDeleteTextures(1, new int[]{uvTexture}, 0);
            uvTexture=-1;
        }
        if (uTexture!=-1) {
            GLES20.glDeleteTextures(1, new int[]{uTexture}, 0);
            uTexture=-1;
        }
        if (vTexture!=-1) {
            GLES20.glDeleteTextures(1, new int[]{vTexture}, 0);
            vTexture=-1;
        }
    }

    public void draw(FrameBuffer fboBuffer, FloatBuffer mGLCubeBuffer, FloatBuffer mGLTextureCoordinateBuffer){

        // The caller's framebuffer binding is saved before fboBuffer is activated and restored at
        // the end, so the caller's binding is unchanged afterwards.
        VPOpenGlUtils.saveFramebuffer();
        fboBuffer.activate();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Before any loadFrame, format is null and falls through to the YUV420P branch.
        if(format==FORMAT.NV21){
            if(nv21Filter==null){
                // The filter is built here, on first use, so its shader program is compiled on the
                // thread that is drawing with the GL context.
                nv21Filter=new Nv21Filter();
                nv21Filter.init();
            }
            nv21Filter.uvTextureId=uvTexture;
            nv21Filter.onDraw(yTexture, mGLCubeBuffer, mGLTextureCoordinateBuffer);
        }
        else{
            if(yuv420pFilter==null){
                yuv420pFilter=new Yuv420pFilter();
                yuv420pFilter.init();
            }
            yuv420pFilter.uTextureId=uTexture;
            yuv420pFilter.vTextureId=vTexture;
            yuv420pFilter.onDraw(yTexture, mGLCubeBuffer, mGLTextureCoordinateBuffer);
        }
        VPOpenGlUtils.restoreFramebuffer();
    }

    //加载视频
    public void loadFrame(ByteBuffer jni_data, int _width, int _height, FORMAT format) {

        this.format=format;
        // On a size change all textures are deleted and their ids reset to -1, so the uploads
        // below receive -1 instead of an id sized for the old frame. At the same size, the
        // existing ids are passed back in for reuse.
        if(this.width!=_width||this.height!=_height){
            deleteTextures();
            this.width=_width;
            this.height=_height;
        }

        switch (format){
            case YUV420P:
                // Planes lie back to back. For 640x480, Y is 307200 bytes at offset 0 and U is
                // 320x240 = 76800 bytes at 307200. V starts at 307200/4*5 = 384000, and that
                // expression divides before it multiplies.
                int hw = width / 2;
                int hh = height / 2;

                //加载纹理
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
                yTexture= VPOpenGlUtils.nativeLoadTexture(jni_data,0,width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,yTexture);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
                uTexture=VPOpenGlUtils.nativeLoadTexture(jni_data, width * height, hw, hh, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,uTexture);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
                vTexture=VPOpenGlUtils.nativeLoadTexture(jni_data, width * height/4*5, hw, hh, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,vTexture);
                break;
            case NV21:

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
                yTexture= VPOpenGlUtils.nativeLoadTexture(jni_data,0,width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,yTexture);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
                // The NV21 chroma plane starts right after Y. Uploaded as luminance-alpha at half
                // width and half height, each texel takes two bytes, the interleaved pair that
                // Nv21Filter separates with .ra.
                uvTexture = VPOpenGlUtils.nativeLoadTexture(jni_data, width * height, width / 2, height/ 2, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE,uvTexture);
                break;
            default:
                break;
        }
    }
}
