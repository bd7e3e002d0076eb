/*
 * Packs an RGB texture into planar YUV420P bytes, four per RGBA output pixel. The Y plane fills
 * the output rows up to texCoord.y 0.25, followed by the U plane and then the V plane, each a
 * quarter the size of Y. The Java side hands both shaders to ColorFilter2, looks up four uniforms
 * in onInit and queues their values through runOnDraw. All the address arithmetic happens in the
 * fragment shader, which divides by size, so setSize has to supply the source width and height
 * before drawing.
 */
package jp.co.cyberagent.android.gpuimage.color.yuv;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;

/**
 * For a source of w by h, the output is w wide and h*3/8 rows high. It holds h/4 rows of Y, then
 * h/16 rows of U and h/16 rows of V. When h is not a multiple of 16, the U and V runs split a row
 * between them.
 */
public class YUV420PFilter extends ColorFilter2 {
    /**
     * Location of the mat2 that turns the centred quad position before it becomes texCoord.
     * setRotation sets it from degrees.
     */
    private int rotationLocation;
    /**
     * Location of the vec2 that is multiplied into the rotated, centred position. A -1 on an axis
     * mirrors texCoord around 0.5 on that axis.
     */
    private int flipScaleLocation;
    /**
     * Location of size, the source width and height. The shader derives the end of the U plane
     * from it: uvlines = h/16 output rows, split into whole rows uvlinesI and a fraction used as
     * an x position. For h = 480 this gives 30 rows and uMaxPos = (0, 0.3125). For h = 360 it
     * gives 22.5 rows and uMaxPos = (0.5, 0.25 + 22/360), so U stops halfway along a row and later
     * pixels take the V branch.
     */
    private int sizeLocation;
    /**
     * Location of the mat3 of RGB-to-YUV weights. Because setCoeff uploads column-major, coeff[0],
     * coeff[1] and coeff[2] are the first, second and third groups of three floats, used for Y, U
     * and V. After the dot product, the offset constant adds 0.0625 to Y and 0.5 to U and V.
     */
    private int coeffLocation;

