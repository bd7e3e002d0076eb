/*
 * Converts an RGB texture into three planes of values. Each value is the dot product of a sampled
 * colour with one row of coeff, and four values are packed into each output RGBA pixel. The vertex
 * stage stretches the lower part of the quad over the viewport. The fragment stage splits the
 * resulting texture y range into a luma band below 0.25 and two chroma bands above it, whose
 * boundary depends on size. onInit looks up uniform locations and queues defaults. Every setter
 * queues its upload through runOnDraw, so values reach the program at the next draw.
 */
package jp.co.cyberagent.android.gpuimage.color.yuv;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;

/**
 * In both chroma bands, the band-relative coordinate is scaled by uvScale 8 and folded into rows
 * as in the luma band. The row is then doubled and the position shifted back by clamp(8*0.5 - 2,
 * 0, 8) = 2 in x, and by 2 + 2 = 4 in y. The four samples there sit two texels apart. The band
 * starting at 0.25 dots with vcoeff and adds offset.z; the band starting at uMaxPos.y dots with
 * ucoeff and adds offset.y.
 */
public class YV12Filter extends ColorFilter2 {
    /**
     * Location of the mat2 the vertex stage applies as position.xy/2.0 * rotation, a row vector
     * times the matrix; filled by setRotation.
     */
    private  int   rotationLocation;
    /**
     * Location of the vec2 that scales the rotated coordinate before the 0.5 shift; filled by
     * setFlipScale.
     */
    private  int   flipScaleLocation;
    /**
     * The fragment stage derives the chroma band limits from size. For a height of 720, uvlines is
     * 45, so the first chroma band ends at y 0.25 + 45/720 = 0.3125 and the second at 0.375. For a
     * height of 360, uvlines is 22.5, so that band ends at y 0.25 + 22/360 and also covers the row
     * at exactly that y for x below 0.5.
     */
    private int   sizeLocation;
    /**
     * Location of the mat3 uploaded without transpose, so the shader's coeff[0], coeff[1] and
     * coeff[2] (ycoeff, ucoeff, vcoeff) are floats 0-2, 3-5 and 6-8 of the array.
     */
    private int   coeffLocation;
    /**
     * Uniform defaults are queued from onInit. Size must be set through setSize(width, height) with
     * nonzero values before the first draw, because the fragment stage divides by it.
     */
    public YV12Filter() {
        // gl_Position.y = (y + 1) * 8/3 - 1 maps y = -1 to -1 and y = -0.25 to 1, so only the
        // lower 3/8 of the -1..1 range is on screen. With identity rotation and flip, texCoord.y
        // then runs from 0 to 0.375 across the viewport. In the luma band, texCoord.x from 0 to 1
        // times yScale 4 spans four source widths. addY folds each extra width into the next row,
        // so basePos.x = 2.5 widths becomes 0.5 width two rows down. Four samples one texel apart
        // fill v.xyzw.
        super(
    "" +              // vertex shader
                "attribute vec4 position;\n" +
                        " varying vec2 texCoord;\n" +
                        "uniform mat2 rotation;\n" +
                        "uniform vec2 flipScale;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     gl_Position = vec4(position.xy, 0.0, 1.0);\n" +
                        "     gl_Position.y = (gl_Position.y + 1.0) * 8.0 / 3.0 - 1.0;\n" +
                        "     texCoord = flipScale * (position.xy / 2.0 * rotation) + 0.5;\n" +
                        " }",

                "" +        // fragment shader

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
                        "                                                  float offsetX;\n" +
                        "                                                  float offsetV;\n" +
                        "                                                  \n" +
                        "                                                  vec2 basePos;\n" +
                        "                                                  \n" +
                        // 行系数须在局部变量 coeff 遮蔽 uniform coeff 之前读取
                        "vec3 ycoeff = coeff[0];\n" +
                        "vec3 ucoeff = coeff[1];\n" +
                        "vec3 vcoeff = coeff[2];\n" +
                        "                                                  vec3 coeff;\n" +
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
                        "                                                      coeff = vcoeff;\n" +
                        "                                                      offsetX = 2.0;\n" +
                        "                                                      offsetV = offset.z;\n" +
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
                        "                                                      coeff = ucoeff;\n" +
                        "                                                      offsetX = 2.0;\n" +
                        "                                                      offsetV = offset.y;\n" +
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
                        "                                              }");
    }

    @Override
    public void onDestroy() {
        // Releases the base filter's resources first, then logs.
        super.onDestroy();
        // 退出编码
        Log.d("YV12Encoder", "yuv encoder destory!");
    }
    @Override
    public void onInit() {
        // Locations are fetched before the defaults are queued, and the queued runnables read
        // these fields only when they run at draw time. Rotation 0 gives the identity matrix, and
        // flip/scale (1,1) makes texCoord = position/2 + 0.5, mapping -1..1 to 0..1.
        super.onInit();
        rotationLocation = GLES20.glGetUniformLocation(getProgram(), "rotation");
        flipScaleLocation = GLES20.glGetUniformLocation(getProgram(), "flipScale");
        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "size");
        coeffLocation = GLES20.glGetUniformLocation(getProgram(), "coeff");

        setRotation(0);
        setFlipScale(1,1);
        setCoeff(VPGPUImageColorFormat.rgbToYuvCoeff);
    }

    @Override
    public void setSize(final int width, final int height){
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                GLES20.glUniform2f(sizeLocation, width, height);
            }
        });
    }

    public void setRotation(final float rotation){
        runOnDraw(new Runnable() {

            @Override
            public void run() {

                // Converts degrees to radians; 90 gives π/2.
                double radius = (rotation / 180.0f) * Math.PI;

                float cosv = (float)Math.cos(radius);
                float sinv = (float)Math.sin(radius);

                // Uploaded column-major without transpose, so the columns are (cos, sin) and
                // (-sin, cos). The shader's row-vector product then gives (x cos + y sin, -x sin +
                // y cos). At 90 degrees, (1, 0) becomes about (0, -1), because the float cos is a
                // tiny nonzero value rather than exactly 0.
                float [] rm = new float[]{ cosv, sinv, -sinv, cosv };

                GLES20.glUniformMatrix2fv(rotationLocation, 1, false, FloatBuffer.wrap(rm));
            }
        });
    }

    public void setFlipScale(final float x, final float y){
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // Multiplies the rotated coordinate before the +0.5 shift, so (-1, 1) mirrors
                // texCoord.x about 0.5. Magnitudes other than 1 zoom about the centre, which also
                // moves the fragment stage's band boundaries.
                GLES20.glUniform2f(flipScaleLocation, x, y);
            }
        });
    }

    public void setCoeff(final float[] coeff){
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // FloatBuffer.wrap does not copy, so the array's contents when the queued upload
                // runs are what reach the GPU. The array needs at least nine floats for one mat3.
                GLES20.glUniformMatrix3fv(coeffLocation, 1, false, FloatBuffer.wrap(coeff));
            }
        });
    }
}
