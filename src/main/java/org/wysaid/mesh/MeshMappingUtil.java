/*
 * Warps a patch of an input texture onto another spot of the render target through a circular
 * triangle fan, and multiplies the result by a mask texture's red channel. init builds the shader
 * program and uploads one float per fan vertex: -1 for the center and 0 to 1 for the rim. The
 * vertex shader turns each rim value into an angle that rotates an up direction around the source,
 * destination and mask centers. The up-direction, face-step and mask setters write uniforms into
 * that program, so init must succeed before any of them or render is called. release frees the
 * program and buffers, and frees the mask texture only while this object owns it.
 */
package org.wysaid.mesh;

import android.opengl.GLES20;

import org.wysaid.common.ProgramObject;
import org.wysaid.common.TextureUtils;
import org.wysaid.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/*
 * This class is a util for mapping color mask on face.
 */


public class MeshMappingUtil {

    /**
     * A negative vCoordPercent keeps the vertex on its center. Otherwise the up direction is
     * rotated by 2π·vCoordPercent and scaled per axis by faceStep·2. For example, with a face step
     * of 0.25 the rim lies 0.5 from the center. dstPos in [0,1] maps to clip space through *2-1.
     */
    protected String vertexShader()
    {
        return "attribute float vCoordPercent;\n" +
                " \n" +
                " uniform vec2 uPosition;\n" +
                " uniform vec2 uTexCoord;\n" +
                " uniform vec2 uMaskCoord;\n" +
                " \n" +
                " uniform vec2 srcUpDir; //双眼正中 - 鼻子中心点.\n" +
                " uniform vec2 dstUpDir;\n" +
                " uniform vec2 maskUpDir;\n" +
                " \n" +
                " uniform vec2 srcFaceStep;\n" +
                " uniform vec2 dstFaceStep;\n" +
                " uniform vec2 maskFaceStep;\n" +
                " \n" +
                " varying vec2 dstFaceTexCoord;\n" +
                " varying vec2 maskTexCoord;\n" +
                " \n" +
                " const float radius = 2.0;\n" +
                " \n" +
                " mat2 mat2ZRotation(float rad)\n" +
                "{\n" +
                "    float cosRad = cos(rad);\n" +
                "    float sinRad = sin(rad);\n" +
                "    return mat2(cosRad, sinRad, -sinRad, cosRad);\n" +
                "}\n" +
                "\n" +
                "#ifndef PI\n" +
                "#define PI 3.14159\n" +
                "#endif\n" +
                "\n" +
                " void main()\n" +
                "{\n" +
                "    mat2 rot = mat2ZRotation(PI * 2.0 * vCoordPercent);\n" +
                "    vec2 srcPos = vCoordPercent < 0.0 ? uTexCoord : uTexCoord + (srcUpDir * rot) * (srcFaceStep * radius);\n" +
                "    vec2 dstPos = vCoordPercent < 0.0 ? uPosition : uPosition + (dstUpDir * rot) * (dstFaceStep * radius);\n" +
                "    vec2 maskPos = vCoordPercent < 0.0 ? uMaskCoord : uMaskCoord + (maskUpDir * rot) * (maskFaceStep * radius);\n" +
                "    \n" +
                "    dstFaceTexCoord = srcPos;\n" +
                "    maskTexCoord = maskPos;\n" +
                "    gl_Position = vec4(dstPos * 2.0 - 1.0, 0.0, 1.0);\n" +
                "}";
    }

    /**
     * Multiplies the sampled source color by the mask's red value, so a white mask leaves the
     * color unchanged and a black one clears it.
     */
    protected String fragmentShader()
    {
        return "precision mediump float;\n" +
                " varying vec2 dstFaceTexCoord;\n" +
                " varying vec2 maskTexCoord;\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform sampler2D maskTexture;\n" +
                " \n" +
                " void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(inputImageTexture, dstFaceTexCoord);\n" +
                "    color *= texture2D(maskTexture, maskTexCoord).r;\n" +
                "    gl_FragColor = color;\n" +
                "}";
    }

    protected MeshMappingUtil()
    {

    }

    /**
     * Returns null instead of a half-built object when init fails; the release call frees whatever
     * GL objects were made before the failure.
     */
    public static MeshMappingUtil create(int kpSize)
    {
        MeshMappingUtil ret = new MeshMappingUtil();
        if(!ret.init(kpSize))
        {
            ret.release();
            ret = null;
        }

        return ret;
    }

    public void release()
    {
        // Both buffer ids are deleted in one call, and deleting id 0 is ignored by GL, so a single
        // nonzero id is enough to enter.
        if(vertexBufferId != 0 || extraBufferId != 0)
        {
            int[] buffers = {vertexBufferId, extraBufferId};
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        }

        // A mask texture supplied by the caller survives release when ownsMaskTexture is false.
        if(maskTextureId != 0 && ownsMaskTexture)
        {
            TextureUtils.deleteTexture(maskTextureId);
            maskTextureId = 0;
        }

        if(program != null)
        {
            program.release();
            program = null;
        }
    }

    /**
     * The flag covers whichever texture is current. For an external mask, call this with false
     * after setMaskTexture. Calling it before would also keep an owned default texture from being
     * deleted when it is replaced.
     */
    public void setOwnsMaskTexture(boolean ownsMaskTexture)
    {
        this.ownsMaskTexture = ownsMaskTexture;
    }

