/*
 * Packs an RGB texture into NV21 bytes, four per RGBA output pixel. Output rows with texCoord.y
 * below 0.25 carry luma, and the remaining rows carry interleaved V and U. onInit looks up the
 * four uniforms and queues their defaults, and every setter defers its GL call through runOnDraw.
 * setSize must receive the source image size, because the fragment shader uses it to turn output
 * positions into source pixel indices.
 */
package jp.co.cyberagent.android.gpuimage.color.yuv;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;

public class NV21Filter extends ColorFilter2 {

    private int rotationLocation;
    private int flipScaleLocation;
    private int sizeLocation;
    private int coeffLocation;

    /**
     * Across the viewport, texCoord.y runs only from 0 to 0.375. The first two thirds of that band
     * hold the w*h luma bytes and the last third holds the w*h/2 chroma bytes. With rotation 0 and
     * flipScale (1,1), texCoord is simply position/2 + 0.5.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            " varying vec2 texCoord;\n" +
            "uniform mat2 rotation;\n" +
            "uniform vec2 flipScale;\n" +
            " void main()\n" +
            " {\n" +
            "     gl_Position = vec4(position.xy, 0.0, 1.0);\n" +
            "     gl_Position.y = (gl_Position.y + 1.0) * 8.0 / 3.0 - 1.0;\n" +        //纵向拉伸 8/3 倍，只有四边形下方 3/8 落在视口内
            "     texCoord = flipScale * (position.xy / 2.0 * rotation) + 0.5;\n" +
            " }";

    /**
     * p(i, s) turns a linear source pixel index into a normalized coordinate; width 640, height
     * 480 and i = 1300 give (20/640, 2.03125/480). In the luma branch each output pixel covers
     * four consecutive source pixels, and each channel holds one pixel's luma plus 0.0625. In the
     * chroma branch each output pixel reads two pixels that lie two apart. For each it stores V
     * and then U, the NV21 order, with 0.5 added.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif // GL_FRAGMENT_PRECISION_HIGH\n"+
            "#define tex inputImageTexture\n"+
            "varying vec2 texCoord;\n" +
            "uniform sampler2D tex;\n" +
            "uniform vec2 size;\n" +    //影像原始尺寸
            "\n" +
            "uniform mat3 coeff;\n" +
            "\n" +
            "#define TEX_POS p(index, size)\n" +
            "#define ycoeff coeff[0]\n" +
            "#define ucoeff coeff[1]\n" +
            "#define vcoeff coeff[2]\n" +
            "\n" +
            "vec2 p(float i, vec2 s)\n" +
            "{\n" +
            "    return vec2(mod(i, s.x), i/s.x)/s;\n" +
            "}\n" +
            "\n" +
            "void main(void) {\n" +
            "    \n" +
            "    vec2 pos = texCoord;\n" +
            "    vec4 v;\n" +
            "    \n" +
            "    if(pos.y<0.25)\n" +
            "    {\n" +
            "        float index = floor((pos.x+pos.y*size.y) * 4.0 * size.x);\n" +
            "        {\n" +
            "            v.x = dot(texture2D(tex, TEX_POS).rgb, ycoeff);\n" +
            "            index ++;\n" +
            "            v.y = dot(texture2D(tex, TEX_POS).rgb, ycoeff);\n" +
            "            index ++;\n" +
            "            v.z = dot(texture2D(tex, TEX_POS).rgb, ycoeff);\n" +
            "            index ++;\n" +
            "            v.w = dot(texture2D(tex, TEX_POS).rgb, ycoeff);\n" +
            "        }\n" +
            "        \n" +
            "        gl_FragColor = v + 0.0625;\n" +
            "    }\n" +
            "    else\n" +
            "    {\n" +
            "        pos.y -= 0.25;\n" +
            "        float index = floor((pos.x+pos.y*size.y*2.0) * 4.0 * size.x);\n" +
            "        {\n" +
            "            vec3 rgb = texture2D(tex, TEX_POS).rgb;\n" +
            "            v.x = dot(rgb, vcoeff);\n" +
            "            v.y = dot(rgb, ucoeff);\n" +
            "            \n" +
            "            index += 2.0;\n" +
            "            rgb = texture2D(tex, TEX_POS).rgb;\n" +
            "            v.z = dot(rgb, vcoeff);\n" +
            "            v.w = dot(rgb, ucoeff);\n" +
            "        }\n" +
            "        \n" +
            "        gl_FragColor = v + 0.5;\n" +
            "    }\n" +
            "}\n";

    public NV21Filter(){
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInit() {
        super.onInit();

        // Locations are looked up only after super.onInit, because they come from the program that
        // getProgram returns.
        rotationLocation = GLES20.glGetUniformLocation(getProgram(), "rotation");
        flipScaleLocation = GLES20.glGetUniformLocation(getProgram(), "flipScale");

        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "size");

        coeffLocation = GLES20.glGetUniformLocation(getProgram(), "coeff");

        // The defaults are no rotation, no mirroring and the rgbToYuvCoeff weights, queued like
        // any setter call. size gets no default here.
        setRotation(0.0f);
        setFlipScale(1.0f, 1.0f);

        setCoeff(VPGPUImageColorFormat.rgbToYuvCoeff);
    }

    @Override
    public void setSize(final int width, final int height)
    {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2f(sizeLocation, width, height);
            }
        });
    }

    public void setRotation(final float rotation) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Degrees become radians here. 90 gives cos of about 0 and sin of 1, so mat is {0,
                // 1, -1, 0}, which is read column-major because transpose is false.
                double radius = rotation / 180.0F * Math.PI;
                float cos = (float) Math.cos(radius);
                float sin = (float) Math.sin(radius);
                final float[] mat = new float[]{
                        cos, sin,
                        -sin, cos
                };
                GLES20.glUniformMatrix2fv(rotationLocation, 1, false, FloatBuffer.wrap(mat));
            }
        });
    }

    public void setFlipScale(final float x, final float y) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2f(flipScaleLocation, x, y);
            }
        });
    }

    public void setCoeff(final float[] coeff) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Because of the column-major upload, the first three floats of coeff become the
                // shader's coeff[0] for Y, the next three are for U and the last three for V. At
                // least nine floats are needed.
                GLES20.glUniformMatrix3fv(coeffLocation, 1, false, FloatBuffer.wrap(coeff));
            }
        });
    }
}
