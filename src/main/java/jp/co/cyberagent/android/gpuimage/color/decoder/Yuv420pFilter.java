/*
 * Converts a planar YUV420P frame, held in three luminance textures, into RGB. The base
 * GPUImageFilter draw binds the Y texture passed to onDraw on unit 0. onDrawArraysPre adds the
 * half-width, half-height U and V textures from the public uTextureId and vTextureId on units 1
 * and 2. The fragment shader samples all three at the same normalized coordinate, so the smaller
 * chroma textures cover the whole frame. It then multiplies the centred YUV vector by the matrix
 * queued in onInit. Callers assign both ids before each onDraw.
 */
package jp.co.cyberagent.android.gpuimage.color.decoder;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;

public class Yuv420pFilter extends GPUImageFilter {

    private int colorMatrixLocation;
    public int uTextureLocation;
    public int vTextureLocation;
    private int cutOffYLocation;
    private float[] colorMatrix;

    public int uTextureId = -1;
    public int vTextureId = -1;

    public Yuv420pFilter() {
        // Y is shifted by cutOffY (set to 0 in onInit) and U and V by 0.5, giving luma plus signed
        // chroma in x, y and z. gl_FragColor is the matrix product with alpha fixed at 1.
        super(
                  "" +              // vertex shader
                "attribute vec4 position;\n" +
                        " attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        " varying vec2 textureCoordinate;\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     gl_Position = position;\n" +
                        "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                        " }",

          "" +        // fragment shader
                        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                        "precision highp float;\n" +
                        "#else\n" +
                        "precision mediump float;\n" +
                        "#endif // GL_FRAGMENT_PRECISION_HIGH\n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform sampler2D inputImageTexture2;\n" +
                        " uniform sampler2D inputImageTexture3;\n" +
                        " uniform mat3 colorConversionMatrix;\n" +
                        " uniform float cutOffY;\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     vec3 yuv;\n" +
                        "     \n" +
                        "     yuv.x = texture2D(inputImageTexture, textureCoordinate).r - cutOffY;\n" +
                        "     yuv.y = texture2D(inputImageTexture2, textureCoordinate).r - 0.5;\n" +
                        "     yuv.z = texture2D(inputImageTexture3, textureCoordinate).r - 0.5;\n" +
                        "     gl_FragColor = vec4(colorConversionMatrix * yuv, 1.0);\n" +

                        " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        uTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        vTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        // The same array reference Nv21Filter uses; it is wrapped without copying when the queued
        // upload runs.
        colorMatrix = VPGPUImageColorFormat.c;

        colorMatrixLocation =  GLES20.glGetUniformLocation(getProgram(), "colorConversionMatrix");
        cutOffYLocation = GLES20.glGetUniformLocation(getProgram(), "cutOffY");


        // Deferred to the next onDraw, after the base class makes this program current, because
        // glUniform only targets the program in use.
        runOnDraw(new Runnable() {

            @Override
            public void run() {

                FloatBuffer mtx = FloatBuffer.wrap(colorMatrix);
                GLES20.glUniformMatrix3fv(colorMatrixLocation, 1, false, mtx);
                GLES20.glUniform1f(cutOffYLocation, 0);


            }
        });
    }

    @Override
    public void onInitialized(){
        super.onInitialized();
    }

    @Override
    protected void onDrawArraysPre() {
        // Unit 0 belongs to the Y texture, so U and V take units 1 and 2, and each sampler uniform
        // receives the matching unit index. Pairing a texture with the wrong index would swap U
        // and V in the shader.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTextureId);
        GLES20.glUniform1i(uTextureLocation, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTextureId);
        GLES20.glUniform1i(vTextureLocation, 2);
    }
}
