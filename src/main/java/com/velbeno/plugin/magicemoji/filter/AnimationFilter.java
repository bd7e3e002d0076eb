/*
 * Draws animated image stickers over each camera frame, placed on detected face landmarks or
 * stretched to fill the canvas. onInit turns every config item into an AnimationSprite, loading
 * either one PNG per frame or sprite-sheet grids, and records the longest cycle so all sprites
 * share one looping clock. onDraw advances that clock, decides per sprite whether to skip, rewind
 * or start on a detected expression, then draws the camera texture plus sprites. It draws directly
 * with alpha blending when every item uses the mix mode, and otherwise ping-pongs between two
 * offscreen framebuffers so blend sprites can read what lies beneath them. setFaces feeds landmark
 * data in, and reset rewinds every sprite; all GL work needs the filter's context to be current.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.google.gson.JsonArray;
import com.velbeno.gifshow.magicemoji.FilterListener;
import com.velbeno.gifshow.magicemoji.AudioReadyListener;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.filter.CameraEventListener;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.expressiondetect.ExpressionDetect;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.morph.Blendable;
import com.velbeno.plugin.magicemoji.util.ArrayUtils;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.wysaid.common.FrameBufferObject;
import org.wysaid.common.TextureDrawer;
import org.wysaid.common.TextureUtils;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.sprite.AnimatedSource;
import org.wysaid.sprite.BlendFileSequenceSprite;
import org.wysaid.sprite.FileSequenceSprite;
import org.wysaid.sprite.Sprite;

public class AnimationFilter extends GPUImageFilter implements CameraStateSink, Resettable, FilterListener{
    /**
     * Default canvas size until onOutputSizeChanged reports the real one; onInit sizes sprite
     * canvases and cache textures from these values.
     */
    protected int mWidth = 480;
    protected int mHeight = 640;
    protected Context mContext;

    /**
     * Only stores the configuration; no GL objects are made here, since sprites and textures are
     * built in onInit once a context exists. The two shaders only pass the input texture through.
     */
    public AnimationFilter(Context context, String dirPath, List<MagicEmojiConfig.MagicEmojiItem> items, final BitmapLoader sourceLoader) {
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                "" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
        // onInit walks this list once and then drops the reference.
        mMagicEmojiItems = items;
        mDirPath = dirPath;
        mContext = context;
        mSourceLoader = sourceLoader;
    }

    @Override
    public void onFilterAppear(CameraEventListener cameraEventListener) {
        // Rewinds every sprite to its first frame; before onInit there are no sprites and this
        // does nothing.
        reset();
    }

    @Override
    public void onFilterDisappear(CameraEventListener cameraEventListener) {

    }

    /**
     * Per-item state. mSprite and mAnimation point at the same object seen through two interfaces,
     * and mSkipCurrentFrame is decided in onDraw each frame and read by the render passes.
     */
    public static class AnimationSprite {
        int[]  mAnchorIndices;
        Sprite mSprite;
        AnimatedSource mAnimation;
        int   mCount;
        boolean mRequireFace;
        /**
         * Starts as the configured size; for sprite sheets onInit replaces it with the size of one
         * grid cell.
         */
        float mWidth;       //the image size
        float mHeight;
        /**
         * mRatioToFace times 1.4 times 1.1, so a ratio of 1.0 gives 1.54.
         */
        float mScaling;
        /**
         * Window in ms of the shared looping timeline when the sprite may show; an end of -1 means
         * play once per trigger. Set to null unless it has exactly two entries.
         */
        int[] mTriggerRange;
        /**
         * Nonzero means the sprite waits for ExpressionDetect to report this type before it plays.
         */
        int   mExpressionType;
        boolean mSkipCurrentFrame = false;
    }

    /**
     * The distance between these two landmarks sets each anchored sprite's scale.
     */
    private static final int FACE_LEFT_INDEX = 39;
    private static final int FACE_RIGHT_INDEX = 57;

    /**
     * Latest faces from setFaces, or null when none; each pass copies it to a local before use.
     */
    private FaceInfo[] mFaceDatas;

    Vector<AnimationSprite> mSprites;
    /**
     * True when every item's blend mode maps to CGE_BLEND_MIX; it selects plain sprites and direct
     * drawing instead of blend sprites and framebuffer ping-pong.
     */
    private boolean mIsAllNormalBlend;
    private boolean mIsFrontCamera = true;
    private boolean mIsRecording = false;
    private List<MagicEmojiConfig.MagicEmojiItem> mMagicEmojiItems;
    String mDirPath;
    protected BitmapLoader mSourceLoader;

    /**
     * Indexed by Blendable.BlendMode ordinal, so that enum's order must match this array; an
     * ordinal past the last entry throws ArrayIndexOutOfBoundsException.
     */
    private CGENativeLibrary.TextureBlendMode[] mBlendModes = {
            CGENativeLibrary.TextureBlendMode.CGE_BLEND_MIX, CGENativeLibrary.TextureBlendMode.CGE_BLEND_MULTIPLY,
            CGENativeLibrary.TextureBlendMode.CGE_BLEND_DARKEN, CGENativeLibrary.TextureBlendMode.CGE_BLEND_COLORBURN,
            CGENativeLibrary.TextureBlendMode.CGE_BLEND_LINEARBURN, CGENativeLibrary.TextureBlendMode.CGE_BLEND_LIGHTEN,
            CGENativeLibrary.TextureBlendMode.CGE_BLEND_SCREEN, CGENativeLibrary.TextureBlendMode.CGE_BLEND_COLORDODGE,
            CGENativeLibrary.TextureBlendMode.CGE_BLEND_OVERLAY, CGENativeLibrary.TextureBlendMode.CGE_BLEND_SOFTLIGHT,
            CGENativeLibrary.TextureBlendMode.CGE_BLEND_HARDLIGHT
    };

    /**
     * While recording, the clock advances this fixed step per drawn frame instead of following
     * wall time.
     */
    private static final int FRAME_DURATION = 67; //ms
    private long mStartTime;
    private long mTimestamp;
    /**
     * Starts at 1 so the modulo in onDraw never divides by zero when no sprite has a duration.
     */
    private long mMaxDurationTime = 1; //if a sprite has no limit on duration, use the max duration to loop the animation (mTimestamp % mMaxDurationTime)

    /**
     * Caller's framebuffer binding and viewport, saved before offscreen passes so drawing can
     * return to the caller's target.
     */
    private int[] mOutputFBO = new int[1];
    private int[] mOutputViewport = new int[4];
    private FrameBufferObject[] mCacheFBO = null;
    private  int[] mCacheTextures = null;

    private TextureDrawer mDrawer = null;

    protected void saveOutputStatus() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mOutputFBO, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mOutputViewport, 0);
    }

    protected void restoreOutputStatus() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOutputFBO[0]);
        GLES20.glViewport(mOutputViewport[0], mOutputViewport[1], mOutputViewport[2], mOutputViewport[3]);
    }

    private boolean mHasTrigger;

    // Indices mapping for mirror
    public static final int MIRROR_FACE_POINTS_INDEX[] = {
            18, 17, 16, 15, 14, 13, 12, 11, 10, 9 ,8 ,7 ,6 ,5 ,4 ,3 ,2 ,1 ,0,
            34, 33, 32, 31, 30, 29, 38, 37, 36, 35, 24, 23, 22, 21, 20, 19, 28, 27,  26, 25,
            57, 56, 55, 54, 53, 52, 51, 62, 61, 60, 59, 58, 45, 44, 43, 42, 41, 40, 39, 50, 49, 48, 47, 46,
            74, 73, 72, 71, 70, 69, 68, 67, 66, 65, 64, 63,
            81, 80, 79, 78, 77, 76, 75, 86, 85, 84, 83, 82, 91, 90, 89, 88, 87, 94, 93, 92,
            96, 95, 97, 98, 99, 100, 119, 118, 117, 116, 115, 114, 113, 112, 111, 110, 109, 108, 107,
            106, 105, 104, 103, 102, 101,
            121, 120, 123, 122,
            124, 126, 125, 128, 127, 129
    };

    /**
     * Raised by setFaces when any sprite is expression-triggered, or during onDraw by any idle
     * sprite; once raised inside the loop, every later sprite in that loop is checked too. Cleared
     * after the loop.
     */
    private boolean mShouldCheckTrigger = false;
    private AudioReadyListener mOnExpressionTriggeredListener;

    @Override
    public void onInit() {
        super.onInit();

        mSprites = new Vector<>();

        mIsAllNormalBlend = true;

        for (MagicEmojiConfig.MagicEmojiItem item : mMagicEmojiItems) {
            // valueOf throws IllegalArgumentException on an unknown mode name. The loop stops at
            // the first non-mix mode.
            Blendable.BlendMode blendMode = Blendable.BlendMode.valueOf(item.mBlendMode.toUpperCase(Locale.US));
            if (mBlendModes[blendMode.ordinal()] != mBlendModes[0]) {
                mIsAllNormalBlend = false;
                break;
            }
        }

        for (MagicEmojiConfig.MagicEmojiItem item : mMagicEmojiItems) {
            // Items with no frames and no valid two-value sheet grid are skipped; a zero count
            // with a valid grid is dropped later when no sheet loads.
            if (item.mCount == 0 && (item.mSprite == null || item.mSprite.length != 2)) {
                Log.e("libCGE_java", "Invalid config!");
                continue;
            }
            AnimationSprite sprite = new AnimationSprite();
            sprite.mAnchorIndices = ArrayUtils.toIntArray(item.mRotateCenterIndex);
            sprite.mCount = item.mCount;
            sprite.mRequireFace = item.mRequireFace;
            sprite.mTriggerRange = ArrayUtils.toIntArray(item.mTriggerRange);
            sprite.mExpressionType = item.mTriggerType;
            sprite.mWidth = item.mWidth;
            sprite.mHeight = item.mHeight;
            final float RATIO_FACE_NOSE = 1.4f;
            final float FIXED_ALIGN_RATIO = 1.1f;
            // Example: mRatioToFace 0.8 gives 0.8 × 1.4 × 1.1 = 1.232.
            sprite.mScaling = item.mRatioToFace * RATIO_FACE_NOSE * FIXED_ALIGN_RATIO;

            // Frame files sit in a folder named after the item, with a three-digit zero-padded
            // index: frame 7 of "star" is star/star_007.png under mDirPath.
            String fmt = mDirPath + "/" + item.mDirectoryName + "/" + item.mDirectoryName + "_%03d.png";
            CGENativeLibrary.TextureBlendMode blendMode = mBlendModes[Blendable.BlendMode.valueOf(item.mBlendMode.toUpperCase(Locale.US)).ordinal()];

            int frameCount = 0;
            if (item.mSprite != null && item.mSprite.length == 2) {
                // mSprite[0] is columns and mSprite[1] rows; 4 × 3 cells across mCount 2 sheets
                // gives 24 frames.
                int perCount = item.mSprite[0] * item.mSprite[1];
                frameCount = item.mCount * perCount;
                Vector<org.wysaid.sprite.MultiSheetSprite.Sheet> frames = new Vector<>();
                for (int i = 0; i != item.mCount; ++i) {
                    // Each sheet is decoded, uploaded as a texture and recycled once its size has
                    // been read.
                    Bitmap bmp = BitmapFactory.decodeFile(String.format(fmt, i));
                    int textureId = TextureUtils.loadTexture(bmp);
                    org.wysaid.sprite.MultiSheetSprite.Sheet frame = new org.wysaid.sprite.MultiSheetSprite.Sheet();
                    frame.textureId = textureId;
                    frame.textureWidth = bmp.getWidth();
                    frame.textureHeight = bmp.getHeight();
                    frame.columns = item.mSprite[0];
                    frame.rows = item.mSprite[1];
                    frame.frameCount = item.mSprite[0] * item.mSprite[1];
                    frames.add(frame);
                    bmp.recycle();
                }
                if (frames.isEmpty()) {
                    continue;
                }
                // The holder takes its size from the first sheet, and the cell size below is
                // derived from it.
                TextureHolder holder = new TextureHolder(0, frames.get(0).textureWidth, frames.get(0).textureHeight, false);
                if (mIsAllNormalBlend) {
                    sprite.mSprite = org.wysaid.sprite.MultiSheetSprite.create(holder, null, false);
                } else {
                    sprite.mSprite = org.wysaid.sprite.BlendMultiSheetSprite.create(holder, blendMode, false);
                }

                ((org.wysaid.sprite.MultiSheetSprite)(sprite.mSprite)).setSheets(frames);
                sprite.mAnimation = (org.wysaid.sprite.MultiSheetSprite) sprite.mSprite;
                ((org.wysaid.sprite.MultiSheetSprite) sprite.mSprite).setFrameIndex(0);
                // One grid cell: a 512-pixel-wide sheet with 4 columns gives 128.
                sprite.mWidth = holder.textureWidth / item.mSprite[0];
                sprite.mHeight = holder.textureHeight / item.mSprite[1];
            } else {
                // One PNG per frame, named with the same pattern; the sprite class is handed the
                // file list.
                frameCount = item.mCount;
                if (mIsAllNormalBlend) {
                    sprite.mSprite = FileSequenceSprite.create(item.mWidth, item.mHeight, null, false);
                } else {
                    sprite.mSprite = BlendFileSequenceSprite.create(item.mWidth, item.mHeight, blendMode, false);
                }

                Vector<String> imageFileNames = new Vector<>();
                for (int i = 0; i != item.mCount; ++i) {
                    imageFileNames.add(String.format(fmt, i));
                }
                ((FileSequenceSprite)(sprite.mSprite)).setFiles(imageFileNames);
                sprite.mAnimation = (FileSequenceSprite) sprite.mSprite;
            }

            // An explicit JSON order wins over the loop config; with neither, the list stays empty
            // and the sprite keeps its natural order. Loop example: start 2, end 5, loopCount 3, 8
            // frames gives 0,1, then 2,3,4 three times, then 5,6,7, for 14 entries.
            Vector<Integer> order = new Vector<>(frameCount); // create the static order for the sprite
            // setup order via json
            if (item.mOrderConfig != null && item.mOrderConfig.isJsonArray()) {
                JsonArray orderJsonArray = item.mOrderConfig.getAsJsonArray();
                for (int j = 0; j < orderJsonArray.size(); ++j) {
                    order.add(orderJsonArray.get(j).getAsInt());
                }
            } else if (item.mLoopConfig != null) {
                for (int j = 0; j < item.mLoopConfig.mStartFrame; ++j) {
                    order.add(j);
                }
                for (int j = 0; j < item.mLoopConfig.mLoopCount; ++j) {
                    for (int k = item.mLoopConfig.mStartFrame; k < item.mLoopConfig.mEndFrame; ++k) {
                        order.add(k);
                    }
                }
                for (int j = item.mLoopConfig.mEndFrame; j < frameCount; ++j) {
                    order.add(j);
                }
            }

            if (order.size() != 0) {
                if (sprite.mSprite instanceof FileSequenceSprite) {
                    ((FileSequenceSprite)sprite.mSprite).setFileOrder(order);
                } else if (sprite.mSprite instanceof org.wysaid.sprite.MultiSheetSprite) {
                    org.wysaid.sprite.MultiSheetSprite frameSprite = (org.wysaid.sprite.MultiSheetSprite) sprite.mSprite;
                    Vector<org.wysaid.sprite.MultiSheetSprite.Sheet> framesOrder = frameSprite.getFrames();
                    Vector<org.wysaid.sprite.MultiSheetSprite.Sheet> frameOrders = new Vector<>(order.size());
                    // Negative entries become null slots; entries past the last sheet frame are
                    // dropped with a log line.
                    for (int i : order) {
                        if (i < 0) {
                            frameOrders.add(null);
                        } else if (i >= framesOrder.size()) {
                            Log.e("libCGE_java", "Invalid order size! skip...");
                        } else {
                            frameOrders.add(framesOrder.get(i));
                        }
                    }
                    // Logs when the resulting order is shorter than the sprite's frame list.
                    if (frameOrders.size() < framesOrder.size()) {
                        Log.e("libCGE_java", "Unexpected configuration! Please check the effect config!");                    }
                    if (!frameOrders.isEmpty()) {
                        frameSprite.setFrameOrder(frameOrders);
                    }
                }
            }

            // mInterval is the time per frame in ms, the same unit as the shared clock.
            sprite.mAnimation.setFrameDuration(item.mInterval);
            sprite.mSprite.setCanvasSize(mWidth, mHeight);
            // The negative y scale flips the canvas vertically.
            sprite.mSprite.setCanvasScale(1.0f, -1.0f);
            // Full-screen items lose their anchors, so the render passes draw them once, centred
            // and stretched to the canvas.
            if (item.mFullScreen != 0) { //full screen, center aligned.
                sprite.mAnchorIndices = null;
                sprite.mSprite.setHotspot(0.0f, 0.0f);
                sprite.mSprite.moveTo(mWidth / 2.0f, mHeight / 2.0f);
                sprite.mSprite.scaleTo(mWidth / sprite.mWidth, mHeight / sprite.mHeight);
            } else {
                // Maps the alignment pixel into the range -1..1 across the sprite: x 64 on a
                // 128-wide sprite gives 0, the centre.
                sprite.mSprite.setHotspot(item.mAlignCenterX / sprite.mWidth * 2.0f - 1.0f,
                        item.mAlignCenterY / sprite.mHeight * 2.0f - 1.0f);
            }

            // Expression-triggered sprites stay still until checkTriggered turns autoplay on.
            if (sprite.mExpressionType != 0) {
                sprite.mAnimation.setAutoPlay(false);
                sprite.mAnimation.setLoop(false);
            }

            if (sprite.mTriggerRange.length != 2) {
                sprite.mTriggerRange = null; //range invalid
            } else if (sprite.mTriggerRange[1] == -1) {
                sprite.mAnimation.setLoop(false); //set [x ,-1] to play once per trigger
            }

            mSprites.add(sprite);
            // Example: 20 frames at 50 ms with a trigger start of 500 gives 1500; the largest such
            // value becomes the shared loop length, so every sprite fits one cycle.
            int tmpDuration = frameCount * item.mInterval;
            long spriteMaxTime = tmpDuration + (sprite.mTriggerRange == null ? 0 : sprite.mTriggerRange[0]);
            if (spriteMaxTime > mMaxDurationTime) {
                mMaxDurationTime = spriteMaxTime;
            }
        }

        // Two canvas-sized cache textures bound to two FBOs for the ping-pong in runWithBlendFix;
        // the caller's framebuffer and viewport are saved and restored around their creation.
        if (!mIsAllNormalBlend) {
            //create if needed
            saveOutputStatus();
            mCacheFBO = new FrameBufferObject[] {
                    new FrameBufferObject(), new FrameBufferObject()
            };

            mCacheTextures = new int[]{
                    TextureUtils.genBlankTexture(mWidth, mHeight),
                    TextureUtils.genBlankTexture(mWidth, mHeight)
            };

            mCacheFBO[0].bindTexture(mCacheTextures[0]);
            mCacheFBO[1].bindTexture(mCacheTextures[1]);

            restoreOutputStatus();
        }

        mDrawer = TextureDrawer.create();

        // setFaces uses this to decide whether each face update requests a trigger check.
        mHasTrigger = false;

        for (AnimationSprite sprite : mSprites) {
            if (sprite.mExpressionType != 0) {
                mHasTrigger = true;
                break;
            }
        }

        // While recording, onDraw steps mTimestamp by FRAME_DURATION; otherwise time is wall clock
        // since this point.
        if (mIsRecording) {
            mStartTime = 0;
        } else {
            mStartTime = System.currentTimeMillis();
        }
        mTimestamp = 0;

        mMagicEmojiItems = null;

        // Leaves no array buffer bound, because GPUImageFilter passes client-side FloatBuffers to
        // glVertexAttribPointer, which would otherwise be read as offsets into a bound buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        TextureUtils.checkGLError("AnimationFilter-init");
    }

    /**
     * Mix-mode pass: draws into the current framebuffer with blending set up by onDraw. Face-free
     * sprites and unanchored sprites draw once, and anchored sprites draw once per face at a
     * position, size and angle taken from its landmarks.
     */
    void runGood() {
        FaceInfo[] faces = mFaceDatas;
        for (AnimationSprite sprite : mSprites) {

            if (sprite.mSkipCurrentFrame) {
                continue;
            }

            // Without faces, face-bound sprites draw nothing here; onDraw has already flagged them
            // to skip.
            if (faces == null || !sprite.mRequireFace) {
                if (!sprite.mRequireFace) {
                    sprite.mSprite.render();
                }
                continue;
            }
            if (sprite.mAnchorIndices == null) {
                sprite.mSprite.render();
                continue;
            }
            if (sprite.mAnimation.hasFrame()) {
                float cx, cy;
                for (FaceInfo faceData : faces) {
                    // Example: landmarks 200 apart, sprite 128 wide, mScaling 1.54 gives 200 / 128
                    // × 1.54 ≈ 2.41.
                    float scaling = FilterUtils.distance(faceData.points[FACE_LEFT_INDEX], faceData.points[FACE_RIGHT_INDEX]) / sprite.mWidth * sprite.mScaling;
                    // Degrees to radians with a 90-degree offset: rotation 0 gives π/2, rotation
                    // 90 gives 0.
                    float angle =  (90.0f - faceData.rotation)/180.0f * (float) Math.PI;
                    // Rear camera reads each anchor through MIRROR_FACE_POINTS_INDEX; front camera
                    // uses the raw indices.
                    if (mIsFrontCamera) {
                        cx = 0.0f;
                        cy = 0.0f;
                        for (int i : sprite.mAnchorIndices) {
                            cx += faceData.points[i].x;
                            cy += faceData.points[i].y;
                        }
                    } else {
                        cx = 0.0f;
                        cy = 0.0f;
                        for (int i : sprite.mAnchorIndices) {
                            cx += faceData.points[MIRROR_FACE_POINTS_INDEX[i]].x;
                            cy += faceData.points[MIRROR_FACE_POINTS_INDEX[i]].y;
                        }
                    }
                    // The centre is the mean of the anchor points: x values 100 and 140 give cx
                    // 120.
                    cx = cx / sprite.mAnchorIndices.length;
                    cy = cy / sprite.mAnchorIndices.length;

                    sprite.mSprite.rotateTo(angle);
                    sprite.mSprite.scaleTo(scaling, scaling);
                    sprite.mSprite.moveTo(cx, cy);

                    // Sets up the sprite's draw state, then draws its quad as a four-vertex fan.
                    sprite.mSprite.prepareToDraw();
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
                }
            }
        }
    }

    /**
     * Blend-mode pass. Before each draw it copies the texture holding the result so far into the
     * other FBO, binds that texture on unit 1 so the blend sprite can read what lies beneath it,
     * and flips index. Example: the camera frame is in texture 0; the first sprite draws into FBO
     * 1 over a copy of texture 0, and index becomes 1. Returns the index of the texture holding
     * the final image.
     */
    int runWithBlendFix() {
        FaceInfo[] faces = mFaceDatas;
        int index = 0;
        for (AnimationSprite sprite : mSprites) {
            if (sprite.mSkipCurrentFrame) {
                continue;
            }

            if (faces == null || !sprite.mRequireFace) {
                if (!sprite.mRequireFace) {
                    mCacheFBO[1 - index].bind();
                    mDrawer.drawTexture(mCacheTextures[index]);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCacheTextures[index]);
                    index = 1 - index;
                    sprite.mSprite.render();
                }
                continue;
            }
            if (sprite.mAnchorIndices == null) {
                mCacheFBO[1 - index].bind();
                mDrawer.drawTexture(mCacheTextures[index]);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCacheTextures[index]);
                sprite.mSprite.render();
                // Flipping after render instead of before it gives the same result, since
                // mCacheFBO[1 - index] was bound first.
                index = 1 - index;
                continue;
            }
            float cx, cy;
                // Each face repeats the copy-and-flip, so three faces cost three full-canvas
                // copies for one sprite.
                for (FaceInfo faceData : faces) {
                    float scaling = FilterUtils.distance(faceData.points[FACE_LEFT_INDEX], faceData.points[FACE_RIGHT_INDEX]) / sprite.mWidth * sprite.mScaling;
                    float angle = (90.0f - faceData.rotation) / 180.0f * (float) Math.PI;
                    if (mIsFrontCamera) {
                        cx = 0.0f;
                        cy = 0.0f;
                        for (int i : sprite.mAnchorIndices) {
                            cx += faceData.points[i].x;
                            cy += faceData.points[i].y;
                        }
                    } else {
                        cx = 0.0f;
                        cy = 0.0f;
                        for (int i : sprite.mAnchorIndices) {
                            cx += faceData.points[MIRROR_FACE_POINTS_INDEX[i]].x;
                            cy += faceData.points[MIRROR_FACE_POINTS_INDEX[i]].y;
                        }
                    }
                    cx = cx / sprite.mAnchorIndices.length;
                    cy = cy / sprite.mAnchorIndices.length;
                    mCacheFBO[1 - index].bind();
                    mDrawer.drawTexture(mCacheTextures[index]);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCacheTextures[index]);
                    index = 1 - index;

                    sprite.mSprite.rotateTo(angle);
                    sprite.mSprite.scaleTo(scaling, scaling);
                    sprite.mSprite.moveTo(cx, cy);

                    sprite.mSprite.render();
                }
        }

        return index;
    }

    /**
     * The clock gives two values: timeGap, the ms since the previous draw, which advances
     * animations, and the time modulo mMaxDurationTime, which is compared with trigger windows.
     * Example: loop 1500, elapsed 3200 gives 200.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {

        FaceInfo[] faces = mFaceDatas;

        long timestamp;
        if (mIsRecording) {
            timestamp = (mTimestamp + FRAME_DURATION);
        } else {
            timestamp = System.currentTimeMillis() - mStartTime;
        }

        double timeGap = timestamp - mTimestamp;
        mTimestamp = timestamp;
        timestamp = mTimestamp % mMaxDurationTime;

        for (AnimationSprite sprite : mSprites) {

            // Face-bound sprites without faces neither draw nor advance this frame.
            if (sprite.mRequireFace && faces == null) {
                sprite.mSkipCurrentFrame = true;
                continue;
            }

            sprite.mSkipCurrentFrame = false;

            // Entered when a sprite has a window or is not playing. A windowed sprite that is
            // playing, or a play-once sprite that has finished, is rewound and hidden outside its
            // window: with window [500,1200] and time 1300 it skips. Every other entry, such as an
            // idle sprite with no window, is hidden and requests a trigger check.
            if (sprite.mTriggerRange != null || !sprite.mAnimation.isPlaying()) {
                if (sprite.mTriggerRange != null && (sprite.mAnimation.isPlaying() || (sprite.mAnimation.isFinished() && sprite.mTriggerRange[1] == -1))) {
                    if (sprite.mTriggerRange[0] > timestamp || (sprite.mTriggerRange[1] != -1 && sprite.mTriggerRange[1] < timestamp)) {
                        if (sprite.mAnimation.getFrameIndex() != 0) {
                            sprite.mAnimation.setFrameIndex(0);
                        }
                        sprite.mSkipCurrentFrame = true;
                        mShouldCheckTrigger = true;
                    }
                } else {
                    sprite.mSkipCurrentFrame = true;
                    mShouldCheckTrigger = true;
                }
            }

            // checkTriggered may clear the skip flag and start playback, so the update below can
            // run this same frame.
            if (mShouldCheckTrigger || sprite.mSkipCurrentFrame) {
                checkTriggered(faces, sprite);
            }

            if (!sprite.mSkipCurrentFrame && sprite.mAnimation.isPlaying()) {
                sprite.mAnimation.update(timeGap);
            }
        }
        mShouldCheckTrigger = false;

        // Mix path: the camera frame is drawn first, then sprites are blended over it with
        // premultiplied-alpha "over" (ONE, ONE_MINUS_SRC_ALPHA). The fallback to the base draw
        // covers a null drawer.
        if (mIsAllNormalBlend) {

            if (mDrawer != null) {
                GLES20.glViewport(0, 0, mWidth, mHeight);
                mDrawer.drawTexture(textureId);
            } else {
                super.onDraw(textureId, vertexBuffer, textureBuffer);
            }
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            runGood();
            GLES20.glDisable(GLES20.GL_BLEND);

        } else {

            // Blend path: the camera frame goes into cache texture 0, sprites ping-pong between
            // the caches, and the texture runWithBlendFix reports is drawn to the caller's saved
            // target.
            saveOutputStatus();

            mCacheFBO[0].bind();
            GLES20.glViewport(0, 0, mWidth, mHeight);
            mDrawer.drawTexture(textureId);

            int index = runWithBlendFix();
            restoreOutputStatus();

            mDrawer.drawTexture(mCacheTextures[index]);
        }

        // Same reason as in onInit: the base filter's client-side attribute pointers must not hit
        // a bound buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Frees sprite GL objects, cache FBOs and textures and the drawer; each block is guarded by a
     * null check and nulls its field, so a second call skips them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSprites != null) {
            for (AnimationSprite sprite : mSprites) {
                sprite.mSprite.release();
                sprite.mSprite = null;
                sprite.mAnimation = null;
            }
            mSprites = null;
        }

        // for blend mods
        if (mCacheFBO != null) {
            mCacheFBO[0].release();
            mCacheFBO[1].release();
            mCacheFBO = null;
        }

        if (mCacheTextures != null) {
            GLES20.glDeleteTextures(mCacheTextures.length, mCacheTextures, 0);
            mCacheTextures = null;
        }

        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int outputWidth, int outputHeight) {
        super.onOutputSizeChanged(outputWidth, outputHeight);
        if (mWidth != outputWidth || mHeight != outputHeight) {
            mWidth = outputWidth;
            mHeight = outputHeight;
            // Before onInit, or with no sprites, only the size is kept; onInit reads it later.
            if (mSprites == null || mSprites.isEmpty()) {
                return;
            }

            for (AnimationSprite sprite : mSprites) {
                sprite.mSprite.setCanvasSize(mWidth, mHeight);
                if (sprite.mAnchorIndices == null) { //center align
                    sprite.mSprite.setHotspot(0.0f, 0.0f);
                    sprite.mSprite.moveTo(mWidth / 2.0f, mHeight / 2.0f);
                    sprite.mSprite.scaleTo(mWidth / sprite.mWidth, mHeight / sprite.mHeight);
                }
                if (mIsAllNormalBlend) {
                    continue;
                }

                //re-sample blend textures
                saveOutputStatus();
                if (mCacheTextures != null) {
                    GLES20.glDeleteTextures(mCacheTextures.length, mCacheTextures, 0);
                }
                mCacheTextures = new int[]{
                        TextureUtils.genBlankTexture(mWidth, mHeight),
                        TextureUtils.genBlankTexture(mWidth, mHeight)
                };

                if (mCacheFBO == null) {
                    mCacheFBO = new FrameBufferObject[] {
                            new FrameBufferObject(), new FrameBufferObject()
                    };
                }

                mCacheFBO[0].bindTexture(mCacheTextures[0]);
                mCacheFBO[1].bindTexture(mCacheTextures[1]);

                restoreOutputStatus();
            }

            // Makes this filter's program current again after the sprite and texture work above.
            GLES20.glUseProgram(mGLProgId);
        }
    }

    @Override
    public void setCameraFacing(boolean facingFront) {
        // Selects raw or mirrored landmark indices in both render passes.
        mIsFrontCamera = facingFront;
    }

    @Override
    public void setCameraRotation(int rotation) {

    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void setRecordingState(boolean isRecording) {
        // Switches onDraw between the fixed step and wall-clock time.
        mIsRecording = isRecording;
    }

    /**
     * Called from checkTriggered with this filter whenever a detected expression starts a sprite.
     */
    public void setOnExpressionTriggeredListener(AudioReadyListener onExpressionTriggeredListener) {
        mOnExpressionTriggeredListener = onExpressionTriggeredListener;
    }

    @Override
    public void setFaces(FaceInfo[] faces) {
        if (mFaceDatas != null && faces == null) {
            reset();
        }

        mFaceDatas = faces;
        mShouldCheckTrigger = mHasTrigger;
    }

    @Override
    public void reset() {
        if (mSprites != null) {
            for (AnimationSprite sprite: mSprites) {
                sprite.mAnimation.setFrameIndex(0);
            }
        }
    }

    /**
     * A sprite can start when it has an expression type, is not playing, and is not a play-once
     * sprite that has already finished. On detection it rewinds, turns autoplay on and clears the
     * skip flag, so it draws in this same frame.
     */
    private void checkTriggered(FaceInfo[] faces, AnimationSprite sprite) {
        if (faces != null) {
            for (FaceInfo faceData: faces) {
                if ((sprite.mTriggerRange == null || sprite.mTriggerRange[1] != -1 || !sprite.mAnimation.isFinished()) && sprite.mExpressionType != 0 && !sprite.mAnimation.isPlaying()) {
                    if (ExpressionDetect.detect(faceData.points, sprite.mExpressionType)) {
                        sprite.mAnimation.setFrameIndex(0);
                        sprite.mAnimation.setAutoPlay(true);
                        sprite.mSkipCurrentFrame = false;
                        // The listener is called once for each face whose expression starts the
                        // sprite.
                        if (mOnExpressionTriggeredListener != null) {
                            mOnExpressionTriggeredListener.onAudioReady(this);
                        }
                    }
                }
            }
        }
    }
}
