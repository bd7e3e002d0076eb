/*
 * Converts an NV21 frame held in two GL textures into RGB. The base GPUImageFilter draw binds the
 * full-size luma texture passed to onDraw. onDrawArraysPre binds the half-size interleaved chroma
 * texture, taken from the public uvTextureId, to unit 1. The fragment shader centres chroma around
 * zero and multiplies the YUV vector by a matrix queued once from onInit. Callers assign
 * uvTextureId before every onDraw.
 */
package jp.co.cyberagent.android.gpuimage.color.decoder;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;

public class Nv21Filter extends GPUImageFilter {

    private int colorMatrixLocation;
    public int uvTextureLocation;
    private int cutOffYLocation;
    private float[] colorMatrix;

    /**
     * Stays -1 until a caller assigns it; onDrawArraysPre binds whatever value it holds when the
     * draw runs.
     */
    public int uvTextureId = -1;

    public Nv21Filter() {
        // The chroma texture is uploaded as luminance-alpha, so .r is the first byte and .a the
        // second byte of each NV21 pair. Writing .ra into zy puts the first byte (V in NV21 order)
        // in z and the second (U) in y, the same layout Yuv420pFilter builds. Subtracting 0.5
        // centres both chroma values on zero.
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
                        " uniform mat3 colorConversionMatrix;\n" +
                        " uniform float cutOffY;\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     vec3 yuv;\n" +
                        "     \n" +
                        "     yuv.x = texture2D(inputImageTexture, textureCoordinate).r - cutOffY;\n" +
                        "     yuv.zy = texture2D(inputImageTexture2, textureCoordinate).ra - 0.5;\n" +
                        "     gl_FragColor = vec4(colorConversionMatrix * yuv, 1.0);\n" +

                        " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        uvTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        // Holds a reference to the shared array; FloatBuffer.wrap at upload time reads its
        // contents then without copying.
        colorMatrix = VPGPUImageColorFormat.c;

        colorMatrixLocation =  GLES20.glGetUniformLocation(getProgram(), "colorConversionMatrix");
        cutOffYLocation = GLES20.glGetUniformLocation(getProgram(), "cutOffY");


        // glUniform calls only affect the program in use, so these uploads are queued to run
        // inside the next onDraw, after the base class makes this program current. cutOffY is
        // fixed at 0, so luma is not shifted.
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
        // Unit 0 already holds the luma texture the base class binds for inputImageTexture, so
        // chroma goes on unit 1. The sampler uniform receives the unit index, not the texture id.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTextureId);
        GLES20.glUniform1i(uvTextureLocation, 1);
    }
}
