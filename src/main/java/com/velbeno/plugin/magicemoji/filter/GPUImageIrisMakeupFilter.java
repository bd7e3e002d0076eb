/*
 * Draws an iris texture over each detected open eye and blends it into the camera frame. setFaces
 * flattens landmark points and hands them to updateCameraFacePoints. That method queues an update,
 * which onDraw applies at the start of each frame, so eye data is only read there. Each frame
 * renders in three passes: first iris quads into one offscreen FBO, then a mask mesh built from
 * landmark positions and per-landmark UVs into a second FBO, and finally a full-screen blend
 * program that combines the input texture with both FBO textures using intensity and colour.
 * onInit builds the blend shader from the current blend mode, so setBlend must be called before
 * initialization, as create does.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.loader.AssetBitmapLoader;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.Blendable;
import com.velbeno.plugin.magicemoji.filter.morph.FBOSwitcher;
import com.velbeno.plugin.magicemoji.filter.morph.HasMesh;
import com.velbeno.plugin.magicemoji.filter.morph.cg.MyCGLib;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;
import com.velbeno.plugin.magicemoji.filter.morph.util.UVUtil;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.FacePointsFilterUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageIrisMakeupFilter extends GPUImageFilter implements CameraStateSink {
    /**
     * Upper bound on faces handled per update; the mesh buffers allocated in the constructor hold
     * vertices for exactly this many faces.
     */
    private final int MAX_FACE_COUNT = 4;
    private HashMap<Integer, Map<Integer, Tuple2>> mFacePointMap = new HashMap();
    private int mFaceCount = 0;
    private SimpleQueueHelper mQueueFace = new SimpleQueueHelper();
    /**
     * Only these landmark indices are copied per face: 95 and 96 are the left and right iris
     * centres drawn in onDraw, and 39–62 give the eye widths and heights. Every PUPIL_INDEX entry
     * must appear here, since onDraw looks each one up in the per-face map.
     */
    private int[] mNecessaryPointIndex = new int[]{95, 96, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * Per-face values keyed by face slot 0..mFaceCount-1, written by the queued update and read in
     * onDraw; entries past the current count are left in place but never read.
     */
    private Map<Integer, Float> mLeftEyeWidth = new HashMap();
    private Map<Integer, Float> mRightEyeWidth = new HashMap();
    private Map<Integer, Boolean> mLeftEyeOpen = new HashMap();
    private Map<Integer, Boolean> mRightEyeOpen = new HashMap();
    private final int INVALID_PROGRAM_HANDLE = 0;
    private final int INVALID_HANDLE = -1;
    private int mMaskMeshProgramId = 0;
    private int mMaskMeshVertexAttribute = -1;
    private int mMaskMeshTexCoordAttribute = -1;
    private int mMaskMeshImageUniform = -1;
    private int mBlendProgramId = 0;
    private int mBlendVertexAttribute = -1;
    private int mBlendIntensityUniform = -1;
    private int mBlendColorUniform = -1;
    private int mBgImageUniform = -1;
    private int mMakeupImageUniform = -1;
    private int mMaskImageUniform = -1;
    private int mIrisTextureId = -1;
    private int mMaskTextureId = -1;
    private Bitmap mIrisTexture = null;
    private Bitmap mMaskTexture = null;
    private FBOSwitcher mIrisFBOSwitcher = null;
    private FBOSwitcher mMaskFBOSwitcher = null;
    private int[] mMeshVertexIndex = null;
    /**
     * 128 bytes hold 32 floats, of which only the first 8 (four x,y pairs) are used. The vertex
     * buffer is shared: every drawIris call rewrites it, and then the full-screen blend quad
     * rewrites it again.
     */
    private FloatBuffer mBlendVertexBuffer = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private FloatBuffer mBlendTexCoordBuffer = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final float PUPIL_WIDTH_PERCENTAGE = 0.5F;
    private final float OPEN_EYE_RATIO = 0.1F;
    private FloatBuffer mMeshVertexBuffer = null;
    private FloatBuffer mMeshTexCoordBuffer = null;
    private Map<Integer, Tuple2> mMeshTexCoordMap = new HashMap();
    private int mWidth = 0;
    private int mHeight = 0;
    private float mRatio;
    private float mIntensity;
    private Blendable.BlendMode mBlendMode;
    private Tuple3 mColor;
    private Context mContext;

    public GPUImageIrisMakeupFilter(Context context, int width, int height, Bitmap irisTexture, Bitmap maskTexture, String texCoordText, float intensity) {
        super();
        this.mRatio = 0.0F;
        this.mIntensity = 1.0F;
        this.mBlendMode = Blendable.BlendMode.NORMAL;
        this.mColor = new Tuple3(1.0D, 1.0D, 1.0D);
        this.mContext = context;
        this.mWidth = width;
        this.mHeight = height;
        // Width over height; drawIris multiplies the horizontal half-extent by it so iris quads
        // come out square in pixels.
        this.mRatio = (float)this.mWidth / this.mHeight;
        this.mIntensity = intensity;
        this.mIrisTexture = irisTexture;
        this.mMaskTexture = maskTexture;
        // Landmark indices taken as triangle corners for the mask mesh. Each one must also have an
        // entry in the parsed texture-coordinate map, or onDraw dereferences null.
        this.mMeshVertexIndex = new int[HasMesh.PUPIL_INDEX.length];

        for(int size = 0; size < this.mMeshVertexIndex.length; ++size) {
            this.mMeshVertexIndex[size] = HasMesh.PUPIL_INDEX[size];
        }

        // Bytes = 4 faces × n indices × 4 bytes per float × 2 floats, giving one x,y pair per
        // index for up to MAX_FACE_COUNT faces; for example n = 30 gives 960 bytes, or 240 floats.
        this.mMeshVertexBuffer = ByteBuffer.allocateDirect(4 * this.mMeshVertexIndex.length * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.mMeshTexCoordBuffer = ByteBuffer.allocateDirect(4 * this.mMeshVertexIndex.length * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The mask bitmap's width and height are read here, which has to happen before onInit
        // recycles that bitmap.
        this.mMeshTexCoordMap = UVUtil.parseTexCoord(texCoordText, this.mMaskTexture.getWidth(), this.mMaskTexture.getHeight());
        ((Buffer) this.mBlendTexCoordBuffer).position(0);
        // Fixed UVs (0,0),(1,0),(0,1),(1,1), in the same corner order drawIris writes its quad:
        // bottom-left, bottom-right, top-left, top-right.
        this.mBlendTexCoordBuffer.put(0.0F).put(0.0F).put(1.0F).put(0.0F).put(0.0F).put(1.0F).put(1.0F).put(1.0F);
    }

    /**
     * Only takes effect before onInit, which bakes the mode into the blend shader source.
     */
    public void setBlend(Blendable.BlendMode blendMode) {
        this.mBlendMode = blendMode;
    }

    /**
     * Sent to the uColor uniform on every frame, so it can change at any time; the default is
     * white (1,1,1).
     */
    public void setColor(float red, float green, float blue) {
        this.mColor.x = red;
        this.mColor.y = green;
        this.mColor.z = blue;
    }

    @Override
    public void onInit() {
        super.onInit();
        AssetBitmapLoader emojiLoader = new AssetBitmapLoader(this.mContext);
        this.mMaskMeshProgramId = MyGLESUtil.loadProgram(emojiLoader.loadText("mesh_vs.glsl"), emojiLoader.loadText("mesh_fs.glsl"));
        this.mMaskMeshVertexAttribute = GLES20.glGetAttribLocation(this.mMaskMeshProgramId, "aVertex");
        this.mMaskMeshTexCoordAttribute = GLES20.glGetAttribLocation(this.mMaskMeshProgramId, "aTexCoord");
        this.mMaskMeshImageUniform = GLES20.glGetUniformLocation(this.mMaskMeshProgramId, "uImage");
        String blendVSCode = null;
        String blendFSCode = null;

        try {
            // The blend fragment shader is put together from decrypted assets. The template's
            // [blend] placeholder receives the function file chosen by the lower-cased mode name,
            // and [blend_func] receives that mode's entry in Blendable.FUNC_NAME. If any asset
            // fails to load, the stack trace is printed and mBlendProgramId stays 0.
            blendFSCode = EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(this.mContext.getAssets().open("blend_fs.glsl.ex")));
            String animFuncCode = EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(this.mContext.getAssets().open("blend/anim_" + this.mBlendMode.toString().toLowerCase() + ".glsl.ex")));
            blendFSCode = blendFSCode.replace("[blend]", animFuncCode).replace("[blend_func]", Blendable.FUNC_NAME[this.mBlendMode.value()]);
            blendVSCode = EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(this.mContext.getAssets().open("blend_vs.glsl.ex")));
            this.mBlendProgramId = MyGLESUtil.loadProgram(blendVSCode, blendFSCode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.mBlendVertexAttribute = GLES20.glGetAttribLocation(this.mBlendProgramId, "aVertex");
        this.mBlendIntensityUniform = GLES20.glGetUniformLocation(this.mBlendProgramId, "uIntensity");
        this.mBlendColorUniform = GLES20.glGetUniformLocation(this.mBlendProgramId, "uColor");
        this.mBgImageUniform = GLES20.glGetUniformLocation(this.mBlendProgramId, "bgImage");
        this.mMakeupImageUniform = GLES20.glGetUniformLocation(this.mBlendProgramId, "makeupImage");
        this.mMaskImageUniform = GLES20.glGetUniformLocation(this.mBlendProgramId, "maskImage");
        // Each bitmap is uploaded and then recycled, so neither can be used again after this
        // point.
        this.mIrisTextureId = MyGLESUtil.loadTexture(this.mIrisTexture);
        this.mIrisTexture.recycle();
        this.mMaskTextureId = MyGLESUtil.loadTexture(this.mMaskTexture);
        this.mMaskTexture.recycle();
        // Both offscreen targets match the current output size; onOutputSizeChanged replaces them
        // whenever that size changes.
        this.mIrisFBOSwitcher = new FBOSwitcher(this.mWidth, this.mHeight, false);
        this.mMaskFBOSwitcher = new FBOSwitcher(this.mWidth, this.mHeight, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees both textures, all three programs including the base class's, and both offscreen
        // targets.
        GLES20.glDeleteTextures(2, new int[]{this.mIrisTextureId, this.mMaskTextureId}, 0);
        GLES20.glDeleteProgram(this.mBlendProgramId);
        GLES20.glDeleteProgram(this.mMaskMeshProgramId);
        GLES20.glDeleteProgram(this.mGLProgId);
        this.mIrisFBOSwitcher.onDestroy();
        this.mMaskFBOSwitcher.onDestroy();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        System.currentTimeMillis();
        // Applies the queued face updates from updateCameraFacePoints, so mFaceCount and the
        // per-face maps change here, before anything below reads them.
        this.mQueueFace.consumeLast();
        // Pass 1 renders iris quads into the iris FBO; the current screen FBO is saved first so
        // switchScreenFBO can restore it afterwards.
        this.mIrisFBOSwitcher.saveScreenFBO();
        this.mIrisFBOSwitcher.switchTempFBO();

        int faceIndex;
        for(faceIndex = 0; faceIndex < this.mFaceCount; ++faceIndex) {
            Tuple2 eyeCenter;
            // A closed eye is skipped entirely; landmark 95 is the left eye centre and 96 the
            // right.
            if (((Boolean)this.mLeftEyeOpen.get(faceIndex)).booleanValue()) {
                // drawIris uses this as a half-extent in vertex units, and vertex space is twice
                // as wide as point space, so the quad covers half the eye. For example, an eye
                // width of 0.1 gives x from centre−0.05 to centre+0.05.
                float halfWidth = 0.5F * ((Float)this.mLeftEyeWidth.get(faceIndex)).floatValue();
                eyeCenter = this.point2vertex((Tuple2)((Map)this.mFacePointMap.get(faceIndex)).get(95));
                this.drawIris(this.mIrisTextureId, eyeCenter, halfWidth);
            }

            if (((Boolean)this.mRightEyeOpen.get(faceIndex)).booleanValue()) {
                float halfWidth = 0.5F * ((Float)this.mRightEyeWidth.get(faceIndex)).floatValue();
                eyeCenter = this.point2vertex((Tuple2)((Map)this.mFacePointMap.get(faceIndex)).get(96));
                this.drawIris(this.mIrisTextureId, eyeCenter, halfWidth);
            }
        }

        this.mIrisFBOSwitcher.switchScreenFBO();
        // Pass 2 renders the mask mesh into the mask FBO: one triangle list of PUPIL_INDEX
        // landmarks per face, textured with the mask bitmap.
        this.mMaskFBOSwitcher.saveScreenFBO();
        this.mMaskFBOSwitcher.switchTempFBO();
        ((Buffer) this.mMeshVertexBuffer).position(0);
        ((Buffer) this.mMeshTexCoordBuffer).position(0);

        // Faces are packed back to back: with 2 faces and n indices, vertices 0..n−1 belong to
        // face 0 and n..2n−1 to face 1.
        for(faceIndex = 0; faceIndex < this.mFaceCount; ++faceIndex) {
            for(int i = 0; i < this.mMeshVertexIndex.length; ++i) {
                int index = this.mMeshVertexIndex[i];
                Tuple2 vertex = this.point2vertex((Tuple2)((Map)this.mFacePointMap.get(faceIndex)).get(index));
                this.mMeshVertexBuffer.put(vertex.x).put(vertex.y);
                Tuple2 texCoord = (Tuple2)this.mMeshTexCoordMap.get(index);
                this.mMeshTexCoordBuffer.put(texCoord.x).put(texCoord.y);
            }
        }

        GLES20.glUseProgram(this.mMaskMeshProgramId);
        // 33984 is GL_TEXTURE0 and 3553 is GL_TEXTURE_2D; the mask bitmap sits on unit 0 for this
        // pass.
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, this.mMaskTextureId);
        GLES20.glUniform1i(this.mMaskMeshImageUniform, 0);
        ((Buffer) this.mMeshVertexBuffer).position(0);
        // 5126 is GL_FLOAT; each vertex is one tightly packed x,y pair.
        GLES20.glVertexAttribPointer(this.mMaskMeshVertexAttribute, 2, 5126, false, 0, this.mMeshVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.mMaskMeshVertexAttribute);
        ((Buffer) this.mMeshTexCoordBuffer).position(0);
        GLES20.glVertexAttribPointer(this.mMaskMeshTexCoordAttribute, 2, 5126, false, 0, this.mMeshTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.mMaskMeshTexCoordAttribute);
        // 4 is GL_TRIANGLES, so every three consecutive indices form one triangle. With zero faces
        // nothing is drawn, but the FBO switch below still happens.
        GLES20.glDrawArrays(4, 0, this.mFaceCount * this.mMeshVertexIndex.length);
        GLES20.glDisableVertexAttribArray(this.mMaskMeshVertexAttribute);
        GLES20.glDisableVertexAttribArray(this.mMaskMeshTexCoordAttribute);
        this.mMaskFBOSwitcher.switchScreenFBO();
        // Pass 3 runs on the restored screen target: the blend program combines the input frame on
        // unit 0, the iris layer on unit 1 and the mask layer on unit 2, using intensity and
        // colour.
        GLES20.glUseProgram(this.mBlendProgramId);
        GLES20.glUniform1f(this.mBlendIntensityUniform, this.mIntensity);
        GLES20.glUniform3f(this.mBlendColorUniform, this.mColor.x, this.mColor.y, this.mColor.z);
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, textureId);
        GLES20.glUniform1i(this.mBgImageUniform, 0);
        GLES20.glActiveTexture(33985);
        GLES20.glBindTexture(3553, this.mIrisFBOSwitcher.getFBOTextureId());
        GLES20.glUniform1i(this.mMakeupImageUniform, 1);
        GLES20.glActiveTexture(33986);
        GLES20.glBindTexture(3553, this.mMaskFBOSwitcher.getFBOTextureId());
        GLES20.glUniform1i(this.mMaskImageUniform, 2);
        ((Buffer) this.mBlendVertexBuffer).position(0);
        ((Buffer) this.mBlendTexCoordBuffer).position(0);
        // Full-screen quad in triangle-strip order; it overwrites the last iris quad drawIris left
        // in the shared buffer.
        this.mBlendVertexBuffer.put(-1.0F).put(-1.0F).put(1.0F).put(-1.0F).put(-1.0F).put(1.0F).put(1.0F).put(1.0F);
        ((Buffer) this.mBlendVertexBuffer).position(0);
        ((Buffer) this.mBlendVertexBuffer).position(0);
        GLES20.glVertexAttribPointer(this.mBlendVertexAttribute, 2, 5126, false, 0, this.mBlendVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.mBlendVertexAttribute);
        // 5 is GL_TRIANGLE_STRIP: four vertices make two triangles that cover the whole frame.
        GLES20.glDrawArrays(5, 0, 4);
        GLES20.glDisableVertexAttribArray(this.mBlendVertexAttribute);
    }

    /**
     * Draws the iris texture on a quad centred at center, using the base filter's program, into
     * whichever FBO is bound. pupilWidth is the horizontal half-extent and pupilWidth ×
     * width/height the vertical one, so the quad is square in pixels: at 720×1280, 0.05 gives
     * 0.028125, and both come to 18 pixels.
     */
    private void drawIris(int irisTextureId, Tuple2 center, float pupilWidth) {
        ((Buffer) this.mBlendVertexBuffer).position(0);
        float pupilHeight = pupilWidth * this.mRatio;
        this.mBlendVertexBuffer.put(-pupilWidth + center.x).put(-pupilHeight + center.y).put(pupilWidth + center.x).put(-pupilHeight + center.y).put(-pupilWidth + center.x).put(pupilHeight + center.y).put(pupilWidth + center.x).put(pupilHeight + center.y);
        ((Buffer) this.mBlendVertexBuffer).position(0);
        ((Buffer) this.mBlendTexCoordBuffer).position(0);
        super.onDraw(irisTextureId, this.mBlendVertexBuffer, this.mBlendTexCoordBuffer);
    }

    // Maps a normalized point (0..1, y down) to GL vertex space (-1..1, y up).
    private Tuple2 point2vertex(Tuple2 p) {
        // For example, (0.25, 0.1) becomes (-0.5, 0.8).
        return new Tuple2(p.x * 2.0F - 1.0F, (1.0F - p.y) * 2.0F - 1.0F);
    }

    /**
     * The update is queued rather than applied, so onDraw picks it up. facePoints is captured by
     * reference and only read when the runnable runs, so the caller must not change it afterwards;
     * setFaces builds a new list on each call.
     */
    public void updateCameraFacePoints(final List<Tuple2> facePoints, final List<Tuple3> rotations) {
        if(facePoints != null && facePoints.size() != 0) {
            this.mQueueFace.offer(new Runnable() {
                @Override
                public void run() {
                    // Each face contributes 101 landmark points.
                    GPUImageIrisMakeupFilter.this.mFaceCount = Math.min(facePoints.size() / 101, GPUImageIrisMakeupFilter.this.MAX_FACE_COUNT);
                    // After the clear the lookup below always misses, so every face gets a fresh
                    // map.
                    GPUImageIrisMakeupFilter.this.mFacePointMap.clear();

                    for(int i = 0; i < GPUImageIrisMakeupFilter.this.mFaceCount; ++i) {
                        Map<Integer, Tuple2> facePointMap = (Map)GPUImageIrisMakeupFilter.this.mFacePointMap.get(Integer.valueOf(i));
                        if(facePointMap == null) {
                            facePointMap = new HashMap();
                            GPUImageIrisMakeupFilter.this.mFacePointMap.put(Integer.valueOf(i), facePointMap);
                        }

                        int necessaryIndex = 0;

                        for(int necessaryCount = GPUImageIrisMakeupFilter.this.mNecessaryPointIndex.length; necessaryIndex < necessaryCount; ++necessaryIndex) {
                            int pointIndex = GPUImageIrisMakeupFilter.this.mNecessaryPointIndex[necessaryIndex];
                            // Point k of face i sits at i × 101 + k in the flattened list.
                            facePointMap.put(Integer.valueOf(pointIndex), facePoints.get(pointIndex + i * 101));
                        }

                        // Eye height comes from landmarks 42 and 48 on the left and 54 and 60 on
                        // the right; eye width from 39 and 45, and from 51 and 57.
                        float leftEyeHeight = (float)MyCGLib.distance((Tuple2)facePoints.get(i * 101 + 42), (Tuple2)facePoints.get(i * 101 + 48));
                        float rightEyeHeight = (float)MyCGLib.distance((Tuple2)facePoints.get(i * 101 + 54), (Tuple2)facePoints.get(i * 101 + 60));
                        float leftEyeWidth = (float)MyCGLib.distance((Tuple2)facePoints.get(i * 101 + 39), (Tuple2)facePoints.get(i * 101 + 45));
                        float rightEyeWidth = (float)MyCGLib.distance((Tuple2)facePoints.get(i * 101 + 51), (Tuple2)facePoints.get(i * 101 + 57));
                        GPUImageIrisMakeupFilter.this.mLeftEyeWidth.put(Integer.valueOf(i), Float.valueOf(leftEyeWidth));
                        GPUImageIrisMakeupFilter.this.mRightEyeWidth.put(Integer.valueOf(i), Float.valueOf(rightEyeWidth));
                        // An eye counts as open when height/width is at least 0.1: height 0.006
                        // over width 0.08 is 0.075, so that eye is closed. A zero width gives NaN
                        // or infinity, neither of which is below 0.1, so that eye counts as open.
                        GPUImageIrisMakeupFilter.this.mLeftEyeOpen.put(Integer.valueOf(i), Boolean.valueOf(!(leftEyeHeight / leftEyeWidth < 0.1F)));
                        GPUImageIrisMakeupFilter.this.mRightEyeOpen.put(Integer.valueOf(i), Boolean.valueOf(!(rightEyeHeight / rightEyeWidth < 0.1F)));
                    }

                }
            });
        } else {
            this.mQueueFace.offer(new Runnable() {
                @Override
                public void run() {
                    // Only the count resets; the old map entries stay, and onDraw draws no iris or
                    // mask but still runs the blend pass.
                    GPUImageIrisMakeupFilter.this.mFaceCount = 0;
                }
            });
        }
    }

    @Override
    public void setFaces(FaceInfo[] faces) {
        // Flattens each face's rotated points into one list in face order, computed at the current
        // output size, for updateCameraFacePoints to split into 101-point blocks. Null or empty
        // input becomes an empty list, which queues a reset.
        List<Tuple3> rotations = new ArrayList<>();
        List<Tuple2> facePoints;
        if(faces != null && faces.length != 0) {
            facePoints = new ArrayList<>();
            FaceInfo[] faceArray = faces;
            int faceCount = faces.length;

            for(int faceIndex = 0; faceIndex < faceCount; ++faceIndex) {
                FaceInfo face = faceArray[faceIndex];
                facePoints.addAll(FacePointsFilterUtils.getRotatedFacePoints(face, this.mWidth, this.mHeight));
                rotations.add(new Tuple3(face.pitch, face.yaw, face.rotation));
            }
        } else {
            facePoints = Collections.emptyList();
        }

        this.updateCameraFacePoints(facePoints, rotations);
    }

    /**
     * Camera facing, texture size, rotation and recording state are ignored here.
     */
    @Override
    public void setCameraFacing(boolean facing) {
    }

    @Override
    public void setTextureSize(int width, int height) {
    }

    @Override
    public void setCameraRotation(int rotation) {
    }

    @Override
    public void setRecordingState(boolean recording) {
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        LogUtil.INFO.log("onOutputSizeChanged:" + width + "," + height);
        // The old offscreen targets are freed and rebuilt at the new size, and mRatio is
        // recomputed so iris quads stay square. The null checks cover a call made before onInit.
        if(this.mIrisFBOSwitcher != null) {
            this.mIrisFBOSwitcher.onDestroy();
        }

        if(this.mMaskFBOSwitcher != null) {
            this.mMaskFBOSwitcher.onDestroy();
        }

        this.mWidth = width;
        this.mHeight = height;
        this.mRatio = (float)this.mWidth / this.mHeight;
        this.mIrisFBOSwitcher = new FBOSwitcher(this.mWidth, this.mHeight, false);
        this.mMaskFBOSwitcher = new FBOSwitcher(this.mWidth, this.mHeight, false);
    }

    /**
     * Loads the iris bitmap, mask bitmap and UV text from root/package/ through bitmapLoader, then
     * sets the blend mode and optional colour before the filter is initialized. Enum.valueOf
     * throws IllegalArgumentException for an unknown mode name, and a non-null mColor needs at
     * least three entries.
     */
    public static GPUImageIrisMakeupFilter create(Context context, int width, int height, String magicEmojiRoot, String emojiPackageName, MagicEmojiConfig.IrisConfig config, BitmapLoader bitmapLoader) {
        String assetPath = magicEmojiRoot + "/" + emojiPackageName + "/";
        GPUImageIrisMakeupFilter filter = new GPUImageIrisMakeupFilter(context, width, height, bitmapLoader.loadBitmap(assetPath + config.mIrisBitmapName), bitmapLoader.loadBitmap(assetPath + config.mIrisMaskName), bitmapLoader.loadText(assetPath + config.mIrisTex), config.mIntensity);
        filter.setBlend(Blendable.BlendMode.valueOf(config.mBlendMode.toUpperCase(Locale.US)));
        if(config.mColor != null) {
            filter.setColor(config.mColor[0], config.mColor[1], config.mColor[2]);
        }

        return filter;
    }
}
