/*
 * Grades colours through a lookup image on texture unit 3, mixed with the input by an intensity.
 * The intensity and the bitmap are kept in fields and also queued as runOnDraw tasks.
 * onInitialized queues them again, so values set before init, or before a new init after destroy,
 * still reach the GPU. The upload happens during the next onDraw, and onDrawArraysPre binds the
 * texture on unit 3 before every draw.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Colour grading through a 512x512 lookup image: 64 tiles of 64x64 in an 8x8 grid, the blue level
 * picking the tile and red and green the texel within it. Neighbouring blue tiles are mixed.
 */
public class GPUImageLookupFilter extends GPUImageFilter {
    /**
     * Worked case, blue 0.5: blueColor 31.5, floor 31 gives tile x 7, y 3, ceil 32 gives tile x 0,
     * y 4, and the two are mixed half and half. Within a tile, r=0 lands on the first texel's
     * centre (0.5/512) and r=1 on the last one's (63.5/512). Alpha stays that of the input.
     */
    public static final String LOOKUP_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2; // lookup texture\n" +
            " uniform lowp float intensity;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     \n" +
            "     highp float blueColor = textureColor.b * 63.0;\n" +
            "     \n" +
            "     highp vec2 quad1;\n" +
            "     quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "     quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "     \n" +
            "     highp vec2 quad2;\n" +
            "     quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "     quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "     \n" +
            "     highp vec2 texPos1;\n" +
            "     texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "     texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "     \n" +
            "     highp vec2 texPos2;\n" +
            "     texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "     texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "     \n" +
            "     lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
            "     lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +
            "     \n" +
            "     lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "     gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), intensity);\n" +
            " }";

    private int mLookupTextureLocation;
    /**
     * Uploaded on unit 3; NO_TEXTURE until the first upload task has run.
     */
    private int mLookupTexture = OpenGlUtils.NO_TEXTURE;
    /**
     * Held so onInitialized can queue the upload again after a new program is built.
     */
    private Bitmap mBitmap;
    private int mIntensityLocation;
    private float mIntensity;

    public GPUImageLookupFilter() {
        this(1.0f);
    }

    /**
     * intensity 0 keeps the input colours and 1 applies the lookup fully.
     */
    public GPUImageLookupFilter(final float intensity) {
        super(NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit has built the program; both are needed by the queued tasks
        // and onDrawArraysPre.
        mLookupTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The queued task runs in onDraw after glUseProgram, so the uniform reaches this program.
        setIntensity(mIntensity);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }

    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(mIntensityLocation, intensity);
            }
        });
    }

    /**
     * The lookup image is uploaded on the next draw, once; the bitmap is kept (not recycled) so a
     * later init can upload it again.
     */
    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored and the stored one kept; null clears the stored bitmap but
        // leaves any uploaded texture in place.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        mBitmap = bitmap;
        if (mBitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Checked again because the bitmap can be recycled between queueing and the next
                // draw.
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                // Replacing a lookup deletes the old texture first, so repeated setBitmap calls
                // keep one texture.
                if (mLookupTexture != OpenGlUtils.NO_TEXTURE) {
                    GLES20.glDeleteTextures(1, new int[]{mLookupTexture}, 0);
                    mLookupTexture = OpenGlUtils.NO_TEXTURE;
                }
                // loadTexture binds the new texture on the active unit, so switching to unit 3
                // leaves unit 0's input binding alone.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                mLookupTexture = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset to NO_TEXTURE so an upload after the next init does not delete this id again.
        GLES20.glDeleteTextures(1, new int[]{mLookupTexture}, 0);
        mLookupTexture = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        // Unit 3 is the unit the texture was uploaded on, and the sampler is set to read it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture);
        GLES20.glUniform1i(mLookupTextureLocation, 3);
    }
}