    /**
     * This is the same mapping as the NV21 filter. Across the viewport texCoord.y spans 0 to
     * 0.375, which lines up with the h*3/8 output rows. With rotation 0 and flipScale (1,1), the
     * vertex at (1, -1) gets texCoord (1, 0).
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
     * Each output pixel yields four consecutive bytes. basePos is a position in source pixels, and
     * four samples offsetX pixels apart are dotted with one weight vector before offsetV is added.
     * For Y, texCoord times 4*size spans four source rows per output row: addY picks which of the
     * four, and the remainder of x gives the column. For example, width 640 and texCoord.x 0.3125
     * give basePos.x = 800, addY = 1 and column 160. The result is four luma values from the
     * second of that output row's source rows, starting at column 160, one pixel apart.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "                                              precision highp float;\n" +
            "#else\n" +
            "                                              precision mediump float;\n" +
            "#endif // GL_FRAGMENT_PRECISION_HIGH\n" +
            "#define tex inputImageTexture\n" +
            "                                              varying vec2 texCoord;\n" +
            "                                              uniform sampler2D tex;\n" +
            "                                              uniform vec2 size;\n" +
            "                                              \n" +
            "                                              const vec3 offset = vec3(0.0625, 0.5, 0.5);\n" +
            "uniform mat3 coeff;\n" +
            "                                              \n" +
            "                                              const vec2 yScale = vec2(4.0, 4.0);\n" +
            "                                              const vec2 uvScale = vec2(8.0, 8.0);\n" +
            "                                              \n" +
            "                                              void main(void) {\n" +
            "                                                  \n" +
            "                                                  vec2 nowTxtPos = texCoord;\n" +
            "                                                  \n" +
            "                                                  float uvlines = 0.0625*size.y;\n" +
            "                                                  float uvlinesI = floor(uvlines);\n" +
            "                                                  vec2 uvPosOffset = vec2(uvlines-uvlinesI,uvlinesI/size.y);\n" +
            "                                                  vec2 uMaxPos = uvPosOffset+vec2(0.0, 0.25);\n" +
            "                                                  vec2 vMaxPos = uvPosOffset+uMaxPos;\n" +
            "                                                  \n" +
            // 行系数须在局部变量 coeff 遮蔽 uniform coeff 之前读取
            "vec3 ycoeff = coeff[0];\n" +
            "vec3 ucoeff = coeff[1];\n" +
            "vec3 vcoeff = coeff[2];\n" +
            "                                                  vec3 coeff;\n" +
            "                                                  float offsetX;\n" +
            "                                                  float offsetV;\n" +
            "                                                  \n" +
            "                                                  vec2 basePos;\n" +
            "                                                  \n" +
            "                                                  // y\n" +
            "                                                  \n" +
            "                                                  if(nowTxtPos.y<0.25){\n" +
            "                                                      // y base postion\n" +
            "                                                      basePos = nowTxtPos * yScale * size;\n" +
            "                                                      float addY = floor(basePos.x / size.x);\n" +
            "                                                      basePos.x -= addY * size.x;\n" +
            "                                                      basePos.y += addY;\n" +
            "\n" +
            "                                                      coeff = ycoeff;\n" +
            "                                                      offsetX = 1.0;\n" +
            "                                                      offsetV = offset.x;\n" +
            "                                                  }\n" +
            "                                                  // u\n" +
            "                                                  else if(nowTxtPos.y<uMaxPos.y || (nowTxtPos.y == uMaxPos.y && nowTxtPos.x<uMaxPos.x)){\n" +
            "                                                      nowTxtPos.y -= 0.25;\n" +
            "                                                      basePos = nowTxtPos * uvScale * size;\n" +
            "                                                      float addY = floor(basePos.x / size.x);\n" +
            "                                                      basePos.x -= addY * size.x;\n" +
            "                                                      basePos.y += addY;\n" +
            "                                                      basePos.y *= 2.0;\n" +
            "                                                      basePos -= clamp(uvScale * 0.5 - 2.0, vec2(0.0), uvScale);\n" +
            "                                                      basePos.y -= 2.0;\n" +
            "                                                      \n" +
            "                                                      coeff = ucoeff;\n" +
            "                                                      offsetX = 2.0;\n" +
            "                                                      offsetV = offset.y;\n" +
            "                                                  }\n" +
            "                                                  // v\n" +
            "                                                  else// if(nowTxtPos.y<vMaxPos.y || (nowTxtPos.y == vMaxPos.y && nowTxtPos.x<vMaxPos.x))\n" +
            "                                                  {\n" +
            "                                                      nowTxtPos.y -= uMaxPos.y;\n" +
            "                                                      basePos = nowTxtPos * uvScale * size;\n" +
            "                                                      float addY = floor(basePos.x / size.x);\n" +
            "                                                      basePos.x -= addY * size.x;\n" +
            "                                                      basePos.y += addY;\n" +
            "                                                      basePos.y *= 2.0;\n" +
            "                                                      basePos -= clamp(uvScale * 0.5 - 2.0, vec2(0.0), uvScale);\n" +
            "                                                      basePos.y -= 2.0;\n" +
            "\n" +
            "                                                      coeff = vcoeff;\n" +
            "                                                      offsetX = 2.0;\n" +
            "                                                      offsetV = offset.z;\n" +
            "                                                  }\n" +
            "                                                  \n" +
            "                                                  vec4 v;\n" +
            "\n" +
            "                                                  // 020800002ms\n" +
            "                                                  v.x = dot(texture2D(tex, basePos / size).rgb, coeff);\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  v.y = dot(texture2D(tex, basePos / size).rgb, coeff);\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  v.z = dot(texture2D(tex, basePos / size).rgb, coeff);\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  v.w = dot(texture2D(tex, basePos / size).rgb, coeff);\n" +
            "                                                  \n" +
            "                                                  gl_FragColor = v + offsetV;\n" +
            "                                                  \n" +
            "                                                  \n" +
            "                                                  /* 020876715ms\n" +
            "                                                  vec2 samplingPos1;\n" +
            "                                                  vec2 samplingPos2;\n" +
            "                                                  vec2 samplingPos3;\n" +
            "                                                  vec2 samplingPos4;\n" +
            "                                                  \n" +
            "                                                  vec3 sample;\n" +
            "                                                  \n" +
            "                                                  samplingPos1 = basePos / size;\n" +
            "                                                  sample = texture2D(tex, samplingPos1).rgb;\n" +
            "                                                  v.x = dot(sample, coeff);\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  samplingPos2 = basePos/size;\n" +
            "                                                  sample = texture2D(tex, samplingPos2).rgb;\n" +
            "                                                  v.y = dot(sample, coeff);\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  samplingPos3 = basePos/size;\n" +
            "                                                  sample = texture2D(tex, samplingPos3).rgb;\n" +
            "                                                  v.z = dot(sample, coeff);\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  samplingPos4 = basePos/size;\n" +
            "                                                  sample = texture2D(tex, samplingPos4).rgb;\n" +
            "                                                  v.w = dot(sample, coeff);\n" +
            "\n" +
            "                                                  gl_FragColor = v + offsetV;*/\n" +
            "                                                  /* 021300001ms\n" +
            "                                                  float v1;\n" +
            "                                                  float v2;\n" +
            "                                                  float v3;\n" +
            "                                                  float v4;\n" +
            "                                                  \n" +
            "                                                  vec2 samplingPos1;\n" +
            "                                                  vec2 samplingPos2;\n" +
            "                                                  vec2 samplingPos3;\n" +
            "                                                  vec2 samplingPos4;\n" +
            "                                                  \n" +
            "                                                  vec3 sample;\n" +
            "                                                  \n" +
            "                                                  samplingPos1 = basePos / size;\n" +
            "                                                  \n" +
            "                                                  sample = texture2D(tex, samplingPos1).rgb;\n" +
            "                                                  v1 = dot(sample, coeff);\n" +
            "                                                  v1 += offsetV;\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  samplingPos2 = basePos/size;\n" +
            "                                                  sample = texture2D(tex, samplingPos2).rgb;\n" +
            "                                                  v2 = dot(sample, coeff);\n" +
            "                                                  v2 += offsetV;\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  samplingPos3 = basePos/size;\n" +
            "                                                  sample = texture2D(tex, samplingPos3).rgb;\n" +
            "                                                  v3 = dot(sample, coeff);\n" +
            "                                                  v3 += offsetV;\n" +
            "                                                  \n" +
            "                                                  basePos.x+=offsetX;\n" +
            "                                                  samplingPos4 = basePos/size;\n" +
            "                                                  sample = texture2D(tex, samplingPos4).rgb;\n" +
            "                                                  \n" +
            "                                                  v4 = dot(sample, coeff);\n" +
            "                                                  v4 += offsetV;\n" +
            "                                                  gl_FragColor = vec4(v1, v2, v3, v4);*/\n" +
            "                                                  \n" +
            "                                              }";

