/*
 * Distorts camera frames with a configurable chain of warps placed on tracked facial landmarks.
 * onInit turns the JSON config array into DistortionWrapper subclasses, each holding a native
 * CGEDistortionFilterWrapper, and setFaces queues copies of landmark points into
 * FMFaceDistortionFullData buffers. onDraw first copies the input into one of two cache textures.
 * For each face and each wrapper in order, it feeds that face's points to the wrapper and renders
 * into the other texture, so the textures alternate as source and target. The last texture written
 * is drawn to whatever framebuffer and viewport were bound on entry; setCameraFacing picks direct
 * or mirrored landmark indices, and a ramp fades effects in.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.AnimationFilter;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;

import java.nio.FloatBuffer;
import java.util.Vector;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.wysaid.common.FrameBufferObject;
import org.wysaid.common.TextureDrawer;
import org.wysaid.common.TextureUtils;
import org.wysaid.common.ClientBufferTextureDrawer;
import org.wysaid.nativePort.CGEDistortionFilterWrapper;

public class GPUImageFaceDistortionFilter extends GPUImageFilter
        implements CameraStateSink, Resettable
{
    /**
     * Point buffers hold 130 entries: indices 0..100 take the tracked landmarks, and
     * calcAdditional writes exactly 29 derived points into 101..129.
     */
    public final static int FM_DISTORTION_TOTAL_INDEX_NUM      = 101;  // 动态索引的起始位置为该值
    public final static int FM_DISTORTION_ADDITIONAL_INDEX_NUM = 29;   // 追加的索引数量
    public final static int FM_DISTORTION_MAX_INDEX_NUM        = FM_DISTORTION_TOTAL_INDEX_NUM + FM_DISTORTION_ADDITIONAL_INDEX_NUM; // 总数

    /**
     * Only stores size and config; GL objects and wrappers are built later in onInit, which must
     * run on the GL thread before any draw.
     */
    public GPUImageFaceDistortionFilter(int width, int height, JsonArray config) {
        mWidth = width;
        mHeight = height;
        mConfig = config;
    }

    @Override
    public void reset() {
        // Zeroing the ramp makes the next frames with faces fade the effect in again from nothing.
        mGradientIntensity = 0.0f;
    }

    public void setUseAdditionalIndex(boolean value) {
        mUseAdditionalIndex = value;
    }

    /**
     * Wrappers run in insertion order in onDraw, each reading the previous one's output, so the
     * config order is the order the warps stack. Null is ignored.
     */
    public void addWrappers(DistortionWrapper wrapper) {
        if(wrapper == null) {
            return;
        }

        if(mWrappers == null) {
            mWrappers = new Vector<>();
        }

        mWrappers.add(wrapper);
    }

    public static GPUImageFaceDistortionFilter create(int width, int height, JsonArray config) {
        return new GPUImageFaceDistortionFilter(width, height, config);
    }

    /**
     * Records the caller's framebuffer and viewport so the final draw can return to them after the
     * cache FBO and full-size viewport have been used.
     */
    protected void saveOutputStatus() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mOutputFBO, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mOutputViewport, 0);
    }

    protected void restoreOutputStatus() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOutputFBO[0]);
        GLES20.glViewport(mOutputViewport[0], mOutputViewport[1], mOutputViewport[2], mOutputViewport[3]);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        // Same size means the existing cache textures still fit, so nothing is reallocated.
        if(mWidth == width && mHeight == height)
            return;

        mWidth = width;
        mHeight = height;

        // Both textures are deleted and regenerated at the new size because every pass renders at
        // mWidth x mHeight into them.
        if(mCacheTextures != null) {
            GLES20.glDeleteTextures(mCacheTextures.length, mCacheTextures, 0);
            mCacheTextures[0] = TextureUtils.genBlankTexture(mWidth, mHeight);
            mCacheTextures[1] = TextureUtils.genBlankTexture(mWidth, mHeight);
        }
    }

    @Override
    public void onInit() {
        super.onInit();

        mDrawer2 = ClientBufferTextureDrawer.create();
        mDrawer = TextureDrawer.create();
        mCacheFBO = new FrameBufferObject();

        // Unbinds any array buffer left bound, so later client-side vertex data is not read as
        // buffer offsets.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if(mCacheTextures == null) {
            mCacheTextures = new int[2];
        }
        // Two blank textures of the current size form the source/target pair that onDraw
        // alternates between.
        mCacheTextures[0] = TextureUtils.genBlankTexture(mWidth, mHeight);
        mCacheTextures[1] = TextureUtils.genBlankTexture(mWidth, mHeight);

        try {

            // A config "type" is matched case-insensitively against these names, and its position
            // becomes the type code: 0 to 3. An unknown name leaves type at -1 and reaches the
            // default branch, which throws.
            final String[] WrapperTypeName = {
                    "bloatWrinkle",
                    "forward",
                    "left",
                    "bloatWrinkle2"
            };

            JsonObject obj;
            String value;
            JsonArray arr;

            for (int i = 0; i != mConfig.size(); ++i) {
                obj = mConfig.get(i).getAsJsonObject();

                // Any entry may set the flag; the last entry that carries "useGradient" decides it
                // for the whole filter.
                if(obj.has("useGradient")) {
                    mUseGradientIntensity = obj.get("useGradient").getAsInt() != 0;
                }

                value = obj.get("type").getAsString();

                int type = -1;

                for(int j = 0; j != WrapperTypeName.length; ++j) {
                    if(value.equalsIgnoreCase(WrapperTypeName[j])) {
                        type = j;
                        break;
                    }
                }

                // Gson returns null for a missing key, so an absent "intensity", "type", "radius"
                // or similar field raises an exception here. That exception reaches the catch
                // below like a bad type name.
                float intensity = obj.get("intensity").getAsFloat();

                DistortionWrapper wrapper;

                // The bloatWrinkle2 type needs two-element innerRadius and outerRadius arrays,
                // read as x and y. A wrong length skips only this entry, and its intensity is not
                // checked for zero.
                if(type == 3) {
                    arr = obj.get("innerRadius").getAsJsonArray();
                    JsonArray outerArr = obj.get("outerRadius").getAsJsonArray();

                    int target = obj.get("target").getAsInt();

                    if(arr.size() != 2 || outerArr.size() != 2) {
                        LogUtil.ERR.log("distortion: innerRadius/outerRadius is invalid");
                        continue;
                    }

                    wrapper = DistortionWrapper_BloatWrinkle2.create(target,
                            arr.get(0).getAsFloat(), arr.get(1).getAsFloat(),
                            outerArr.get(0).getAsFloat(), outerArr.get(1).getAsFloat());
                    // Each wrapper copies the current facing at creation; later changes arrive
                    // through setCameraFacing.
                    if(wrapper != null) wrapper.isFrontCamera = mIsFrontCamera;
                } else {
                    float radius = obj.get("radius").getAsFloat();

                    // A zero radius or intensity skips just this entry rather than failing the
                    // whole config.
                    if(radius == 0.0f || intensity == 0.0f) {
                        LogUtil.ERR.log("Invalid config file!!");
                        continue;
                    }

                    switch (type) {

                        case 0:

                            wrapper = DistortionWrapper_BloatWrinkle.create(obj.get("target").getAsInt(), radius);
                            if(wrapper != null) wrapper.isFrontCamera = mIsFrontCamera;
                            break;

                        case 1:
                        case 2:
                            {
                                int start = obj.get("start").getAsInt();
                                int end = obj.get("end").getAsInt();

                                // Forward and Left read the same start/end landmark pair and
                                // differ only in the native distortion mode they create.
                                if(type == 1) {
                                    wrapper = DistortionWrapper_Forward.create(start, end, radius);
                                    if(wrapper != null) wrapper.isFrontCamera = mIsFrontCamera;

                                } else { //2
                                    wrapper = DistortionWrapper_Left.create(start, end, radius);
                                    if(wrapper != null) wrapper.isFrontCamera = mIsFrontCamera;
                                }
                            }
                            break;

                        default:
                            throw new Exception("Invalid type name");
                    }
                }

                // A wrapper whose native filter could not be created comes back null and is
                // dropped, so the chain may be shorter than the config.
                if(wrapper != null && wrapper.filterWrapper != null) {
                    wrapper.filterWrapper.setIntensity(intensity);
                    addWrappers(wrapper);
                }
            }

        } catch (Exception e) {
            // Any parse error discards every wrapper built so far. mWrappers ends up null, and
            // onDraw then passes frames through unchanged.
            String desc = "Read config failed: " + e.getMessage();
            LogUtil.ERR.log(desc);
            if (mWrappers != null) {
                for (DistortionWrapper wrapper : mWrappers)
                {
                    wrapper.release();
                }
                mWrappers = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if(mDrawer2 != null) {
            mDrawer2.release();
            mDrawer2 = null;
        }

        if(mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }

        if(mCacheFBO != null) {
            mCacheFBO.release();
            mCacheFBO = null;
        }

        // Releasing each wrapper frees its native filter; the list is nulled so a later draw falls
        // into the pass-through branch.
        if (mWrappers != null) {
            for (DistortionWrapper wrapper : mWrappers)
            {
                wrapper.release();
            }
            mWrappers = null;
        }

        if(mCacheTextures != null) {
            GLES20.glDeleteTextures(2, mCacheTextures, 0);
            mCacheTextures = null;
        }
    }

    @Override
    public void onDraw(int textureID, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {

        if(!isInitialized()) {
            return;
        }

        // Face updates queued by setFaces are applied here, on the draw path, before face count
        // and data are read.
        mQueue.consumeLast();

        // With no faces or no usable config, the frame is copied straight to the current target.
        // The ramp also restarts, so the effect fades in when a face returns.
        if(mFaceData == null || mFaceCount == 0 || mWrappers == null) {

            mGradientIntensity = 0.0f;
            mDrawer2.drawTexture(textureID, cubeBuffer, textureBuffer, 0x05);

            if(mWrappers == null) {
                LogUtil.ERR.log("配置错误, 当前效果无效!");
            }

            return;
        }


        saveOutputStatus();
        GLES20.glViewport(0, 0, mWidth, mHeight);

        // The untouched input frame goes into cache texture 0, the starting source for the first
        // pass.
        mCacheFBO.bindTexture(mCacheTextures[0]);

        mDrawer2.drawTexture(textureID, cubeBuffer, textureBuffer, 0x05);
        GLES20.glFlush();

        // With gradient enabled, intensity climbs 0.03 per drawn frame with faces. From 0 it
        // reaches 0.99 after 33 frames and is clamped to 1.0 on the 34th; otherwise it is full at
        // once.
        if(mUseGradientIntensity) {

            mGradientIntensity += 0.03f;

            if(mGradientIntensity > 1.0f) {
                mGradientIntensity = 1.0f;
            }

        } else {
            mGradientIntensity = 1.0f;
        }


        // currIndex always names the texture holding the latest result; it persists across faces
        // so every face's warps stack on the same image.
        int currIndex = 0;
        int nextIndex;

        for(FMFaceDistortionFullData face : mFaceData)
        {
            PointF[] point = face.data;

            //决定变形半径大小的参考值：95点和96点两点的位置距离
            PointF delta = new PointF(point[95].x - point[96].x, point[95].y - point[96].y);
            float len = (float) Math.sqrt(delta.x * delta.x + delta.y * delta.y);
            // dx, dy form the unit direction from point 96 to 95. They are passed to each wrapper,
            // and only BloatWrinkle2 forwards them to its native filter.
            float dx = delta.x / len;
            float dy = delta.y / len;

            // Derived points are written into this face's buffer before the wrappers read it, so
            // config targets in 101..129 are only meaningful with this flag set.
            if(mUseAdditionalIndex) {
                calcAdditional(face);
            }

            for (DistortionWrapper wrapper : mWrappers)
            {
                // Ping-pong: read currIndex, write 1 - currIndex. With 2 faces and 3 wrappers, six
                // passes write textures 1,0,1,0,1,0, leaving the result in texture 0.
                nextIndex = 1 - currIndex;

                mCacheFBO.bindTexture(mCacheTextures[nextIndex]);

                wrapper.update(point, len, mGradientIntensity, dx, dy);
                // The wrapper's parameters must be updated before the pass runs, since runFilter
                // renders with whatever the native filter currently holds.
                wrapper.filterWrapper.runFilter(mCacheTextures[currIndex], mCacheTextures[nextIndex], mWidth, mHeight, -1, 0);

                currIndex = nextIndex;
                GLES20.glFlush();
            }
        }

        // The caller's framebuffer and viewport come back before the final draw, so the result
        // lands where the filter chain expects its output.
        restoreOutputStatus();
        mDrawer.drawTexture(mCacheTextures[currIndex]);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Fills indices 101..129 from landmarks already present. Points 0..18 are pushed away from
     * point 99 by half their offset: p[i]=(10,0) with p[99]=(0,0) gives (15,0). Points 23 and 30
     * are pushed by 0.8, and 95..97 by their full offset, doubling the distance. The last five are
     * midpoints of landmark pairs.
     */
    public void calcAdditional(FMFaceDistortionFullData face)
    {
        int index = FM_DISTORTION_TOTAL_INDEX_NUM;

        PointF[] point = face.data;
        for(int i = 0; i < 19; ++i)
        {
            point[index].x = point[i].x + (point[i].x - point[99].x) * 0.5f;
            point[index].y = point[i].y + (point[i].y - point[99].y) * 0.5f;
            index++;
        }

        point[index].x = point[23].x + (point[23].x - point[99].x) * 0.8f;
        point[index].y = point[23].y + (point[23].y - point[99].y) * 0.8f;
        index++;

        point[index].x = point[30].x + (point[30].x - point[99].x) * 0.8f;
        point[index].y = point[30].y + (point[30].y - point[99].y) * 0.8f;
        index++;

        point[index].x = point[95].x + (point[95].x - point[99].x);
        point[index].y = point[95].y + (point[95].y - point[99].y);
        index++;

        point[index].x = point[96].x + (point[96].x - point[99].x);
        point[index].y = point[96].y + (point[96].y - point[99].y);
        index++;

        point[index].x = point[97].x + (point[97].x - point[99].x);
        point[index].y = point[97].y + (point[97].y - point[99].y);
        index++;

        point[index].x = (point[2].x + point[64].x) * 0.5f;
        point[index].y = (point[2].y + point[64].y) * 0.5f;
        index++;

        point[index].x = (point[16].x + point[73].x) * 0.5f;
        point[index].y = (point[16].y + point[73].y) * 0.5f;
        index++;

        point[index].x = (point[4].x + point[66].x) * 0.5f;
        point[index].y = (point[4].y + point[66].y) * 0.5f;
        index++;

        point[index].x = (point[14].x + point[71].x) * 0.5f;
        point[index].y = (point[14].y + point[71].y) * 0.5f;
        index++;

        point[index].x = (point[89].x + point[93].x) * 0.5f;
        point[index].y = (point[89].y + point[93].y) * 0.5f;
        index++;
    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    /**
     * Copying happens inside a queued task rather than immediately, so the face buffers are
     * written from the draw path that also reads them.
     */
    @Override
    public void setFaces(final FaceInfo[] faces) {
        mQueue.offer(new Runnable() {
            @Override
            public void run() {
                if(faces == null || faces.length == 0) {
                    mFaceCount = 0;
                    return;
                }

                // The buffer vector is resized to the face count. Slots that become null are
                // filled below, and existing FMFaceDistortionFullData objects are reused, so a
                // frame normally allocates nothing.
                mFaceCount = faces.length;

                if(mFaceData == null) {

                    if(faces[0].points.length > FM_DISTORTION_MAX_INDEX_NUM) {
                        Log.e("libCGE_java", "Invalid key point size!!");
                        mFaceCount = 0;
                        return;
                    }

                    mFaceData = new Vector<>(mFaceCount);

                } else if(mFaceData.size() != mFaceCount) {
                    mFaceData.setSize(mFaceCount);
                }

                for(int idx = 0; idx < mFaceCount; ++idx) {

                    if(mFaceData.get(idx) == null) {
                        mFaceData.set(idx, new FMFaceDistortionFullData());
                    }

                    int ind = 0;
                    // Points are copied in order from index 0. y is flipped against the filter
                    // height to match GL texture orientation, so with mHeight 720 a landmark at
                    // y=100 is stored as 620.
                    for(PointF p : faces[idx].points) {
                        mFaceData.get(idx).data[ind].x = p.x;
                        mFaceData.get(idx).data[ind].y = mHeight - p.y;
                        ind++;
                    }
                }
            }
        });
    }

    @Override
    public void setCameraRotation(int rot) {

    }

    @Override
    public void setRecordingState(boolean b) {

    }

    /**
     * Stores the facing for wrappers created later and pushes it into every existing wrapper,
     * which then picks direct or mirrored indices on its next update.
     */
    @Override
    public void setCameraFacing(boolean isFrontCamera) {
        mIsFrontCamera = isFrontCamera;

        if(mWrappers != null) {
            for (DistortionWrapper wrapper : mWrappers)
            {
                wrapper.isFrontCamera = isFrontCamera;
            }
        }
    }

    /**
     * Each subclass turns face points into parameters for its own native filter. filterWrapper is
     * non-null for any wrapper that reaches the chain, because the create methods return null
     * otherwise.
     */
    public static abstract class DistortionWrapper
    {
        public CGEDistortionFilterWrapper filterWrapper;
        public boolean isFrontCamera = true;
        /**
         * When isFrontCamera is false, an update looks up a configured landmark index through this
         * table instead of using it directly.
         */
        final public int[] mirrorIndex = AnimationFilter.MIRROR_FACE_POINTS_INDEX;

        /**
         * rotLen is the 95-to-96 landmark distance from onDraw, used as the scale for configured
         * radii, so the radii are relative to that distance rather than in pixels.
         */
        abstract void update(PointF[] p, float rotLen, float gradientInt, float dx, float dy);
        void release() {
            if(filterWrapper != null) {
                filterWrapper.release();
                filterWrapper = null;
            }
        }
    }

    public static class DistortionWrapper_BloatWrinkle extends DistortionWrapper
    {
        public float radius;
        public int targetIndex;

        static DistortionWrapper_BloatWrinkle create(int target, float radius) {
            DistortionWrapper_BloatWrinkle wrapper = new DistortionWrapper_BloatWrinkle();
            wrapper.targetIndex = target;
            wrapper.radius = radius;

            wrapper.filterWrapper = CGEDistortionFilterWrapper.create(CGEDistortionFilterWrapper.DistortionMode.BloatWrinkle);
            return wrapper.filterWrapper == null ? null : wrapper;
        }

        @Override
        void update(PointF[] p, float rotLen, float gradientInt, float dx, float dy) {
            PointF point = p[isFrontCamera ? targetIndex : mirrorIndex[targetIndex]];
            // The effect radius is the configured factor times rotLen: radius 0.5 with a 80-pixel
            // reference distance gives 40 pixels.
            filterWrapper.setPointParams(point.x, point.y, radius * rotLen, gradientInt);
        }
    }

    public static class DistortionWrapper_Forward extends DistortionWrapper
    {
        public int targetA, targetB;
        public float radius;

        static DistortionWrapper_Forward create(int a, int b, float radius) {
            DistortionWrapper_Forward wrapper = new DistortionWrapper_Forward();
            wrapper.targetA = a;
            wrapper.targetB = b;
            wrapper.radius = radius;

            wrapper.filterWrapper = CGEDistortionFilterWrapper.create(CGEDistortionFilterWrapper.DistortionMode.Forward);
            return wrapper.filterWrapper == null ? null : wrapper;
        }

        @Override
        void update(PointF[] p, float rotLen, float gradientInt, float dx, float dy) {
            // Both endpoints are mirrored independently when the camera is not front-facing.
            PointF p0 = p[isFrontCamera ? targetA : mirrorIndex[targetA]];
            PointF p1 = p[isFrontCamera ? targetB : mirrorIndex[targetB]];
            filterWrapper.setForwardParams(p0.x,
                    p0.y,
                    p1.x,
                    p1.y,
                    radius * rotLen, gradientInt);
        }
    }

    /**
     * Inherits Forward's fields and update unchanged; only the native distortion mode differs.
     */
    public static class DistortionWrapper_Left extends DistortionWrapper_Forward
    {
        static DistortionWrapper_Left create(int a, int b, float radius) {
            DistortionWrapper_Left wrapper = new DistortionWrapper_Left();
            wrapper.targetA = a;
            wrapper.targetB = b;
            wrapper.radius = radius;

            wrapper.filterWrapper = CGEDistortionFilterWrapper.create(CGEDistortionFilterWrapper.DistortionMode.Left);
            return wrapper.filterWrapper == null ? null : wrapper;
        }
    }

    public static class DistortionWrapper_BloatWrinkle2 extends DistortionWrapper
    {
        public float innerRadiusX, innerRadiusY;
        public float outerRadiusX, outerRadiusY;
        public int targetIndex;

        static DistortionWrapper_BloatWrinkle2 create(int target,
                                                      float innerRX, float innerRY,
                                                      float outerRX, float outerRY) {
            DistortionWrapper_BloatWrinkle2 wrapper = new DistortionWrapper_BloatWrinkle2();
            wrapper.targetIndex = target;
            wrapper.innerRadiusX = innerRX;
            wrapper.innerRadiusY = innerRY;
            wrapper.outerRadiusX = outerRX;
            wrapper.outerRadiusY = outerRY;

            wrapper.filterWrapper = CGEDistortionFilterWrapper.create(CGEDistortionFilterWrapper.DistortionMode.BloatWrinkle2);
            return wrapper.filterWrapper == null ? null : wrapper;
        }

        @Override
        void update(PointF[] p, float rotLen, float gradientInt, float dx, float dy) {
            PointF point = p[isFrontCamera ? targetIndex : mirrorIndex[targetIndex]];
            PointF pl = p[97];
            PointF pr = p[78];

            // Distance between landmarks 97 and 78, an alternative scale reference.
            float len = (float) Math.sqrt((pl.x - pr.x) * (pl.x - pr.x) + (pl.y - pr.y) * (pl.y - pr.y));

            // The larger of the two references is used: rotLen 50 and len 60 give 60, so
            // innerRadiusX 0.5 becomes 30.
            if (len > rotLen)
            {
                rotLen = len;
            }

            //使用点的位置的距离当做系数，用于放缩内圆和外圆半径。
            filterWrapper.setPointParams2(point.x,
                    point.y,
                    innerRadiusX * rotLen,
                    innerRadiusY * rotLen,
                    outerRadiusX * rotLen,
                    outerRadiusY * rotLen,
                    dx, dy, gradientInt);
        }
    }

    public static class FMFaceDistortionFullData
    {
        /**
         * Every slot is pre-filled with a PointF so setFaces and calcAdditional can write
         * coordinates in place without null checks.
         */
        public FMFaceDistortionFullData() {
            for (int i = 0; i != FM_DISTORTION_MAX_INDEX_NUM; ++i) {
                data[i] = new PointF();
            }
        }
        public PointF[] data = new PointF[FM_DISTORTION_MAX_INDEX_NUM];
    }

    private JsonArray mConfig;
    private int mWidth, mHeight;
    private boolean mIsFrontCamera;
    /**
     * Filled by saveOutputStatus: one framebuffer name and the viewport as x, y, width, height.
     */
    private int mOutputFBO[] = new int[1], mOutputViewport[] = new int[4];
    private int[] mCacheTextures = new int[2];

    private Vector<FMFaceDistortionFullData> mFaceData = new Vector<>();
    private Vector<DistortionWrapper> mWrappers;
    private FrameBufferObject mCacheFBO;
    private ClientBufferTextureDrawer mDrawer2;
    private TextureDrawer mDrawer;
    /**
     * Set only by the queued setFaces task; zero makes onDraw skip all distortion.
     */
    private int mFaceCount = 0;
    /**
     * Current fade-in level passed to every wrapper, in 0..1.
     */
    private float mGradientIntensity = 0.0f;
    private boolean mUseGradientIntensity = true;
    private SimpleQueueHelper mQueue = new SimpleQueueHelper();
    /**
     * Enables calcAdditional for each face before its wrappers run.
     */
    private boolean mUseAdditionalIndex = false;  // 扩展人脸索引
}
