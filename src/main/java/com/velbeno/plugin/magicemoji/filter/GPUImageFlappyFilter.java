/*
 * Runs a side-scrolling flap-and-dodge game as a GPUImage filter. A bird sprite falls under
 * gravity and jumps when loud audio arrives. It must pass blocks that scroll from right to left
 * over a background, while the live camera image is pasted into a configured quad. Sizes and
 * assets come from a JSON config read in the constructor, and textures and the quad shader are
 * created on the first onDraw. Each preview frame appends a GameFrame (jump flag, elapsed
 * milliseconds, markers) to a static log, and an instance in recording state replays that log so
 * the encoded video shows the same game.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.loader.AssetBitmapLoader;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.morph.cg.MyCGLib;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.cg.physics.Particle;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;
import com.velbeno.plugin.magicemoji.util.AudioUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class GPUImageFlappyFilter extends GPUImageFilter implements CameraStateSink {
    /**
     * Measures the mean interval between calls: the first recordNow only stores the start time,
     * the next mDetectCount calls move the end time, and after that nothing changes.
     */
    private class FPSDetector{
        private int mDetectCount = 20;
        private long mStartTimestamp = 0;
        private long mEndTimestamp = 0;
        private int mRecordCount = 0;
        public FPSDetector(int detectCount){
            mDetectCount = detectCount;
        }
        public void recordNow(){
            if(mStartTimestamp == 0){
                mStartTimestamp = System.currentTimeMillis();
            }else{
                if(mRecordCount < mDetectCount){
                    mRecordCount ++;
                    mEndTimestamp = System.currentTimeMillis();
                }
            }
        }

        /**
         * Example: 40 records spanning 1600 ms give an interval of 40 ms and 25 frames per second.
         */
        public float getFPS(){
            return 1000 / getFrameInterval();
        }

        public float getFrameInterval(){
            if(mRecordCount == 0){
                // Fallback interval in milliseconds until a second call has been recorded.
                return 50;
            }else{
                return (float)(mEndTimestamp - mStartTimestamp) / (float) mRecordCount;
            }
        }
    }
    /**
     * One logged game step: whether a jump was applied and how many milliseconds the game clock
     * advanced, plus markers that tell playback where recording starts and stops and which steps
     * coincide with a throttled camera frame.
     */
    public class GameFrame {
        boolean mTriggered = false;
        boolean mStartRecording = false;

        boolean mStopRecording = false;

        /**
         * Keeps only the jump flag and the time step; the three marker flags start false in the
         * copy.
         */
        public GameFrame copy(){
            return new GameFrame(mTriggered,mFrameTimestamp);
        }

        boolean mFrameUpdated = false;
        int mFrameTimestamp;

        /**
         * finalDiff is the millisecond step added to the game clock when this frame is replayed
         * through calcTimestamp.
         */
        public GameFrame(boolean triggered, int finalDiff, boolean startRecording) {
            mTriggered = triggered;
            mFrameTimestamp = finalDiff;
            mStartRecording = startRecording;
        }

        public GameFrame(boolean triggered, int finalDiff) {
            this(triggered,finalDiff,false);
        }

        public String toString(){
            return "triggered:"+mTriggered + ", diff:" + mFrameTimestamp;
        }
    }

    /**
     * Slot width is 2 / 6 of the normalized screen, but the loops use indices 0 to 6, so a
     * seventh, partly off-screen slot covers the gap left while the scene scrolls by up to one
     * slot.
     */
    private final int mSceneXPerScreen = 6; //实际是7个
    protected float mSlotWidth = 0;
    protected float mSlotHeight = 0;

    private float mUpVelocity = 0;
    private Particle mBird = null;
    private Particle mBirdAtFirst = null;
    private float mBirdSize = 0.1f;
    private float mGameOverSize = 0.5f;
    private Bitmap mBgBitmap = null;
    private Bitmap mBirdBitmap = null;
    private Bitmap mBlockBitmap = null;
    private Bitmap mGameOverBitmap = null;
    private Bitmap mBottomBitmap = null;
    private Bitmap mNumberBitmap = null;

    private int mBgTextureId = -1;
    private int mBirdTextureId = -1;
    private int mBlockTextureId = -1;
    private int mGameOverTextureId = -1;
    private int mBottomTextureId = -1;
    private int mNumberTextureId = -1;

    /**
     * Milliseconds for the scene to move by one slot width; updateCurrentScene and drawBottom both
     * derive positions from it.
     */
    protected float mScrollTime = 1000f;
    /**
     * Block heights per slot in units of mSlotHeight: positive grows up from the ground, negative
     * hangs from the top edge, zero leaves the slot empty; the list is read cyclically.
     */
    private List<Integer> mScene = null;
    /**
     * Four x/y corners in normalized device coordinates, in triangle-strip order, where the camera
     * image is pasted; null unless the config gives exactly eight numbers.
     */
    private float[] mCameraQuad = null;
    /**
     * When true the bird may sink into the ground strip and that counts as a crash; when false it
     * is held resting on the ground.
     */
    private boolean mFly = false;

    private int mQuadProgramId = -1;
    private int mQuadVertexAttribute = -1;
    private int mQuadTextureCoordAttribute = -1;
    private int mQuadTextureUniform = -1;

    /**
     * Game-clock time of the first frame since the last reset; -1 means the next calcTimestamp
     * sets it.
     */
    protected long mFirstFrameTime = -1L;
    /**
     * Game clock in milliseconds, built only from summed frame steps, which lets a replayed log
     * reproduce the same positions.
     */
    protected long mFrameStartTime = 0L;
    /**
     * Height of the ground strip in normalized units, measured up from -1.
     */
    protected float mBottomHeight = 0f;

    /**
     * Full-screen positions for the final copy to the output; filled only by checkCameraConfig.
     */
    private FloatBuffer mGamePositionBuffer;
    /**
     * Full-screen positions for copying the camera texture into buffer 1; also filled only by
     * checkCameraConfig.
     */
    private FloatBuffer mBGPositionBuffer;
    /**
     * Tilt in degrees reached when the bird's vertical speed equals plus or minus mUpVelocity.
     */
    private int mRotateAngle = 45;

    /**
     * True for an instance that draws for the recorder; onDraw then replays the shared log instead
     * of taking live input.
     */
    protected boolean mIsRecording = false;
    private int mCameraRotation;
    private boolean mIsFrontCamera = true;

    private String mVertexShader;
    private String mFragmentShader;
    private FPSDetector mFpsDetector = new FPSDetector(40);
    private int mFrameInterval = 18;
    /**
     * Two offscreen buffers: index 0 holds the composed game frame, index 1 a copy of the camera
     * texture that drawCamera samples.
     */
    private GPUImageFrameBufferHelper mGpuImageFrameBufferHelper = new GPUImageFrameBufferHelper(2);
    /**
     * Pass-through filter that copies the camera texture into buffer 1 and the finished buffer 0
     * to the output.
     */
    private GPUImageFilter mCorrectFilter = new GPUImageFilter();
    /**
     * Set from the audio callback through the queue and cleared after each preview frame, so
     * several loud buffers between two frames still give one jump.
     */
    protected boolean mTriggered = false;
    private boolean mStartRecoding = false;
    private boolean mStopRecoding = false;


    /**
     * Reads the game config; width and height only set the aspect correction in SCALE_RATIO.
     */
    public GPUImageFlappyFilter(JsonObject map,int width,int height,String vertexShader,String fragmentShader,String
            folder, BitmapLoader bitmapLoader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        // The y factor width / height makes a size s span the same pixels on both axes: for 720 x
        // 1280 output it is 0.5625, and a half-size of 0.1 spans 72 pixels each way.
        SCALE_RATIO = new Tuple2(1, (float) width / (float) height);
        Gson gson = new Gson();
        // Gson returns JSON numbers in a Map of Object as Double, hence the casts through Number;
        // each key read without a containsKey check is required, because a missing one fails on
        // the call or the unboxing.
        Map<String, Object> paramA = (Map<String, Object>) new Gson().fromJson(map, new TypeToken<Map<String, Object>>() {
        }.getType());
        float gravity = ((Number) paramA.get("gravity")).floatValue();
        mUpVelocity = ((Number) paramA.get("upVelocity")).floatValue();
        mScene = gson.fromJson(map.get("scene"), new TypeToken<List<Integer>>() {
        }.getType());
        List<Number> startPositionJ = (List<Number>) paramA.get("startPosition");
        mBirdSize = ((Number) paramA.get("objectSize")).floatValue();
        mGameOverSize = ((Number) paramA.get("gameOverSize")).floatValue();
        List<Number> cameraQuadJ = (List<Number>) paramA.get("cameraQuad");
        mFly = (boolean) paramA.get("fly");
        mBottomHeight = ((Number) paramA.get("bottomHeight")).floatValue();
        // Example: bottomHeight 0.4 gives mSlotHeight (2 - 0.4) / 10 = 0.16, so a block of height
        // 10 reaches from the ground to the top edge.
        mSlotWidth = 2.0f / mSceneXPerScreen;
        mSlotHeight = (2.0f - mBottomHeight) / 10;
        mScrollTime = ((Number)paramA.get("scrollTime")).floatValue();
        if(paramA.containsKey("rotateAngle")){
            mRotateAngle = ((Number)paramA.get("rotateAngle")).intValue();
        }
        if(paramA.containsKey("countDownTime")){
            // Field initializers run before this body, so the config value replaces the 3500 ms
            // default.
            mCountDownTime = ((Number)paramA.get("countDownTime")).intValue();
        }

        if (cameraQuadJ != null && cameraQuadJ.size() == 8) {
            mCameraQuad = new float[8];
            for (int i = 0; i < 8; i++
                    ) {
                mCameraQuad[i] = cameraQuadJ.get(i).floatValue();
            }
        }

        String bg = (String) paramA.get("background");
        String moving = (String) paramA.get("movingObject");
        String block = (String) paramA.get("block");
        String gameOver = (String) paramA.get("gameOver");
        String bottom = (String) paramA.get("bottom");
        String number = (String) paramA.get("number");

        // Images are only decoded here; onInit turns them into GL textures, since GL calls need
        // the drawing context.
        mBgBitmap = bitmapLoader.loadBitmap(folder + "/" + bg);
        mBirdBitmap = bitmapLoader.loadBitmap(folder + "/" + moving);
        mBlockBitmap  = bitmapLoader.loadBitmap(folder + "/" + block);
        mGameOverBitmap = bitmapLoader.loadBitmap(folder + "/" + gameOver);
        mBottomBitmap = bitmapLoader.loadBitmap(folder + "/" +  bottom);
        mNumberBitmap = bitmapLoader.loadBitmap(folder + "/" + number);

        mBird = new Particle();
        mBird.setPosition(new Tuple3(startPositionJ.get(0).floatValue(), startPositionJ.get(1).floatValue(), 0));
        mBird.setAcceleration(new Tuple3(0, gravity, 0));
        mBird.setVelocity(new Tuple3(0, 0, 0));
        mBird.setDamping(1);

        // Start state that restartGame and reset clone back into mBird.
        mBirdAtFirst = mBird.clone();

        // Keeps digit glyphs at the bitmap's aspect, with ten glyphs side by side in the strip: a
        // 500 x 80 strip at 720 x 1280 gives 0.2 / 50 * 80 * 0.5625 = 0.18. mWidthPerNumber
        // already holds 0.2 here because field initializers run first.
        mHeightPerNumber = mWidthPerNumber / ((float)(mNumberBitmap.getWidth()/10.0f)) * (float)mNumberBitmap.getHeight() * SCALE_RATIO.y;

        // Both buffers stay empty until checkCameraConfig writes full-screen coordinates into
        // them.
        mGamePositionBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mBGPositionBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    @Override
    public void onInit() {
        mQuadProgramId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mQuadVertexAttribute = GLES20.glGetAttribLocation(mQuadProgramId, "aVertex");
        mQuadTextureCoordAttribute = GLES20.glGetAttribLocation(mQuadProgramId, "aTexCoord");
        mQuadTextureUniform = GLES20.glGetUniformLocation(mQuadProgramId, "uTex");

        mBgTextureId = OpenGlUtils.loadTexture(mBgBitmap, -1, false);
        if (mBgTextureId < 0)
            throw new InvalidParameterException("bg upload failed");
        mBirdTextureId = OpenGlUtils.loadTexture(mBirdBitmap, -1, false);
        if (mBirdTextureId < 0)
            throw new InvalidParameterException("bird upload failed");
        mBlockTextureId = OpenGlUtils.loadTexture(mBlockBitmap, -1, false);
        if (mBlockTextureId < 0)
            throw new InvalidParameterException("block upload failed");
        mGameOverTextureId = OpenGlUtils.loadTexture(mGameOverBitmap, -1, false);
        if (mGameOverTextureId < 0)
            throw new InvalidParameterException("gameover upload failed");
        mBottomTextureId = OpenGlUtils.loadTexture(mBottomBitmap, -1, false);
        if (mBottomTextureId < 0)
            throw new InvalidParameterException("bottom upload failed");
        mNumberTextureId = OpenGlUtils.loadTexture(mNumberBitmap, -1, false);
        if (mNumberTextureId < 0)
            throw new InvalidParameterException("number upload failed");

        mCorrectFilter.init();

        // A previewing instance starts a fresh log; a recording instance must keep the one it is
        // about to replay.
        if(!mIsRecording){
            sGameFrames.clear();
        }
    }

    @Override
    public void onDestroy() {
        mBgBitmap.recycle();
        mBirdBitmap.recycle();
        mBlockBitmap.recycle();
        mGameOverBitmap.recycle();
        mBottomBitmap.recycle();
        mNumberBitmap.recycle();

        GLES20.glDeleteTextures(6, new int[]{mBgTextureId, mBirdTextureId, mBlockTextureId, mGameOverTextureId,
                mBottomTextureId,mNumberTextureId}, 0);
        GLES20.glDeleteProgram(mQuadProgramId);
        mGpuImageFrameBufferHelper.destroyFrameBuffers();
        mCorrectFilter.destroy();
    }

    /**
     * Game-clock time of the previous drawBird; zero means no integration step has been taken yet.
     */
    private long mBirdTime = 0;

    private void drawBird() {
        // Motion is frozen after a crash, and skipped while mBirdTime is still zero, that is until
        // a frame with a non-zero game clock has been drawn.
        if (!mIsCollide && mBirdTime > 0) {
            long diff = mFrameStartTime - mBirdTime;
            mBird.integrate(diff);
        }
        // Ground top is -1 + mBottomHeight, and the centre is held one scaled size above it: size
        // 0.1, ratio 0.5625 and ground 0.4 give a floor of -0.54375.
        if (!mFly && mBird.getPosition().y < -1f + mBirdSize * SCALE_RATIO.y + mBottomHeight) {
            mBird.getVelocity().y = 0;
            mBird.getPosition().y = -1f + mBirdSize * SCALE_RATIO.y + mBottomHeight;
        }
        // Cell aspect, since each of the three sprite cells is one third of the bitmap width.
        float height = (float) mBirdBitmap.getHeight() / (mBirdBitmap.getWidth() / 3.0f);
        float halfWidth = mBirdSize * SCALE_RATIO.x;
        float halfHeight = height * mBirdSize * SCALE_RATIO.y;
        mBirdTime = mFrameStartTime;
        mBirdA = new Tuple2(mBird.getPosition().x - halfWidth, mBird.getPosition().y - halfHeight);
        mBirdB = new Tuple2(mBird.getPosition().x + halfWidth, mBird.getPosition().y - halfHeight);
        mBirdC = new Tuple2(mBird.getPosition().x - halfWidth, mBird.getPosition().y + halfHeight);
        mBirdD = new Tuple2(mBird.getPosition().x + halfWidth, mBird.getPosition().y + halfHeight);
        // Cycles the cells every 120 ms of game time: 0 to 39 ms shows cell 0, 40 to 79 cell 1, 80
        // to 119 cell 2; after a crash cell 1 is held.
        long through = (mFrameStartTime - mFirstFrameTime) % (40 * 3);
        final int spriteIndex = through < 40 ? 0 : (through < 80 ? 1 : 2);
        drawQuad(mBirdA, mBirdB, mBirdC, mBirdD, mBirdTextureId, mIsCollide ? 1 : spriteIndex, 0, 1.0f / 3.0f, 1.0f);
        // In fly mode the bird crashes once its B corner drops below the ground top.
        if (mFly && mBirdB.y < -1f + mBottomHeight)
            mIsCollide = true;
    }


    /**
     * Draws the seven slots left to right and flags a crash on any block the bird overlaps; after
     * a crash the window stops scrolling.
     */
    protected void drawScene() {
        if(!mIsCollide){
            //右到左
            updateCurrentScene();
        }
        //drawing object from l to r
        for (int i = 0; i <= mSceneXPerScreen; ++i) {
            // mCurrentScene holds seven entries from updateCurrentScene, and every slot is shifted
            // left by the current sub-slot offset.
            int height = mCurrentScene.get(i);
            if (height == 0)
                continue;
            // Ground block from the ground top up to height * mSlotHeight above it; corners go to
            // drawQuad in strip order bl, br, tl, tr.
            if (height > 0) {
                Tuple2 bl = new Tuple2(-mCurrentScensXOffset + (-1.0f + i * mSlotWidth), -1.0f + mBottomHeight);
                Tuple2 br = new Tuple2(-mCurrentScensXOffset + (-1.0f + (i + 1) * mSlotWidth), -1.0f + mBottomHeight);
                Tuple2 tl = new Tuple2(-mCurrentScensXOffset + (-1.0f + i * mSlotWidth), -1.0f + height * mSlotHeight + mBottomHeight);
                Tuple2 tr = new Tuple2(-mCurrentScensXOffset + (-1.0f + (i + 1) * mSlotWidth), -1.0f + height * mSlotHeight + mBottomHeight);
                // Corners are passed in perimeter order bl, br, tr, tl to match the bird's A, B,
                // D, C order in birdInsideBound, whatever its parameter names say.
                if(!mIsCollide && birdInsideBound(bl,br,tr,tl)){
                    mIsCollide = true;
                }
                drawQuad(bl, br, tl, tr, mBlockTextureId, 0, 0, 1.0f, 1.0f);
            } else {
                Tuple2 tl = new Tuple2(-mCurrentScensXOffset + (-1.0f + i * mSlotWidth), 1.0f);
                Tuple2 tr = new Tuple2(-mCurrentScensXOffset + (-1.0f + (i + 1) * mSlotWidth), 1.0f);
                Tuple2 bl = new Tuple2(-mCurrentScensXOffset + (-1.0f + i * mSlotWidth), 1.0f + height * mSlotHeight);
                Tuple2 br = new Tuple2(-mCurrentScensXOffset + (-1.0f + (i + 1) * mSlotWidth), 1.0f + height * mSlotHeight);
                // Also perimeter order, starting from the top right.
                if(!mIsCollide && birdInsideBound(tr,tl,bl,br)){
                    mIsCollide = true;
                }
                drawQuad(tl, tr, bl, br, mBlockTextureId, 0, 0, 1.0f, 1.0f);
            }
        }
    }
    /**
     * Last non-zero block height found under the bird; a different height counts as a new
     * obstacle.
     */
    private int mLastSceneAtIndex = 0;
    public int getScore() {
        return mScore;
    }

    protected int mScore = 0;
    /**
     * Maps the bird centre x to a slot as (1 + x) * 6 / 2, so x = -0.5 gives 1.5 and slot 1.
     * Consecutive blocks of equal height passing that slot score once, and an empty slot resets
     * the memory so that the next block scores even at the same height.
     */
    protected void updateScore() {
        //检测鸟所在的位置就行
        if (!mIsCollide) {
            int index = (int) ((1 + mBird.getPosition().x) * mSceneXPerScreen / 2);
            int height = mCurrentScene.get(index);
            if (height != 0) {
                if (mLastSceneAtIndex != height) {
                    mLastSceneAtIndex = height;
                    mScore++;
                }
            }
            if (height == 0) {
                mLastSceneAtIndex = 0;
            }
        }
    }

    /**
     * Ground scroll position at the last draw, reused unchanged after a crash.
     */
    private float mLastBottomOffset = 0f;

    /**
     * Scrolls the ground by sliding a half-width texture window, with one cycle lasting six slot
     * times. With scrollTime 1000 the cycle is 6000 ms; at 1500 ms the offset is 0.25, so u runs
     * from 0.125 to 0.625.
     */
    private void drawBottom() {
        long time = mFrameStartTime - mFirstFrameTime;
        float circleTime = mScrollTime * mSceneXPerScreen;
        //起始和最终位置
        float offset = (int) (time % (circleTime)) / (circleTime);
        if (mIsCollide) {
            offset = mLastBottomOffset;
        }
        drawQuad(new Tuple2(-1.0f, -1.0f), new Tuple2(1.0f, -1.0f), new Tuple2(-1.0f, -1.0f + mBottomHeight), new Tuple2(1.0f,
                -1.0f + mBottomHeight), mBottomTextureId,0, 0, offset / 2.0f, 1.0f);
        mLastBottomOffset = offset;
    }

    private Tuple2 mBirdA;
    private Tuple2 mBirdB;
    private Tuple2 mBirdC;
    private Tuple2 mBirdD;

    /**
     * Tests overlap between the bird's quad, taken as A, B, D, C around its edge, and the four
     * given corners, which callers also pass in perimeter order.
     */
    protected boolean birdInsideBound(Tuple2 bottomL,Tuple2 bottomR,Tuple2 topL,Tuple2
            topR) {
        //需要判断的是重叠就行了
        return MyCGLib.isQuadInterect(mBirdA, mBirdB, mBirdD, mBirdC, bottomL, bottomR, topL, topR);
    }

    /**
     * Left shift of every slot, between 0 and one slot width, set by updateCurrentScene.
     */
    private float mCurrentScensXOffset = 0;

    /**
     * Pastes the camera copy into the configured quad with full texture coordinates, and does
     * nothing without a valid cameraQuad; the corner tuples are built once and then reused.
     */
    private void drawCamera(int textureId) {
        if (mCameraQuad != null) {
            if(mCameraQuadA == null){
                mCameraQuadA = new Tuple2(mCameraQuad[0], mCameraQuad[1]);
                mCameraQuadB = new Tuple2(mCameraQuad[2], mCameraQuad[3]);
                mCameraQuadC = new Tuple2(mCameraQuad[4], mCameraQuad[5]);
                mCameraQuadD = new Tuple2(mCameraQuad[6], mCameraQuad[7]);
            }
            drawQuad(mCameraQuadA, mCameraQuadB, mCameraQuadC, mCameraQuadD, textureId, 0, 0, 1.0f, 1.0f);
        }
    }

    /**
     * Always shows three digits with leading zeros, placed right to left from x = 0.1 and 0.2
     * apart, so a score of 47 reads 047; scores above 999 are clamped in place.
     */
    private void drawScore() {
        float left = mWidthPerNumber * 0.5f;
        if (mScore > 999) {
            mScore = 999;
        }
        int a = mScore % 10;
        int b = mScore % 100 / 10;
        int c = mScore % 1000 / 100;
        drawNumber(a, left, 0.4f);
        drawNumber(b, left - mWidthPerNumber, 0.4f);
        drawNumber(c, left - mWidthPerNumber*2, 0.4f);
    }

    private float mHeightPerNumber;
    private float mWidthPerNumber = 0.2f;

    /**
     * Draws cell number of the ten-cell strip with its top-left corner at (left, top).
     */
    private void drawNumber(int number, float left, float top) {
        drawQuad(new Tuple2(left, top - mHeightPerNumber), new Tuple2(left + mWidthPerNumber, top - mHeightPerNumber),
                new Tuple2(left, top), new Tuple2(left + mWidthPerNumber, top), mNumberTextureId, number, 0, 1.0f / 10.0f, 1.0f);

    }

    /**
     * Milliseconds the game-over countdown lasts before a restart; the config may override it.
     */
    private long mCountDownTime = 3500L;
    /**
     * Game-clock time when the current countdown began; -1 while none is running.
     */
    private long mRestartTime = -1L;

    /**
     * Called every frame while crashed. It shows two digits, 0 and then the remaining whole
     * seconds: with 3500 ms and 1200 ms elapsed, 2300 ms remain and it shows 02. When time is up
     * it restores the start state and zeroes both clocks, so the next calcTimestamp starts a new
     * run.
     */
    protected void restartGame() {
        if (mRestartTime == -1L) {
            mRestartTime = mFrameStartTime;
        }
        long through = mCountDownTime - (mFrameStartTime - mRestartTime);
        if (mFrameStartTime - mRestartTime < mCountDownTime) {
            int sec = (int) (through) / 1000 % 10;
            drawNumber(0, 0 - mWidthPerNumber, -0.2f);
            drawNumber(sec, 0, -0.2f);
        } else {
            mBird = mBirdAtFirst.clone();
            mIsCollide = false;
            mScore = 0;
            mLastSceneAtIndex = 0;
            mFirstFrameTime = -1;
            mRestartTime = -1;

            mFrameStartTime = 0;
            mBirdTime = 0;

            // The next preview frame then logs a step of 0 ms, so the countdown's wall time is not
            // carried into the new run.
            mPreviewTimestamp = 0;

            // The log is kept while recording, or after a recording started and before encoding
            // finished, because playback needs the crash and restart steps too.
            if(!mIsRecording && !sIsStartRecording) {
                sGameFrames.clear();
                Log.e("flappy","preview clean game frames");
            }
        }
    }

    /**
     * Log shared by every instance: a previewing instance appends one entry per frame and a
     * recording instance replays it.
     */
    private static final List<GameFrame> sGameFrames = new ArrayList<GameFrame>();
    /**
     * Set by startRecording and cleared by finishEncoding; while set, a restart keeps the log.
     */
    private static boolean sIsStartRecording = false;
    private static int sFrameDuration = 40;

    private List<GameFrame> mGameFrames = new ArrayList<GameFrame>();
    private boolean mDrainedGameFrames = false;
    private int mCurrentRecordingIndex = 0;

    /**
     * Wall-clock time of the previous preview frame; zero makes the next frame's step 0 ms.
     */
    private long mPreviewTimestamp = 0;
    /**
     * Queue for changes requested by the callbacks; onDraw consumes it at the start of each
     * preview frame.
     */
    protected SimpleQueueHelper mSimpleQueueHelper = new SimpleQueueHelper();
    private SimpleQueueHelper mFrameSimpleQueueHelper = new SimpleQueueHelper();
    private int mRecordingTimestamp = 0;

    /**
     * Scratch buffers of eight floats for one quad, rewritten by every drawQuad call.
     */
    private FloatBuffer mQuadVertexBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    private FloatBuffer mQuadTextureCoordBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    /**
     * Adds one frame's step to the game clock and marks the first frame after a reset; live and
     * replayed frames both pass through here, which keeps the two in step.
     */
    private void calcTimestamp(int frameTimestamp){
        mFrameStartTime = mFrameStartTime + frameTimestamp;
        if (mFirstFrameTime == -1) {
            mFirstFrameTime = mFrameStartTime;
        }
    }

    private int mRecordingGameTimestamp = 0;
    private int mRecordingStartIndex = 0;
    /**
     * Set through the queue by setFaces and stored in the next logged frame; playback advances up
     * to such a frame per call.
     */
    private boolean mFrameUpdated = false;

    /**
     * Set once onDraw has run onInit.
     */
    private boolean mInitialized = false;
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer){
        if(!mInitialized){
            onInit();
            mInitialized = true;
        }
        //录制的情况下，回放,playback
        if(mIsRecording) {
            // First recording frame: replays every step logged before the start marker, so the
            // game matches what the preview showed when recording began. The loop stops on the
            // marker without advancing, so that step is applied at the start of the next call, and
            // the marker is cleared in the shared entry.
            if(!mDrainedGameFrames) {
                mCurrentRecordingIndex = 0;
                while (mCurrentRecordingIndex < sGameFrames.size()) {
                    final GameFrame gameFrame = sGameFrames.get(mCurrentRecordingIndex);
                    //必须绕开第一次的录制
                    if (gameFrame.mStartRecording) {
                        gameFrame.mStartRecording = false;
                        break;
                    } else {
                        if (gameFrame.mTriggered) {
                            up();
                        }
                        calcTimestamp(gameFrame.mFrameTimestamp);
                        drawGame(textureId, cubeBuffer, textureBuffer);
                        Log.e("flappy", "recording:" + mCurrentRecordingIndex + ":" + mFrameStartTime + "," + mBird.getPosition());

                    }
                    mCurrentRecordingIndex++;
                }
                //指向下一个，开始回放
                mDrainedGameFrames = true;
                Log.e("flappy", "recording start recording:" + mCurrentRecordingIndex + "," + (mCurrentRecordingIndex < sGameFrames.size() ? sGameFrames.get(mCurrentRecordingIndex) : null));
            }else{
                // Later calls apply logged steps until one flagged mFrameUpdated has been applied,
                // drawing after each step. A stop marker ends playback: its step is not applied
                // and later entries are ignored. Flags F, F, T give three steps and three draws in
                // one call.
                while ((!mStopRecoding) && mCurrentRecordingIndex < sGameFrames.size()) {
                    int gameTimestamp = mRecordingGameTimestamp;
                    final GameFrame relativeFrame = sGameFrames.get(mCurrentRecordingIndex);
                    if(relativeFrame.mStopRecording){
                        relativeFrame.mStopRecording = false;
                        mStopRecoding = true;
                        Log.e("flappy", "recording stop recording:" + mCurrentRecordingIndex + "," + sGameFrames.get(mCurrentRecordingIndex));
                        break;
                    }
                    if (relativeFrame.mTriggered) {
                        up();
                    }
                    calcTimestamp(relativeFrame.mFrameTimestamp);
                    this.mRecordingGameTimestamp += relativeFrame.mFrameTimestamp;

                    mCurrentRecordingIndex ++;
                    //如果当前帧是图像帧，那么绘制
                    if(relativeFrame.mFrameUpdated){
                        break;
                    }

                    drawGame(textureId,cubeBuffer,textureBuffer);
                    Log.e("flappy","recording skip:" +mCurrentRecordingIndex +  ":" + gameTimestamp +","+mRecordingTimestamp);
                }
                // Runs even when no step was applied, such as after the stop marker, and then
                // redraws the unchanged state.
                drawGame(textureId,cubeBuffer,textureBuffer);
                Log.e("flappy","recording:" +mCurrentRecordingIndex+":"+ mFrameStartTime+","+mBird.getPosition());
            }
        }else{
            //仅录制
            mSimpleQueueHelper.consume();

            // Step length is the wall time since the previous preview frame, 0 ms for the first
            // frame after a reset; frames at 1000 ms and 1033 ms log 33.
            int diff = 0;
            if(mPreviewTimestamp!=0){
                diff = (int)(System.currentTimeMillis() - mPreviewTimestamp);
            }else{
                diff = 0;
            }
            mPreviewTimestamp = System.currentTimeMillis();
            mFpsDetector.recordNow();

            // The jump is applied before the clock advances, the same order that playback uses.
            if (mTriggered) {
                up();
            }
            calcTimestamp(diff);
            Log.e("diff","diff:"+diff);
            // The entry carries exactly what this frame used, so replaying it reproduces the step.
            final GameFrame newFrame = new GameFrame(mTriggered, diff,mStartRecoding);
            newFrame.mStopRecording = mStopRecoding;
            newFrame.mFrameUpdated = mFrameUpdated;
            sGameFrames.add(newFrame);

            if(mStartRecoding){
                Log.e("flappy", "preview start recording:" + (sGameFrames.size() - 1) + "," + newFrame.toString());
            }
            if(mStopRecoding){
                Log.e("flappy", "preview stop recording:" + (sGameFrames.size() - 1) + "," + newFrame.toString());
            }

            // One-shot flags, cleared so that each applies to a single logged frame.
            mTriggered = false;
            mStartRecoding = false;
            mStopRecoding = false;
            mFrameUpdated = false;
        }
        drawGame(textureId,cubeBuffer,textureBuffer);
        Log.e("flappy","preview:" + (sGameFrames.size() - 1) + ":"+ mFrameStartTime + "," + mBird.getPosition());
    }

    /**
     * Draws background, ground, bird, blocks and score into buffer 0, pastes the camera in through
     * buffer 1, then draws buffer 0 to the framebuffer bound on entry. Collision and scoring
     * happen here, so order matters: drawBird sets the corners that drawScene tests, and drawScene
     * refreshes the window that updateScore reads.
     */
    public void drawGame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        mGpuImageFrameBufferHelper.saveDefaultFrameBuffer();

        mGpuImageFrameBufferHelper.activeFrameBuffer(0, true);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blending expects colours premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //draw bg
        drawBg();

        //draw bottom
        drawBottom();

        //draw bird
        drawBird();

        drawScene();

        updateScore();

        // The camera texture is first copied into its own buffer, so drawCamera can draw it as an
        // ordinary textured quad.
        mGpuImageFrameBufferHelper.activeFrameBuffer(1, true);
        mCorrectFilter.onDraw(textureId, mBGPositionBuffer, textureBuffer);
        mGpuImageFrameBufferHelper.activeFrameBuffer(0, false);

        drawCamera(mGpuImageFrameBufferHelper.getTextureId(1));

        drawScore();

        // Game-over image, centred with half-width mGameOverSize and the bitmap's aspect corrected
        // through SCALE_RATIO.
        if (mIsCollide) {
            //draw deadPic
            float height = (float) mGameOverBitmap.getHeight() / (float) mGameOverBitmap.getWidth();
            float halfWidth = mGameOverSize;
            float halfHeight = height * mGameOverSize * SCALE_RATIO.y;
            drawQuad(new Tuple2(-halfWidth, -halfHeight), new Tuple2(halfWidth, -halfHeight), new Tuple2(-halfWidth, halfHeight),
                    new Tuple2(halfWidth, halfHeight), mGameOverTextureId, 0, 0, 1.0f, 1.0f);
            restartGame();
        }

        GLES20.glDisable(GLES20.GL_BLEND);
        //paint buffer to sceen
        mGpuImageFrameBufferHelper.restoreDefaultFrameBuffer();
        mCorrectFilter.onDraw(mGpuImageFrameBufferHelper.getTextureId(0), mGamePositionBuffer, textureBuffer);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        mGpuImageFrameBufferHelper.setupFrameBuffer(width, height);
    }

    private Tuple2 mCameraQuadA;
    private Tuple2 mCameraQuadB;
    private Tuple2 mCameraQuadC;

    /**
     * Returns the first eight floats, read by absolute index, and leaves the buffer's position at
     * 0.
     */
    private float[] copy(FloatBuffer buffer) {
        float[] a = new float[8];
        buffer.position(0);
        for (int i = 0; i < a.length; i++
                ) {
            a[i] = buffer.get(i);
        }
        return a;
    }

    /**
     * The seven heights now on screen, left to right; rebuilt each frame while not crashed.
     */
    private List<Integer> mCurrentScene = new ArrayList<Integer>();

    /**
     * Derives the window from game time alone: start counts whole slots scrolled, and the
     * remainder becomes the offset. With scrollTime 1000 and 2500 ms, start is 2 and the offset is
     * 0.5 * 2/6, about 0.167, showing mScene[2] to mScene[8] wrapped by the list size, which must
     * therefore be non-empty.
     */
    private void updateCurrentScene() {
        long time = mFrameStartTime - mFirstFrameTime;
        int start = (int) (time / mScrollTime);
        mCurrentScensXOffset = time % (mScrollTime) / mScrollTime * mSlotWidth;
        mCurrentScene.clear();
        for (int i = 0; i <= mSceneXPerScreen; i++) {
            mCurrentScene.add(mScene.get((start + i) % mScene.size()));
        }
    }

    private Tuple2 mCameraQuadD;

    private Tuple2 mBgA = new Tuple2(-1.0f,-1.0f);
    private Tuple2 mBgB = new Tuple2(1.0f,-1.0f);
    private Tuple2 mBgC = new Tuple2(-1.0f,1.0f);
    private Tuple2 mBgD = new Tuple2(1.0f,1.0f);
    /**
     * Fills the whole buffer with the background texture.
     */
    private void drawBg() {
        //draw bg
        drawQuad(mBgA,mBgB,mBgC, mBgD, mBgTextureId, 0, 0, 1.0f, 1.0f);
    }

    /**
     * Holds (1, width / height) and multiplies vertical sizes so that they match horizontal ones
     * in pixels.
     */
    protected Tuple2 SCALE_RATIO = null;

    /**
     * Draws A, B, C, D as a two-triangle strip, so they must run bottom-left, bottom-right,
     * top-left, top-right or a vertical mirror of that. textureX and textureY pick a cell of stepx
     * by stepy: A and B take v = (textureY + 1) * stepy, and C and D take v = textureY * stepy.
     */
    protected void drawQuad(Tuple2 A, Tuple2 B, Tuple2 C, Tuple2 D, int textureId, int textureX, int textureY, float stepx,
                          float stepy) {
        GLES20.glUseProgram(mQuadProgramId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mQuadTextureUniform, 1);


        // Bird tilt clamps the vertical speed to plus or minus mUpVelocity and scales it to plus
        // or minus mRotateAngle degrees, so speed 1 with mUpVelocity 2 and 45 degrees gives 22.5.
        // Corners are divided by SCALE_RATIO before rotating about the centre and multiplied back
        // after, so the sprite turns without shearing on a non-square output; the chains' return
        // values are not kept.
        if (textureId == mBirdTextureId) {
            //需要旋转，旋转角度player based on y speed, 计算这里的中间位置
            Tuple2 center = MyCGLib.midPoint(new Tuple2[]{A, B, C, D});
            float yspeed = mBird.getVelocity().y;
            if (yspeed > mUpVelocity) {
                yspeed = mUpVelocity;
            }
            if (yspeed < -1 * mUpVelocity) {
                yspeed = -1 * mUpVelocity;
            }

            float angleZ = yspeed / mUpVelocity * mRotateAngle;
            calculateRoll(angleZ, mBirdRollMatrix);
            A.minus(center).divide(SCALE_RATIO).rotate(mBirdRollMatrix).product(SCALE_RATIO).add(center);
            B.minus(center).divide(SCALE_RATIO).rotate(mBirdRollMatrix).product(SCALE_RATIO).add(center);
            C.minus(center).divide(SCALE_RATIO).rotate(mBirdRollMatrix).product(SCALE_RATIO).add(center);
            D.minus(center).divide(SCALE_RATIO).rotate(mBirdRollMatrix).product(SCALE_RATIO).add(center);
        }
        // When a block is shorter than the bitmap would be at the block's width, only rows 0 to
        // stepy are sampled instead of squashing the image. Width 2/6 and NDC height 0.5 at ratio
        // 0.5625 give 0.889; a 100 x 400 bitmap needs about 267 rows, so stepy is about 0.67.
        // Taller blocks stretch the whole image.
        if (textureId == mBlockTextureId) {
            //需要确定放缩10的宽度
            float width = Math.abs(B.x - A.x);
            float height = Math.abs(C.y - A.y) / SCALE_RATIO.y;
            float bitmapWidth = (float) mBlockBitmap.getWidth();
            float bitmapHeight = (float) mBlockBitmap.getHeight();

            float bitmapScaleY = height * bitmapWidth / width;
            if (bitmapScaleY < bitmapHeight) {
                stepy = bitmapScaleY / bitmapHeight;
            }
        }


        mQuadVertexBuffer.position(0);
        mQuadVertexBuffer.put(A.x).put(A.y).put(B.x).put(B.y)
                .put(C.x).put(C.y).put(D.x).put(D.y);

        mQuadTextureCoordBuffer.position(0);
        // For the ground, u spans a half-width window starting at stepx, which drawBottom passes
        // as offset / 2, so the window slides from 0 to 0.5 across the texture.
        if (textureId == mBottomTextureId) {
            float textureOffset = 0.5f;
            mQuadTextureCoordBuffer.put(stepx).put(1.0f)
                    .put(stepx+textureOffset).put(1.0f).put(stepx).put(0.0f).put(stepx+textureOffset).put(0.0f);
        } else {
            mQuadTextureCoordBuffer.put(textureX * stepx).put((textureY + 1) * stepy)
                    .put((textureX + 1) * stepx).put((textureY + 1) * stepy)
                    .put(textureX * stepx).put((textureY) * stepy)
                    .put((textureX + 1) * stepx).put((textureY) * stepy);
        }


        mQuadVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mQuadVertexAttribute, 2, GLES20.GL_FLOAT, false, 0, mQuadVertexBuffer);
        GLES20.glEnableVertexAttribArray(mQuadVertexAttribute);

        mQuadTextureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(mQuadTextureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0,
                mQuadTextureCoordBuffer);
        GLES20.glEnableVertexAttribArray(mQuadTextureCoordAttribute);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mQuadVertexAttribute);
        GLES20.glDisableVertexAttribArray(mQuadTextureCoordAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Has 4 x 4 storage, but calculateRoll writes only indices 0, 1, 4 and 5, the 2 x 2 rotation
     * part.
     */
    private float[] mBirdRollMatrix = new float[16];

    /**
     * Converts degrees to radians, so 90 degrees gives cos 0 and sin 1.
     */
    private void calculateRoll(float angle, float[] matrix) {
        float filpRadius = (float) (angle / 180.0f * Math.PI);
        float roll = (float) Math.cos(filpRadius);
        float rollSub = (float) Math.sin(filpRadius);

        matrix[0] = roll;
        matrix[1] = -rollSub;
        matrix[4] = rollSub;
        matrix[5] = roll;
    }


    /**
     * Sets the upward speed outright rather than adding to it, so repeated jumps do not stack; it
     * is ignored once the centre is at or above 1 - mBirdSize, or after a crash.
     */
    public void up() {
        if (mBird.getPosition().y < 1 - mBirdSize && !mIsCollide) {
            mBird.getVelocity().y = mUpVelocity;
        }
    }

    /**
     * The static flag is set at once, while the start marker reaches the log through the queue on
     * the next preview frame; playback begins at that frame.
     */
    public void startRecording(){
        sIsStartRecording = true;
        mSimpleQueueHelper.offer(new Runnable() {
            @Override
            public void run() {
                mStartRecoding = true;
            }
        });
    }
    public void stopRecording(){


    }

    /**
     * Queues the stop marker, and playback ends at that logged frame.
     */
    public void finishRecording(){
        mSimpleQueueHelper.offer(new Runnable() {
            @Override
            public void run() {
                mStopRecoding = true;
            }
        });
    }

    /**
     * Lets a restart clear the log again.
     */
    public void finishEncoding() {
        sIsStartRecording = false;
    }

    /**
     * Resets the same state as restartGame but always clears the log; it takes effect when the
     * next preview frame consumes the queue.
     */
    public void reset(){
        mSimpleQueueHelper.offer(new Runnable() {
            @Override
            public void run() {
                mBird = mBirdAtFirst.clone();
                mIsCollide = false;
                mScore = 0;
                mLastSceneAtIndex = 0;
                mFirstFrameTime = -1;
                mRestartTime = -1;

                mFrameStartTime = 0;
                mBirdTime = 0;

                mPreviewTimestamp = 0;

                sGameFrames.clear();
            }
        });
    }

    protected boolean mIsCollide = false;

    /**
     * Reads world.json from the given folder through bitmapLoader, drops newlines before parsing,
     * and takes both shader sources from the app's assets.
     */
    public static GPUImageFlappyFilter create(Context context, int width, int height, String path, BitmapLoader
            bitmapLoader) {
        AssetBitmapLoader loader =  new AssetBitmapLoader(context);
        String configInfo = bitmapLoader.loadText(path+"/world.json").replace("\n","");
        JsonObject map = new Gson().fromJson(configInfo, JsonObject.class);
        return new GPUImageFlappyFilter(map, width, height, loader.loadText("quad_vs.glsl"), loader.loadText
                ("quad_fs.glsl"), path, bitmapLoader);
    }


    /**
     * Requests a jump when AudioUtils.getDecibel gives above 65 for a buffer; the flag is set
     * through the queue, so it lands in the next preview frame.
     */
    public void onAudioBufferReceived(byte[] buffers, int offset, int length, int sampleRate, int numChannels) {
        if (AudioUtils.getDecibel(buffers, offset, length) > 65) {
            mSimpleQueueHelper.offer(new Runnable() {
                @Override
                public void run() {
                    mTriggered = true;
                }
            });
        }
    }

    /**
     * Fills both position buffers with the same full-screen strip and rewinds them for drawing; it
     * runs whenever camera facing, rotation or recording state changes.
     */
    private void checkCameraConfig() {
        Matrix camera = new Matrix();
        Matrix texture = new Matrix();
        mGamePositionBuffer.put(new float[]{
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
        });
        mGamePositionBuffer.position(0);
        mBGPositionBuffer.put(new float[]{
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
        });
        mBGPositionBuffer.position(0);
    }


    /**
     * Wall time of the last camera frame that was marked.
     */
    private long mLastCameraFrameTime = 0;

    @Override
    public void setFaces(FaceInfo[] faces) {
        //控制帧率
        if (!mIsRecording && (mLastCameraFrameTime == 0 || (System.currentTimeMillis() - mLastCameraFrameTime) >= 50)) {
            mLastCameraFrameTime = System.currentTimeMillis();
            mSimpleQueueHelper.offer(new Runnable() {
                @Override
                public void run() {
                    mFrameUpdated = true;
                }
            });
        }
    }


    @Override
    public void setCameraFacing(boolean isFront) {
        mIsFrontCamera = isFront;
        checkCameraConfig();
    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void setCameraRotation(int cameraRotation) {
        mCameraRotation = cameraRotation;
        checkCameraConfig();
    }

    @Override
    public void setRecordingState(boolean isRecording) {
        mIsRecording = isRecording;
        if (mIsRecording) {
            mFrameInterval = 64;
        } else {
            mFrameInterval = 18;
        }
        checkCameraConfig();
    }
}