    public YUV420PFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("YUV420PEncoder","yuv encoder destory!");
    }

    @Override
    public void onInit() {
        // Uniform locations are queried only after super.onInit, since they belong to the program
        // that getProgram returns.
        super.onInit();

        rotationLocation = GLES20.glGetUniformLocation(getProgram(), "rotation");
        flipScaleLocation = GLES20.glGetUniformLocation(getProgram(), "flipScale");

        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "size");

        coeffLocation = GLES20.glGetUniformLocation(getProgram(), "coeff");

        // The defaults queued here are no rotation, no mirroring and the rgbToYuvCoeff weights.
        // size has no default and must come from setSize.
        setRotation(0.0f);
        setFlipScale(1.0f, 1.0f);

        setCoeff(VPGPUImageColorFormat.rgbToYuvCoeff);
    }

    /**
     * The size given here also drives the chroma branches. After the 0.25 or uMaxPos.y start is
     * removed, texCoord is scaled by 8*size, so one output row spans eight chroma rows and addY
     * picks one of them. The y value is doubled to land on every other source row, a fixed shift
     * of 2 in x and 4 in y is subtracted, and the four samples are two source columns apart.
     * clamp(uvScale*0.5 - 2.0, ...) is the constant (2, 2), so the clamp never changes it.
     */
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

    /**
     * Converts degrees to radians and uploads the 2D rotation matrix. A value of 180 gives cos -1
     * and sin of about 0, so mat is {-1, 0, 0, -1}. That negates the centred position on both
     * axes, which has the same effect as flipScale (-1, -1).
     */
    public void setRotation(final float rotation) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                double radius = rotation / 180.0F * Math.PI;
                float cos = (float) Math.cos(radius);
                float sin = (float) Math.sin(radius);
                // The matrix is read column-major since transpose is false, so its first column is
                // (cos, sin). The shader puts the vector on the left of the matrix, which applies
                // the transpose.
                final float[] mat = new float[]{
                        cos, sin,
                        -sin, cos
                };
                GLES20.glUniformMatrix2fv(rotationLocation, 1, false, FloatBuffer.wrap(mat));
            }
        });
    }

    /**
     * The factors are applied after rotation and before the +0.5 shift. With (-1, 1), a texCoord.x
     * of 0.3125 becomes 0.6875.
     */
    public void setFlipScale(final float x, final float y) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2f(flipScaleLocation, x, y);
            }
        });
    }

    /**
     * coeff must hold at least nine floats. FloatBuffer.wrap shares the array and the queued
     * Runnable reads it only when it runs, so any change made to coeff before then shows up in the
     * upload.
     */
    public void setCoeff(final float[] coeff) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix3fv(coeffLocation, 1, false, FloatBuffer.wrap(coeff));
            }
        });
    }
}