    /**
     * kpSize is the total vertex count of the fan, center included, and render draws exactly that
     * many vertices.
     */
    public boolean init(int kpSize)
    {
        keyPointSize = kpSize;

        program = new ProgramObject();
        // Must happen before program.init links the shader, so vCoordPercent lands on attribute 0,
        // which render enables and points at the vertex buffer.
        program.bindAttribLocation("vCoordPercent", 0);

        if(!program.init(vertexShader(), fragmentShader()))
        {
            Logger.error("libCGE_java", "MeshMappingUtil: initWithKeyPointSize failed!");
            program.release();
            program = null;
            return false;
        }

        program.bind();
        srcUpDirLocation = program.getUniformLocation("srcUpDir");
        dstUpDirLocation = program.getUniformLocation("dstUpDir");
        texCoordLocation = program.getUniformLocation("uTexCoord");
        positionLocation = program.getUniformLocation("uPosition");
        // The up directions default to (0,1). The face steps are not set here and stay at GL's
        // zero default until setSrcFaceStep and setDstFaceStep run; until then every rim vertex
        // collapses onto its center.
        setSrcUpDir(0.0f, 1.0f);
        setDstUpDir(0.0f, 1.0f);

        // first vertex is the center (-1), the rest run around the circle
        float[] vertCoord = new float[kpSize];
        // With kpSize 10 the rim values are 0, 1/8, …, 1, so the last rim vertex turns a full
        // circle and lands on the first one, closing the fan.
        vertCoord[0] = -1.0f;
        for(int i = 1; i < kpSize; ++i)
        {
            vertCoord[i] = (float)(i - 1) / (kpSize - 2);
        }

        int buffers[] = new int[1];

        GLES20.glGenBuffers(buffers.length, buffers, 0);
        vertexBufferId = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // The size is given in bytes, 4 per float.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertCoord.length * 4, FloatBuffer.wrap(vertCoord), GLES20.GL_STATIC_DRAW);
        return true;
    }

    public void render(int textureId, float srcx, float srcy, float dstx, float dsty)
    {
        //input coord, [0, 1]
        if(textureId == 0)
            return;

        // Without a mask, a 1x1 luminance texel of 0xff is created, which samples as 1.0 in .r and
        // so leaves the color unchanged.
        if(maskTextureId == 0)
        {
            byte pixels = (byte)0xff;

            int texture[] = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1, 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{pixels}));
            maskTextureId = texture[0];
            TextureUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE);
            // A zero up direction makes every mask coordinate equal (0,0), the single texel.
            // Because the id equals maskTextureId, setMaskTexture deletes nothing here. Ownership
            // is then set so release frees this texture.
            setMaskTexture(maskTextureId, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f);
            setOwnsMaskTexture(true);
        }

        program.bind();
        //移动的坐标为vec2, 故为2f
        GLES20.glUniform2f(texCoordLocation, srcx, srcy);
        //移动的坐标为vec2, 故为2f，这是opengl的坐标系问题，y值需要翻转，故为 1 - y
        GLES20.glUniform2f(positionLocation, dstx, 1.0f - dsty);

        //原始纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The inputImageTexture sampler is never assigned, so it keeps its default unit 0, which
        // is why the source goes on GL_TEXTURE0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        //mask
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Unit 1 matches the maskTexture sampler set in setMaskTexture. GL_TEXTURE1 stays the
        // active unit after render returns.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glEnableVertexAttribArray(0);
        // There is one float per vertex, tightly packed, starting at offset 0 of the bound buffer.
        GLES20.glVertexAttribPointer(0, 1, GLES20.GL_FLOAT, false, 0, 0);
        // Vertex 0 is the center and the rest form the rim, so the fan fills the disc.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, keyPointSize);
    }

    //src & dst
    //  |
    //  |(up)
    // center
    public void setSrcUpDir(float x, float y)
    {
        program.bind();
        GLES20.glUniform2f(srcUpDirLocation, x, y);
    }

    //src & dst
    //  |
    //  |(up)
    // center
    public void setDstUpDir(float x, float y)
    {
        program.bind();
        GLES20.glUniform2f(dstUpDirLocation, x, y);
    }

    //1 / width, 1 / height
    public void setSrcFaceStep(float width, float height)
    {
        program.bind();
        // The reciprocal is taken here, so callers pass the face size itself. A width of 4 becomes
        // a step of 0.25; a width of zero gives an infinite step.
        program.setUniform2f("srcFaceStep", 1.0f / width, 1.0f / height);
    }

    public void setDstFaceStep(float width, float height)
    {
        program.bind();
        program.setUniform2f("dstFaceStep", 1.0f / width, 1.0f / height);
    }

    public void setMaskTexture(int textureId, float updirx, float upDiry, float dircenterx, float dircentery, float facewidth, float faceheight)
    {
        // The old texture is deleted only if it differs from the new one and is owned. The
        // ownership flag is left unchanged and now applies to the new id.
        if(maskTextureId != 0 && maskTextureId != textureId && ownsMaskTexture)
        {
            TextureUtils.deleteTexture(maskTextureId);
        }
        maskTextureId = textureId;
        program.bind();
        program.setUniform2f("uMaskCoord", dircenterx, dircentery);
        program.setUniform2f("maskUpDir", updirx, upDiry);
        // The reciprocals follow setSrcFaceStep, so facewidth and faceheight must be nonzero.
        program.setUniform2f("maskFaceStep", 1.0f / facewidth, 1.0f / faceheight);
        program.setUniform1i("maskTexture", 1);
    }

    int keyPointSize;
    ProgramObject program;

    int srcUpDirLocation;
    int dstUpDirLocation;
    int texCoordLocation;
    int positionLocation;

    int vertexBufferId;
    int extraBufferId;

    int maskTextureId;
    /**
     * Defaults to true, so the lazily created white mask is freed without any setup.
     */
    boolean ownsMaskTexture = true;
}
