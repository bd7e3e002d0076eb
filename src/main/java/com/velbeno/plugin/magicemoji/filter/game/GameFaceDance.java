/*
 * Runs a face-expression rhythm game as a GPUImage filter: the camera frame is drawn as the bottom
 * layer of a 480×640 scene, face sprites rise on a beat schedule from the decrypted JSON config,
 * and matching the expressions tied to a sprite scores points by its height. create() loads the
 * config and bitmaps, onInit() uploads them as GL textures and builds the node tree, and
 * onOutputSizeChanged() fits it to the output. resetAndStart() queues the whole round on the
 * Scheduler, and onDraw() advances it each frame. setFaces() checks detected expressions against
 * live sprites and drives addScore() and showPointLevel(); showGameEnd() builds the report board,
 * and a fixed timer restarts the round.
 */
package com.velbeno.plugin.magicemoji.filter.game;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.SparseBooleanArray;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velbeno.gifshow.magicemoji.PlayerControl;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.expressiondetect.Expression;
import com.velbeno.gifshow.magicemoji.expressiondetect.ExpressionDetect;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;
import com.velbeno.plugin.magicemoji.util.SoundPlayer;

import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.wysaid.animation.Animation2;
import org.wysaid.animation.AnimationAdapter;
import org.wysaid.animation.BezierAnimation;
import org.wysaid.animation.ParallelAnimationSet;
import org.wysaid.animation.PositionAnimation;
import org.wysaid.animation.ScalarAnimation;
import org.wysaid.animation.ScaleAnimation;
import org.wysaid.common.TextureSize;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.scene.AnimationFactory;
import org.wysaid.scene.CharMapSpriteNode;
import org.wysaid.scene.NodeCallback;
import org.wysaid.scene.SceneNode;
import org.wysaid.scene.Scheduler;
import org.wysaid.sprite.BlankSource;
import org.wysaid.sprite.ColorSource;
import org.wysaid.sprite.Sprite;
import org.wysaid.sprite.TextureSprite;

/**
 * Setup must run in order: create() (which calls addTexture), then onInit(), then
 * onOutputSizeChanged(). Each node field is only valid after resetAndStart() or showPointLevel()
 * has built it.
 */
public class GameFaceDance extends GPUImageFilter implements CameraStateSink, PlayerControl, Resettable {

    /**
     * Character set handed to every CharMapSpriteNode, so each font texture must hold these glyphs
     * in this order; setText() may only use these characters, for example "+100" or "62%".
     */
    private static final String FONT_CHAT_MAP = "0123456789+%分";
    /**
     * Hit grades returned by addScore(); showPointLevel() compares them with >= and ==, so their
     * numeric order matters.
     */
    private static final int POINT_LEVEL_GOOD = 1;
    private static final int POINT_LEVEL_GREAT = 2;
    private static final int POINT_LEVEL_PERFECT = 3;

    /**
     * Layer values passed to addChild(): corners, tips, lines and the grade background use FIRST,
     * faces, score pop-ups, fire and the end dim use SECOND, and the note, total score, grade
     * text, fill strips and report board use THIRD.
     */
    private static final int Z_ORDER_FIRST = 1;
    private static final int Z_ORDER_SECOND = 10;
    private static final int Z_ORDER_THIRD = 20;

    /**
     * Static, so the best score is shared by every instance in the process; showGameEnd() shows
     * the high-score badge only when a round beats it strictly.
     */
    private static int sMaxScore = 0;
    /**
     * Bitmaps keyed by the config's texture names; they are kept until onInit() uploads them to
     * mTextures under the same keys.
     */
    private Map<String, Bitmap> mBitmaps = new HashMap<>();

    /**
     * Gson model of the decrypted config. beat holds [start ms, rise duration ms] pairs, exps
     * holds one row per face frame of [expression id, must-detect flag] pairs, and scoreRange
     * holds pairs of [min, max) score and percent ranges.
     */
    public static class DanceConfig implements Serializable {
        @SerializedName("beat")
        public int[] beat; //毫秒
        @SerializedName("define_exp")
        public Expression[] expDefine;
        @SerializedName("exps")
        public Integer[][] exps;
        @SerializedName("face")
        public String faceName;
        @SerializedName("face_col")
        public int faceCol;
        @SerializedName("face_row")
        public int faceRow;
        @SerializedName("face_count")
        public int faceCount;
        @SerializedName("isLive")
        public boolean isLive;
        @SerializedName("textures")
        public Map<String, String> textures;
        @SerializedName("game_report")
        public GameReport gameReport;//游戏结束界面资源
        @SerializedName("score_range")
        public int[][] scoreRange;

        /**
         * Linear search by id. It returns null when expDefine is null or empty, or when no entry
         * has that id.
         */
        Expression getExpressionById(int id){
            if(expDefine == null || expDefine.length == 0){
                return null;
            }

            for (Expression e : expDefine) {
                if(e.id == id){
                    return e;
                }
            }
            return null;
        }

        /**
         * A placed image for the report board: pos and size are read as [x, y] and [width,
         * height], so each needs at least two values.
         */
        public static class Resource implements Serializable{
            @SerializedName("src")
            public String src;
            @SerializedName("pos")
            public float[] pos;
            @SerializedName("size")
            public float[] size;
        }

        /**
         * Report-board layout. The board and highScore are plain images, and the other entries are
         * number fields drawn with the font in their src.
         */
        public static class GameReport implements Serializable{
            @SerializedName("board")
            public Resource board;
            @SerializedName("totalScore")
            public Resource totalScore;
            @SerializedName("perfect")
            public Resource perfect;
            @SerializedName("great")
            public Resource great;
            @SerializedName("good")
            public Resource good;
            @SerializedName("miss")
            public Resource miss;
            @SerializedName("beat")
            public Resource beat;
            @SerializedName("highScore")
            public Resource highScore;
        }
    }

    /**
     * GL textures created in onInit(), plus the "face_place_hold" entry whose id onDraw() replaces
     * with the camera texture each frame.
     */
    private Map<String, TextureHolder> mTextures = new HashMap<>();
    /**
     * Pool of face nodes: true marks a node that is free to hand out again, false marks one in
     * use.
     */
    private Map<SceneNode, Boolean> mCachedFaceNode = new HashMap<>();
    private Map<CharMapSpriteNode, Boolean> mCachedScoreNode = new HashMap<>();

    /**
     * Shader pairs from the Scheduler: mShader draws plain Sprites and the camera layer, and
     * mExtShader draws TextureSprites and char-map fonts.
     */
    private TextureSize mShader;
    private TextureSize mExtShader;

    private Scheduler mScene;
    /**
     * The scene runs only while both flags are true: mResumed follows pause()/resume(), and
     * mResumeManually follows pauseManually()/resumeManually().
     */
    private boolean mResumed = true;
    private boolean mResumeManually = true;
    private Random mRandom = new Random();

    private DanceConfig mDanceConfig;

    /**
     * Face nodes currently rising and still able to score. setFaces() scans them, and a node
     * leaves the list when it is hit or its rise ends.
     */
    private List<SceneNode> mExpressions;

    private boolean mGameEnd;
    private int mScore;
    private int mPerfectCount;
    private int mGreatCount;
    private int mGoodCount;

    private SceneNode mGameNode;
    private SceneNode mBgNode;
    private SceneNode mLineNode1;
    private SceneNode mLineNode2;
    private SceneNode mLevelBgNode;
    private SceneNode mLevelTextNode;
    private SceneNode mTipsNode;
    private SceneNode mEndNode;
    private CharMapSpriteNode mTotalScoreNode;

    private SoundPlayer mHitSound;

    /**
     * Keeps the parsed config and loads the hit sound from the resource folder. Textures arrive
     * later through addTexture().
     */
    public GameFaceDance(String path, DanceConfig danceConfig){
        mDanceConfig = danceConfig;

        mHitSound = new SoundPlayer(path + "/hit.mp3");
    }

    /**
     * Besides storing the bitmap, it replaces mExpressions with a new list on every call, so
     * resetAndStart() needs at least one call to have happened.
     */
    void addTexture(String key, Bitmap bitmap){
        mBitmaps.put(key, bitmap);
        mExpressions = new ArrayList<>();
    }

    private TextureHolder getTexture(String key){
        return mTextures.get(key);
    }

    /**
     * Hands out a free pooled node and marks it in use, or builds a new one that is registered as
     * in use; reuseFaceNode() puts it back.
     */
    private SceneNode obtainFaceNode(){
        for (Map.Entry<SceneNode, Boolean> entry : mCachedFaceNode.entrySet()){
            if(entry.getValue()){
                entry.setValue(false);
                return entry.getKey();
            }
        }

        // One grid sprite holds all face frames; autoplay is off because addFace() picks the frame
        // by index.
        TextureSprite textureSprite = TextureSprite.create(getTexture(mDanceConfig.faceName), null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(mDanceConfig.faceCol, mDanceConfig.faceRow, mDanceConfig.faceCount);
        textureSprite.setAutoPlay(false);

        SceneNode node = new SceneNode(textureSprite, 100.0f, 100.0f);
        // Scales the node to one grid cell: an 800×400 sheet with faceCol 4 and faceRow 2 gives
        // 200×200.
        node.updateScale(textureSprite.getTexture().textureWidth / (float) mDanceConfig.faceCol, textureSprite.getTexture().textureHeight / (float) mDanceConfig.faceRow);
        mCachedFaceNode.put(node, false);
        return node;
    }

    private void reuseFaceNode(SceneNode node){
        mCachedFaceNode.put(node, true);
    }

    /**
     * Works like obtainFaceNode() for the score pop-ups. A reused node has its playback cleared so
     * the previous rise and fade does not carry over.
     */
    private CharMapSpriteNode obtainScoreNode(){

        for (Map.Entry<CharMapSpriteNode, Boolean> entry : mCachedScoreNode.entrySet()){
            if(entry.getValue()){
                entry.setValue(false);
                entry.getKey().clearPlayback();
                return entry.getKey();
            }
        }

        // Built with font_1, but addScore() sets the channel to the grade's font texture on every
        // hit, so the initial font does not matter.
        CharMapSpriteNode scoreNode = new CharMapSpriteNode(getTexture("font_1"), FONT_CHAT_MAP, 30.0f, 43.3f, mExtShader);
        scoreNode.clearPlayback();
        mCachedScoreNode.put(scoreNode, false);
        return scoreNode;
    }

    private void reuseScoreNode(CharMapSpriteNode node){
        mCachedScoreNode.put(node, true);
    }

    /**
     * Runs on the GL thread. It uploads the bitmaps, builds the scene with the root, the game node
     * (the camera layer) and the background node that holds the gameplay, and then starts the
     * first round.
     */
    @Override
    public void onInit() {
        super.onInit();

        for (String key : mBitmaps.keySet()){
            Bitmap bitmap = mBitmaps.get(key);
            // Missing or recycled bitmaps are skipped, so their key has no texture and
            // getTexture() returns null for it.
            if(bitmap == null || bitmap.isRecycled()){
                continue;
            }
            int textureId = MyGLESUtil.loadTextureMipMap(bitmap);
            TextureHolder holder = new TextureHolder(textureId, bitmap.getWidth(), bitmap.getHeight(), false);
            mTextures.put(key, holder);
        }
        // Texture id 0 is only a placeholder: onDraw() writes the camera texture id into this
        // holder before each tick.
        mTextures.put("face_place_hold", new TextureHolder(0, 480, 640, false));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // The layout is authored in 480×640 units; mBgNode is scaled later to map these units onto
        // the real output.
        mScene = new Scheduler(480.0f, 640.0f);
        mShader = mScene.getOrCreateResources(Sprite.class);//获取资源中管理的shader
        mExtShader = mScene.getOrCreateResources(TextureSprite.class);//获取资源中管理的精灵shader

        // Flips the scene vertically; the camera sprite gets its own flip in
        // onOutputSizeChanged().
        mScene.setScale(1.0f, -1.0f);

        SceneNode root = new SceneNode(new BlankSource(), 480.0f, 640.0f);//根节点
        root.moveTo(480.0f / 2, 640.0f / 2);
        mScene.setRootNode(root);

        mGameNode = new SceneNode(new BlankSource(), 480.0f, 640.0f);
        mGameNode.moveTo(480.0f / 2, 640.0f / 2);
        mScene.addNode(mGameNode);

        mBgNode = new SceneNode(new BlankSource(), 480.0f, 640.0f);
        mBgNode.moveTo(480.0f / 2, 640.0f / 2);
        mBgNode.scaleTo(480.0f / 480.0f, 480.0f / 480.0f);
        mGameNode.addChild(mBgNode);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Needs mExpressions from addTexture() and the nodes built above.
        resetAndStart();
    }

    /**
     * Resizes the scene and the camera layer, scales the 480-unit layout to the output width, and
     * adds top and bottom fill strips when the output is narrower than 3:4.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        mScene.setSize(width, height);
        TextureHolder faceTexture = getTexture("face_place_hold");
        // The camera placeholder takes the output size so the game-node sprite fills the whole
        // frame.
        faceTexture.textureWidth = width;
        faceTexture.textureHeight = height;
        // Swaps in a new camera sprite and releases the drawable it replaces.
        mGameNode.replaceDrawable(Sprite.create(faceTexture, mShader.first, mShader.second, false)).release();
        ((Sprite) mGameNode.getDrawable()).setFlipScale(1.0f, -1.0f);

        // In live mode the layout width is capped at 9:16 of the height: 1080×1440 (0.75 > 0.5625)
        // is laid out as if 810 wide.
        if(mDanceConfig.isLive && (float)width / height > 9.0f/16){
            width = (int)(9.0f/16 * height);
        }

        mBgNode.moveTo(getOutputWidth() / 2.0f, getOutputHeight() / 2.0f);
        // Uniform scale from design width to output: 720 wide gives 1.5, so the 640-unit layout is
        // 960 tall.
        mBgNode.scaleTo(width / 480.0f, width / 480.0f);

        mGameNode.setWidth(getOutputWidth());
        mGameNode.setHeight(getOutputHeight());
        mGameNode.moveTo(getOutputWidth() / 2.0f, getOutputHeight() / 2.0f);

        mScene.getRootNode().setWidth(getOutputWidth());
        mScene.getRootNode().setHeight(getOutputHeight());
        mScene.getRootNode().moveTo(getOutputWidth() / 2.0f, getOutputHeight() / 2.0f);
        // The game node is detached first, then every other root child (such as strips from an
        // earlier call) is dropped, and the game node is re-added, so repeated resizes do not
        // stack strips.
        mScene.getRootNode().removeChild(mGameNode, false);
        mScene.getRootNode().removeAllChildren();
        mScene.getRootNode().addChild(mGameNode, Z_ORDER_FIRST);

        //宽高比小于3:4时在上下两侧补边
        float height2 = width / (3.0f /4);
        // height2 is the height of the 3:4 layout at this width, and gap is half the spare height:
        // 720×1280 gives height2 = 960 and gap = 160, so the strips edge at y 160 and y 1120.
        float gap = (height - height2) / 2;
        if(((float) width) / height < 3.0f /4){
            TextureHolder holder = getTexture("fill_top_bottom");
            TextureSprite textureSprite = TextureSprite.create(holder, null, mExtShader.first, mExtShader.second, false);
            textureSprite.setGrid(1, 2, 2);
            textureSprite.setFrameIndex(0);
            textureSprite.setAutoPlay(false);
            // Frame 0 of a 1×2 sheet is the top strip, and frame 1 the bottom one. Each strip is
            // output-width wide and 0.2222 of that tall, with its hotspot set toward the gap edge.
            SceneNode n1 = new SceneNode(textureSprite, getOutputWidth(), getOutputWidth() * 0.22222222f);
            n1.setHotspot(0.0f, 1.0f);
            n1.updateScale(holder.textureWidth, holder.textureHeight / 2.0f);
            n1.moveTo(getOutputWidth() / 2.0f, gap);

            textureSprite = TextureSprite.create(holder, null, mExtShader.first, mExtShader.second, false);
            textureSprite.setGrid(1, 2, 2);
            textureSprite.setFrameIndex(1);
            textureSprite.setAutoPlay(false);
            SceneNode n2 = new SceneNode(textureSprite, getOutputWidth(), getOutputWidth() * 0.22222222f);
            n2.setHotspot(0.0f, -1.0f);
            n2.moveTo(getOutputWidth() / 2.0f, height2 + gap);
            n2.updateScale(holder.textureWidth, holder.textureHeight / 2.0f);

            mScene.getRootNode().addChild(n1, Z_ORDER_THIRD);
            mScene.getRootNode().addChild(n2, Z_ORDER_THIRD);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Posts the restart to the GL thread; onDraw() runs it through runPendingOnDrawTasks() before
     * the next tick.
     */
    @Override
    public void reset() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                resetAndStart();
            }
        });
    }

    /**
     * Clears the counters and flags, rebuilds the background children, and queues the round's
     * timers: the intro at 1000 ms, the beat chain from beat[0], restart tips at 19000 ms and a
     * new round at 20000 ms.
     */
    private void resetAndStart(){
        //初始化数据
        mScore = 0;
        mPerfectCount = 0;
        mGreatCount = 0;
        mGoodCount = 0;

        mGameEnd = false;
        mResumed = true;
        mResumeManually = true;

        // Drops references to faces from the previous round; mBgNode.removeAllChildren() then
        // detaches every round node.
        mExpressions.clear();
        mScene.reset();
        mBgNode.removeAllChildren();

        //游戏区域四角
        TextureHolder textureHolder = getTexture("game_area_corner");//左上
        // Four corner frames from a 2×2 sheet. Each hotspot is set to the outer corner so a corner
        // stays anchored while it moves.
        TextureSprite textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(2, 2, 4);
        textureSprite.setFrameIndex(0);
        textureSprite.setAutoPlay(false);
        SceneNode node = new SceneNode(textureSprite, 43.0f, 43.0f);
        node.updateScale(textureHolder.textureWidth / 2.0f, textureHolder.textureHeight / 2.0f);
        node.setHotspot(-1.0f, -1.0f);
        node.moveTo(202.0f, 280.0f);
        // Each corner starts near the centre box, moves vertically to y 72 or 536 in 500 ms, then
        // after a 500 ms delay moves horizontally to x 0 or 480, opening the play area over 1 s.
        node.setPlayback(ParallelAnimationSet.create(false,
                new PositionAnimation(202.0f, 280.0f, 202.0f, 72.0f, 500),
                new PositionAnimation(202.0f, 72.0f, 0.0f, 72.0f, 500).setDelay((long) 500)));
        mBgNode.addChild(node, Z_ORDER_FIRST);

        textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(2, 2, 4);
        textureSprite.setFrameIndex(1);
        textureSprite.setAutoPlay(false);
        node = new SceneNode(textureSprite, 43.0f, 43.0f);//右上
        node.updateScale(textureHolder.textureWidth / 2.0f, textureHolder.textureHeight / 2.0f);
        node.setHotspot(1.0f, -1.0f);
        node.moveTo(274.0f, 280.0f);
        node.setPlayback(ParallelAnimationSet.create(false,
                new PositionAnimation(274.0f, 280.0f, 274.0f, 72.0f, 500),
                new PositionAnimation(274.0f, 72.0f, 480.0f, 72.0f, 500).setDelay((long) 500)));
        mBgNode.addChild(node, Z_ORDER_FIRST);

        textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(2, 2, 4);
        textureSprite.setFrameIndex(2);
        textureSprite.setAutoPlay(false);
        node = new SceneNode(textureSprite, 43.0f, 43.0f);//左下
        node.updateScale(textureHolder.textureWidth / 2.0f, textureHolder.textureHeight / 2.0f);
        node.setHotspot(-1.0f, 1.0f);
        node.moveTo(202.0f, 351.0f);
        node.setPlayback(ParallelAnimationSet.create(false,
                new PositionAnimation(202.0f, 351.0f, 202.0f, 536.0f, 500),
                new PositionAnimation(202.0f, 536.0f, 0.0f, 536.0f, 500).setDelay((long) 500)));
        mBgNode.addChild(node, Z_ORDER_FIRST);

        textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(2, 2, 4);
        textureSprite.setFrameIndex(3);
        textureSprite.setAutoPlay(false);
        node = new SceneNode(textureSprite, 43.0f, 43.0f);//右下
        node.updateScale(textureHolder.textureWidth / 2.0f, textureHolder.textureHeight / 2.0f);
        node.setHotspot(1.0f, 1.0f);
        node.moveTo(274.0f, 351.0f);
        node.setPlayback(ParallelAnimationSet.create(false,
                new PositionAnimation(274.0f, 351.0f, 274.0f, 536.0f, 500),
                new PositionAnimation(274.0f, 536.0f, 480.0f, 536.0f, 500).setDelay((long) 500)));
        mBgNode.addChild(node, Z_ORDER_FIRST);

        //游戏提示
        textureHolder = getTexture("tips");
        // Seven-frame tip animation looping at rate 30. The 1000 ms task below fades it out and
        // then removes it and sets it to null.
        textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(1, 7, 7);
        textureSprite.setFrameIndex(0);
        textureSprite.setLoop(true);
        textureSprite.play(30.0, false);

        mTipsNode = new SceneNode(textureSprite, 300.0f, 40.0f);
        mTipsNode.updateScale(textureSprite.getTexture().textureWidth, textureSprite.getTexture().textureHeight / 7.0f);
        mTipsNode.moveTo(240.0f, 360.0f);
        mBgNode.addChild(mTipsNode, Z_ORDER_FIRST);

        //线条动画
        textureHolder = getTexture("line");
        // Two animated lines at y 80 and y 530 frame the scoring zones. setFaces() stops their
        // animate() run on a hit, and the listeners put frame 0 back when that run ends or is
        // cancelled.
        final TextureSprite ts1 = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        ts1.setGrid(1, 10, 10);
        ts1.setFrameIndex(0);
        ts1.setLoop(true);
        ts1.play(10.0, false);
        mLineNode1 = new SceneNode(ts1, 480.0f, 40.0f);
        mLineNode1.updateScale(textureHolder.textureWidth, textureHolder.textureHeight / 10.0f);
        mLineNode1.moveTo(240.0f, 80.0f);
        mLineNode1.animate(20.0f, 10).addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation2 anim) {
                ts1.setFrameIndex(0);
            }

            @Override
            public void onAnimationCancel(Animation2 anim) {
                ts1.setFrameIndex(0);
            }
        });
        mBgNode.addChild(mLineNode1, Z_ORDER_FIRST);

        final TextureSprite ts2 = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        ts2.setGrid(1, 10, 10);
        ts2.setFrameIndex(0);
        ts2.setLoop(true);
        ts2.play(10.0, false);
        mLineNode2 = new SceneNode(ts2, 480.0f, 40.0f);
        mLineNode2.updateScale(textureHolder.textureWidth, textureHolder.textureHeight / 10.0f);
        mLineNode2.moveTo(240.0f, 530.0f);
        mLineNode2.animate(20.0f, 10).addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation2 anim) {
                ts2.setFrameIndex(0);
            }

            @Override
            public void onAnimationCancel(Animation2 anim) {
                ts2.setFrameIndex(0);
            }
        });
        mBgNode.addChild(mLineNode2, Z_ORDER_FIRST);

        //音符
        textureHolder = getTexture("yinfu");
        // Looping 10-frame note strip (2×5 grid), slightly squashed vertically by the flip scale.
        // It starts invisible and fades in with the score at 1000 ms.
        textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
        textureSprite.setGrid(2, 5, 10);
        textureSprite.setFrameIndex(0);
        textureSprite.setLoop(true);
        textureSprite.play(20.0, false);
        textureSprite.setFlipScale(1.0f, 0.969f);

        // Hotspot (0, 1) with y 640 anchors the strip at the bottom edge of the layout.
        final SceneNode note = new SceneNode(textureSprite, 480.0f, 130.0f);
        note.updateScale(textureSprite.getTexture().textureWidth / 2.0f, textureSprite.getTexture().textureHeight / 5.0f);
        note.setHotspot(0.0f, 1.0f);
        note.moveTo(240.0f, 640.0f);
        note.setAlpha(0.0f);
        mBgNode.addChild(note, Z_ORDER_THIRD);

        //分数
        mTotalScoreNode = new CharMapSpriteNode(getTexture("font_3"), FONT_CHAT_MAP, 36.0f, 52.0f, mExtShader);
        // Uses the font_3 texture and starts invisible; addScore() updates its text, and
        // showGameEnd() removes it.
        mTotalScoreNode.setText(String.valueOf(mScore));
        mTotalScoreNode.moveTo(240.0f, 120.0f);
        mTotalScoreNode.setAlpha(0.0f);
        mBgNode.addChild(mTotalScoreNode, Z_ORDER_THIRD);

        // After 1 s the tips fade out over 500 ms and are removed 500 ms later, while the note and
        // total score fade in. The score's alpha is set to 1 when its fade ends or is cancelled,
        // so it stays visible.
        mScene.scheduleOnce(null, new NodeCallback.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode n, long interval) {

                mTipsNode.setPlayback(AnimationFactory.fadeOut(500L));
                mScene.scheduleOnce(null, new NodeCallback.ScheduleCallback() {
                    @Override
                    public void onSchedule(SceneNode node, long interval) {
                        mTipsNode.removeFromParent();
                        mTipsNode = null;
                    }
                }, 500L);

                note.setPlayback(AnimationFactory.fadeIn(1000L));
                mTotalScoreNode.setPlayback(AnimationFactory.fadeIn(500L).addListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation2 anim) {
                        mTotalScoreNode.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(Animation2 anim) {
                        mTotalScoreNode.setAlpha(1.0f);
                    }
                }));
            }
        }, 1000L);

        // beat 为 [出现时刻, 持续时长] 成对排列
        final int[] dur = {mDanceConfig.beat[1]};
        // Self-rescheduling beat chain. The first call at beat[0] launches a face rising for dur
        // ms, then it finds the next pair whose start is still ahead. With beat {1000, 2000, 1500,
        // 2000}, a face is added at 1000 ms; 1500 is ahead, so the next call comes 500 ms later
        // with dur 2000; after that no start remains, so it waits 1000 ms with dur 0 and then ends
        // the game.
        mScene.scheduleOnce(null, new NodeCallback.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode n, long interval) {

                // A dur of 0 marks that the table is used up; mGameEnd also makes setFaces()
                // ignore later frames.
                if(mGameEnd || dur[0] <= 0){
                    mGameEnd = true;
                    showGameEnd();
                    return;
                }

                addFace(dur[0]);

                long elapsedTime = mScene.getElapsedTime();
                long tempDuration = 0;
                // Only even indices are starts. A start equal to the elapsed time is not ahead, so
                // the pair just played is skipped.
                for (int i = 0; i < mDanceConfig.beat.length - 1; i += 2) {
                    if (elapsedTime < mDanceConfig.beat[i]) {
                        tempDuration = mDanceConfig.beat[i] - elapsedTime;
                        dur[0] = mDanceConfig.beat[i + 1];
                        break;
                    }
                }

                // No future start was found, so the end is scheduled one second out.
                if(tempDuration == 0){
                    tempDuration = 1000L;
                    dur[0] = 0;
                }

                mScene.scheduleOnce(null, this, tempDuration);
            }
        }, mDanceConfig.beat[0]);

        // The restart timing is fixed and is not derived from the beat table. At 19 s the report
        // board is removed and a four-frame restart tip is shown.
        mScene.scheduleOnce(null, new NodeCallback.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long interval) {
                if(mEndNode != null){
                    mEndNode.removeFromParent();
                    mEndNode = null;
                }
                TextureHolder tipsTextureHolder = getTexture("restart_tips");
                TextureSprite tipsTextureSprite = TextureSprite.create(tipsTextureHolder, null, mExtShader.first, mExtShader.second, false);
                tipsTextureSprite.setGrid(1, 4, 4);
                tipsTextureSprite.play(4.0, false);
                tipsTextureSprite.setFrameIndex(0);

                SceneNode tipsNode = new SceneNode(tipsTextureSprite, 200.0f, 33.0f);
                tipsNode.updateScale(tipsTextureHolder.textureWidth, tipsTextureHolder.textureHeight / 4.0f);
                tipsNode.moveTo(240.0f, 360.0f);
                mBgNode.addChild(tipsNode, Z_ORDER_THIRD);
            }
        }, 1000L + 18000L);

        // At 20 s the round restarts, so the game loops until the filter is destroyed.
        mScene.scheduleOnce(null, new NodeCallback.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long interval) {
                resetAndStart();
            }
        }, 1000L + 19000L);
    }

    /**
     * Launches one face that rises from the bottom edge (y 640) to y 80 in dur ms along a curve,
     * and registers it in mExpressions so setFaces() can score it.
     */
    private void addFace(int dur){
        // The random face frame also picks the row of exps holding the expression pairs for that
        // face, so exps needs at least faceCount rows.
        final int index = mRandom.nextInt(mDanceConfig.faceCount);
        Integer[] exp = mDanceConfig.exps[index];
        final SceneNode node = obtainFaceNode();
        ((TextureSprite)node.getDrawable()).setFrameIndex(index);
        // px falls in 50..429. The control-point offset has its sign flipped on the left half, so
        // faces near either edge bend toward the centre first.
        int px = mRandom.nextInt(380) + 50;
        int offset = 100;
        if(px < 240){
            offset = -100;
        }
        node.moveTo(px , 640.0f);
        node.setTag(exp);
        // The fade takes the last 300 ms of the rise, so dur below 300 gives a negative delay.
        node.setPlayback(ParallelAnimationSet.create(false,
                new BezierAnimation(px, 640.0f, px, 80.0f,
                        px - offset, 200.0f,
                        px + offset, 500.0f, dur),
                AnimationFactory.fadeOut(300L).setDelay((long) (dur - 300))).addListener(new AnimationAdapter() {
            // A face that reaches the top unhit is detached, pooled and removed from the live
            // list; showGameEnd() counts it as a miss.
            @Override
            public void onAnimationEnd(Animation2 anim) {
                node.removeFromParent();
                reuseFaceNode(node);
                mExpressions.remove(node);
            }
        }));

        mBgNode.addChild(node, Z_ORDER_SECOND, false);
        mExpressions.add(node);
    }

    /**
     * Grades a hit by the face's layout y: above 530 is good (30), strictly between 200 and 410 is
     * perfect (100), and anything else, such as y 450 or y 150, is great (50).
     */
    private int addScore(float x, float y){

        TextureHolder textureHolder;
        int score;
        int pointLevel;
        // The first branch wins, so a y of 550 is good even though it is also outside the perfect
        // band.
        if(y > 530){
            textureHolder = getTexture("font_1");
            mGoodCount++;
            score = 30;
            pointLevel = POINT_LEVEL_GOOD;
        }else if(y > 200 && y < 410){
            textureHolder = getTexture("font_3");
            score = 100;
            pointLevel = POINT_LEVEL_PERFECT;
            mPerfectCount++;
        }else{
            textureHolder = getTexture("font_2");
            mGreatCount++;
            score = 50;
            pointLevel = POINT_LEVEL_GREAT;
        }

        final CharMapSpriteNode numberNode = obtainScoreNode();
        // The pooled pop-up switches to the grade's font texture by id.
        numberNode.setChannel(textureHolder.textureId);
        numberNode.setText("+" + score);
        numberNode.setHotspot(0.0f, 1.0f);
        numberNode.moveTo(x, y);
        // The "+score" pop-up rises 100 units over 1 s and fades during the last 500 ms.
        numberNode.setPlayback(ParallelAnimationSet.create(false,
                AnimationFactory.moveBy(numberNode, 0.0f, -100.0f, 1000L),
                AnimationFactory.fadeOut(500L).setDelay(500L)));

        mBgNode.addChild(numberNode, Z_ORDER_SECOND, false);

        // Scheduled against the node itself and run at 1 s, when the pop-up's animation is done,
        // to detach it and return it to the pool.
        mScene.scheduleOnce(numberNode, new NodeCallback.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long interval) {
                numberNode.removeFromParent(true);
                reuseScoreNode(numberNode);
            }
        }, 1000L);

        // Updates the total and pulses its scale to 1.2 with one repeat.
        mScore += score;
        mTotalScoreNode.setText(String.valueOf(mScore));
        mTotalScoreNode.setPlayback(new ScaleAnimation(1.0f, 1.0f, 1.2f, 1.2f, 200L).setRepeatCount(1).setRepeatMode(2));

        return pointLevel;
    }

    /**
     * Plays the hit sound, shakes the camera layer for great and perfect hits, and shows the grade
     * background, fire bursts and grade text.
     */
    private void showPointLevel(final int level){

        mHitSound.play();

        if(level >= POINT_LEVEL_GREAT){

            // Shake offset is ±5 units per axis, tripled to ±15 for perfect.
            int offx = mRandom.nextBoolean() ? -5 : 5;
            int offy = mRandom.nextBoolean() ? -5 : 5;
            if(level == POINT_LEVEL_PERFECT){
                offy *= 3;
                offx *= 3;
            }

            final float rawX = getOutputWidth() / 2;
            final float rawY = getOutputHeight() / 2;
            // Four 50 ms moves, each starting from the centre, visit the four diagonal offsets
            // over 200 ms, while the scale pulses to 1.02 and back over 200 ms.
            mGameNode.setPlayback(ParallelAnimationSet.create(false,
                    new PositionAnimation(rawX, rawY, rawX + offx, rawY + offy, 50L),
                    new PositionAnimation(rawX, rawY, rawX - offx, rawY + offy, 50L).setDelay(50L),
                    new PositionAnimation(rawX, rawY, rawX - offx, rawY - offy, 50L).setDelay(100L),
                    new PositionAnimation(rawX, rawY, rawX + offx, rawY - offy, 50L).setDelay(150L),
                    new ScaleAnimation(1.0f, 1.0f, 1.02f, 1.02f, 100L),
                    new ScaleAnimation(1.02f, 1.02f, 1.0f, 1.0f, 100L).setDelay(100L)).addListener(new AnimationAdapter() {
                // Whether the shake ends or is cancelled by a new hit, the game node snaps back to
                // the centre at scale 1.
                @Override
                public void onAnimationEnd(Animation2 anim) {
                    mGameNode.moveTo(rawX, rawY);
                    mGameNode.scaleTo(1.0f, 1.0f);
                }

                @Override
                public void onAnimationCancel(Animation2 anim) {
                    mGameNode.moveTo(rawX, rawY);
                    mGameNode.scaleTo(1.0f, 1.0f);
                }
            }));
        }

        SceneNode levelFireNode;
        TextureHolder fireHolder = null;
        TextureHolder fireHolder2;
        int bgFrame;
        int textFrame;

        // Frame choice per grade: good shows text frame 0 only; great uses background frame 1,
        // text frame 1 and one fire; perfect uses frame 2 for both plus a second, larger fire.
        switch (level){
            case POINT_LEVEL_GOOD: {
                textFrame = 0;
                bgFrame = -1;
                fireHolder2 = null;
                fireHolder = null;
                break;
            }
            case POINT_LEVEL_GREAT: {
                fireHolder = getTexture("level_great_fire");
                textFrame = 1;
                bgFrame = 1;
                fireHolder2 = null;
                break;
            }
            case POINT_LEVEL_PERFECT: {
                fireHolder = getTexture("level_perfect_fire");
                fireHolder2 = getTexture("level_perfect_fire_2");
                textFrame = 2;
                bgFrame = 2;
                break;
            }
            default:{
                textFrame = -1;
                bgFrame = -1;
                fireHolder2 = null;
            }
        }

        if(bgFrame >= 0){
            // The background node is created once and reused; each hit resets its frame and alpha
            // and restarts its stretch and fade.
            if(mLevelBgNode == null){//得分背景动画
                TextureHolder textureHolder = getTexture("level_bg");
                TextureSprite textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
                textureSprite.setGrid(1, 3, 3);
                textureSprite.setAutoPlay(false);
                mLevelBgNode = new SceneNode(textureSprite, 280.0f, 150.0f);
                mLevelBgNode.updateScale(textureHolder.textureWidth, textureHolder.textureHeight / 3.0f);
                mLevelBgNode.moveTo(240.0f, 75.0f);
            }
            ((TextureSprite)mLevelBgNode.getDrawable()).setFrameIndex(bgFrame);
            mLevelBgNode.setAlpha(1.0f);
            mLevelBgNode.setPlayback(ParallelAnimationSet.create(false,
                    new ScaleAnimation(1.0f, 1.0f, 1.0f, 2.0f, 100L),
                    new ScaleAnimation(1.0f, 2.0f, 1.0f, 1.0f, 100L).setDelay(100L),
                    AnimationFactory.fadeOut(200L).setDelay(600L)));
            mBgNode.addChild(mLevelBgNode, Z_ORDER_FIRST, false);

            // Cancels the removal left by an earlier hit so a quick second hit is not removed
            // early. The 800 ms removal matches the fade, which starts at 600 ms and lasts 200 ms.
            mScene.cancelTasksFor(mLevelBgNode);
            mScene.scheduleOnce(mLevelBgNode, new NodeCallback.ScheduleCallback() {
                @Override
                public void onSchedule(SceneNode node, long interval) {
                    mLevelBgNode.removeFromParent();
                }
            }, 800L);
        }

        // 15-frame fire burst from a 5×3 sheet at the grade position. Its listeners detach it when
        // the animation ends or is cancelled, so each burst is a new, unpooled node.
        if(fireHolder != null){//得分背景晕动画
            TextureSprite textureSprite = TextureSprite.create(fireHolder, null, mExtShader.first, mExtShader.second, false);
            textureSprite.setGrid(5, 3, 15);
            textureSprite.setFrameIndex(0);
            levelFireNode = new SceneNode(textureSprite, 230.0f, 230.0f);
            levelFireNode.updateScale(fireHolder.textureWidth / 5.0f, fireHolder.textureHeight / 3.0f);
            levelFireNode.moveTo(240.0f, 75.0f);
            // Random rotation in [0, π) varies each burst.
            levelFireNode.rotateTo((float) (mRandom.nextFloat() * Math.PI));
            levelFireNode.animate(20.0f, 15).addListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation2 anim) {
                    levelFireNode.removeFromParent();
                }

                @Override
                public void onAnimationCancel(Animation2 anim) {
                    levelFireNode.removeFromParent();
                }
            });
            levelFireNode.stopAnimation();
            mBgNode.addChild(levelFireNode, Z_ORDER_SECOND);
        }

        // Perfect adds a second, 420-unit fire 200 ms after the first.
        if(fireHolder2 != null){
            final TextureHolder f2 = fireHolder2;
            mScene.scheduleOnce(null, new NodeCallback.ScheduleCallback() {
                @Override
                public void onSchedule(SceneNode node, long interval) {
                    final TextureSprite ts2 = TextureSprite.create(f2, null, mExtShader.first, mExtShader.second, false);
                    ts2.setGrid(5, 3, 15);
                    ts2.setFrameIndex(0);

                    final SceneNode levelFireNode = new SceneNode(ts2, 420.0f, 420.0f);
                    levelFireNode.updateScale(f2.textureWidth / 5.0f, f2.textureHeight / 3.0f);
                    levelFireNode.moveTo(240.0f, 75.0f);
                    levelFireNode.rotateTo((float) (mRandom.nextFloat() * Math.PI));
                    levelFireNode.animate(20.0f, 15).addListener(new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation2 anim) {
                            levelFireNode.removeFromParent();
                        }

                        @Override
                        public void onAnimationCancel(Animation2 anim) {
                            levelFireNode.removeFromParent();
                        }
                    });
                    levelFireNode.stopAnimation();
                    mBgNode.addChild(levelFireNode, Z_ORDER_SECOND);
                }
            }, 200L);
        }

        // The text node is reused like the background node. The removal at 1200 ms matches the
        // fade, which starts at 1000 ms and lasts 200 ms, and cancelTasksFor again drops any
        // earlier pending removal.
        if(textFrame >= 0){//得分文字动画
            if(mLevelTextNode == null) {
                TextureHolder textureHolder = getTexture("level_text");
                TextureSprite textureSprite = TextureSprite.create(textureHolder, null, mExtShader.first, mExtShader.second, false);
                textureSprite.setGrid(1, 3, 3);
                textureSprite.setAutoPlay(false);
                mLevelTextNode = new SceneNode(textureSprite, 120.0f, 80.0f);
                mLevelTextNode.updateScale(textureHolder.textureWidth, textureHolder.textureHeight / 3.0f);
                mLevelTextNode.moveTo(240.0f, 50.0f);
            }
            ((TextureSprite)mLevelTextNode.getDrawable()).setFrameIndex(textFrame);
            mLevelTextNode.setAlpha(1.0f);
            mLevelTextNode.setPlayback(ParallelAnimationSet.create(false,
                    new ScaleAnimation(1.0f, 1.0f, 1.1f, 1.1f, 200L),
                    AnimationFactory.fadeOut(200L).setDelay(1000L)));

            mBgNode.addChild(mLevelTextNode, Z_ORDER_THIRD, false);
            // Cancels first for the same reason as the background node: a new hit within 1.2 s
            // keeps the text up.
            mScene.cancelTasksFor(mLevelTextNode);
            mScene.scheduleOnce(mLevelTextNode, new NodeCallback.ScheduleCallback() {
                @Override
                public void onSchedule(SceneNode node, long interval) {
                    mLevelTextNode.removeFromParent();
                }
            }, 1200L);
        }
    }

    /**
     * Dims the play area and, when the config has a report, scales in a board showing the total,
     * per-grade counts, misses, a beat-percentage estimate and, on a new best, a high-score badge.
     */
    private void showGameEnd(){
        mTotalScoreNode.removeFromParent();
        // Dividing the output size by the background scale gives the output in layout units, so
        // the half-alpha black layer covers the whole frame when centred at (240, 320).
        int width = (int)(getOutputWidth() / mBgNode.getScaling().x);
        int height = (int)(getOutputHeight() / mBgNode.getScaling().y);
        ColorSource like = ColorSource.create(0xFF000000, width, height, false);
        SceneNode filterNode = new SceneNode(like, width, height);
        filterNode.moveTo(240.0f, 320.0f);
        filterNode.setAlpha(0.5f);
        filterNode.setPlayback(new ScalarAnimation(0.0f, 0.5f, 500L));
        mBgNode.addChild(filterNode, Z_ORDER_SECOND);

        DanceConfig.GameReport gameReport = mDanceConfig.gameReport;
        // Without a report only the dim layer is shown.
        if(gameReport == null){
            return;
        }
        DanceConfig.Resource resource = gameReport.board;
        SceneNode gameNode = new SceneNode(getTexture(resource.src),
                resource.size[0], resource.size[1], mShader);
        gameNode.moveTo(resource.pos[0], resource.pos[1]);

        resource = gameReport.totalScore;
        CharMapSpriteNode total = new CharMapSpriteNode(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        total.setText(String.valueOf(mScore));
        total.moveTo(resource.pos[0], resource.pos[1]);
        gameNode.addChild(total);

        resource = gameReport.perfect;
        CharMapSpriteNode perfect = new CharMapSpriteNode(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        perfect.setText(String.valueOf(mPerfectCount));
        perfect.moveTo(resource.pos[0], resource.pos[1]);
        gameNode.addChild(perfect);

        resource = gameReport.great;
        CharMapSpriteNode great = new CharMapSpriteNode(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        great.setText(String.valueOf(mGreatCount));
        great.moveTo(resource.pos[0], resource.pos[1]);
        gameNode.addChild(great);

        resource = gameReport.good;
        CharMapSpriteNode good = new CharMapSpriteNode(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        good.setText(String.valueOf(mGoodCount));
        good.moveTo(resource.pos[0], resource.pos[1]);
        gameNode.addChild(good);

        resource = gameReport.miss;
        // Each beat pair is one face, so 20 beat values are 10 faces; with 7 hits this shows 3,
        // and the count is floored at 0.
        int missCount = mDanceConfig.beat.length / 2 - mGoodCount - mGreatCount - mPerfectCount;
        CharMapSpriteNode miss = new CharMapSpriteNode(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        miss.setText(String.valueOf(Math.max(0, missCount)));
        miss.moveTo(resource.pos[0], resource.pos[1]);
        gameNode.addChild(miss);

        // scoreRange 成对排列: [分数区间, 击败百分比区间]
        int beat50Score = 0;
        // Finds the first score range [min, max) holding the score and maps it linearly onto its
        // percent range, adding -3..+2 of noise and clamping to 0..99. Score 750 in [500, 1000)
        // with percent range [40, 80] gives 60, so 57..62 is shown. A score of 0 or one in no
        // range gives 0%.
        if(mScore > 0){
            int[] range;
            int[] range2;
            for (int i = 0; i < mDanceConfig.scoreRange.length - 1; i += 2) {
                range = mDanceConfig.scoreRange[i];
                range2 = mDanceConfig.scoreRange[i+1];
                if(mScore >= range[0] && mScore < range[1]){
                    if(range2[0] == range2[1]){
                        beat50Score = Math.min(99, Math.max(0, range2[0]));
                    }else{
                        beat50Score = Math.min(99, Math.max(0, Math.round((float)(mScore - range[0])/(range[1] - range[0]) * (range2[1] - range2[0]) + range2[0]) + mRandom.nextInt(6) - 3));
                    }
                    break;
                }
            }
        }

        resource = gameReport.beat;
        CharMapSpriteNode beat50 = new CharMapSpriteNode(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        beat50.setText(beat50Score + "%");
        beat50.moveTo(resource.pos[0], resource.pos[1]);
        gameNode.addChild(beat50);

        // Updates the shared best before showing the badge, so only a strictly higher score later
        // in the process gets it.
        if(mScore > sMaxScore){
            sMaxScore = mScore;
            resource = gameReport.highScore;
            SceneNode highScore = new SceneNode(getTexture(resource.src),
                    resource.size[0], resource.size[1], mShader);
            highScore.moveTo(resource.pos[0], resource.pos[1]);
            gameNode.addChild(highScore);
        }

        // The board grows from 0.1 to full scale over 300 ms; mEndNode lets the restart-tips task
        // remove it.
        gameNode.setPlayback(new ScaleAnimation(0.1f, 0.1f, 1.0f, 1.0f, 300L));
        mEndNode = gameNode;
        mBgNode.addChild(gameNode, Z_ORDER_THIRD);
    }

    /**
     * Runs each frame on the GL thread: it binds the camera frame to the background layer, runs
     * queued tasks such as reset(), and ticks and draws the scene with blending.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer vertexCoordBuffer, FloatBuffer textureCoordBuffer) {
        //用于绘制背景板
        TextureHolder faceTexture = getTexture("face_place_hold");
        // The game-node sprite was built on this holder, so writing the id here makes it draw the
        // current camera texture.
        faceTexture.textureId = textureId;

        // Runs queued runOnDraw tasks before the tick so a reset takes effect in this frame.
        runPendingOnDrawTasks();

        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending, so sprite colours must already
        // be multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);//混合模式

        // tick() advances the timers and animations and draws; release() comes after it in each
        // frame.
        mScene.tick();
        mScene.release();

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Scores against the first detected face only. Every live face whose expression pairs all
     * match is hit once, and the best grade among this frame's hits drives the effects.
     */
    @Override
    public void setFaces(FaceInfo[] faceInfos) {

        // Skips the frame when there is no face, the round has ended or the scene is paused, so
        // expressions held during a pause do not score.
        if(faceInfos == null || faceInfos.length == 0 || mGameEnd || !mScene.isRunning()){
            return;
        }

        FaceInfo faceInfo = faceInfos[0];

        int guessV = 0;
        if(!mExpressions.isEmpty()){
            boolean detectAll;
            boolean detected;
            // Caches each expression id's result for this frame, so faces sharing an id call
            // ExpressionDetect.detect once.
            SparseBooleanArray detectedExp = new SparseBooleanArray();
            for (Iterator<SceneNode> iterator = mExpressions.iterator(); iterator.hasNext();) {
                detectAll = true;
                final SceneNode node = iterator.next();
                if(node.getTag() instanceof Integer[]){
                    // 标签成对排列: [表情id, 是否需要检测到]
                    Integer[] expTag = (Integer[])node.getTag();
                    // Tag pairs are [expression id, flag]: flag 1 requires the expression to be
                    // detected, and any other value requires it to be absent. The first mismatch
                    // stops the check for this face.
                    for (int i = 0; i < expTag.length - 1; i += 2) {
                        int key = expTag[i];
                        int needDetected = expTag[i+1];
                        if(detectedExp.indexOfKey(key) < 0){
                            boolean isDetected = ExpressionDetect.detect(mDanceConfig.getExpressionById(key), faceInfo);
                            detectedExp.put(key, isDetected);
                        }

                        detected = detectedExp.get(key);
                        boolean b = needDetected == 1;
                        if(detected == b){
                            continue;
                        }
                        detectAll = false;
                        break;
                    }

                    // A match scores at the face's current translation, so the grade depends on
                    // how far it has risen. The fade replaces the rise animation, and the node is
                    // pooled after the fade.
                    if(detectAll){
                        int scoreV = addScore(node.getTranslation().x, node.getTranslation().y);
                        guessV = Math.max(scoreV, guessV);
                        node.setPlayback(AnimationFactory.fadeOut(500L).addListener(new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation2 anim) {
                                node.removeFromParent();
                                reuseFaceNode(node);
                            }
                        }));
                        // Removing through the iterator keeps the loop valid and stops the same
                        // face from scoring again in later frames.
                        iterator.remove();
                    }
                }
            }
            // guessV stays 0 when nothing was hit this frame, so no sound or effects play.
            if(guessV > 0){
                mLineNode1.stopAnimation();
                mLineNode2.stopAnimation();
                showPointLevel(guessV);
            }
        }
    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void setCameraRotation(int rotation) {

    }

    @Override
    public void setCameraFacing(boolean isFrontCamera) {

    }

    @Override
    public void setRecordingState(boolean isRecording) {

    }

    /**
     * Always pauses the scene; resume() restarts it only if no manual pause is active.
     */
    @Override
    public void pause() {
        mResumed = false;
        mScene.pause();
    }

    /**
     * Resumes only when pauseManually() is not in effect.
     */
    @Override
    public void resume() {
        mResumed = true;
        if (mResumeManually) {
            mScene.resume();
        }
    }

    /**
     * The manual pair mirrors pause()/resume(); a manual resume has no effect while a lifecycle
     * pause is in effect.
     */
    @Override
    public void pauseManually() {
        mResumeManually = false;
        mScene.pause();
    }

    @Override
    public void resumeManually() {
        mResumeManually = true;
        if (mResumed) {
            mScene.resume();
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Frees the sound, the scene, the reusable grade nodes, both pools and every uploaded texture.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mHitSound.release();

        mScene.destroy();

        if(mLevelTextNode != null){
            mLevelTextNode.release();
        }

        if (mLevelBgNode != null) {
            mLevelBgNode.release();
        }

        for (SceneNode node : mCachedFaceNode.keySet()) {
            node.release();
        }

        for (CharMapSpriteNode node : mCachedScoreNode.keySet()) {
            node.release();
        }

        int[] tempT = new int[mTextures.values().size()];
        int index = 0;
        for (TextureHolder holder : mTextures.values()) {
            // The placeholder holds the camera's texture id, which this filter does not own, so it
            // is deleted as 0, a name glDeleteTextures ignores.
            tempT[index] = holder == mTextures.get("face_place_hold") ? 0 : holder.textureId;
            index++;
        }
        GLES20.glDeleteTextures(tempT.length, tempT, 0);
    }

    /**
     * Builds a filter from "relativePath/res/": it reads config_and.ex, turns it into a
     * DanceConfig, and loads each texture bitmap through the loader. Any failure prints the stack
     * trace and returns null.
     */
    public static GameFaceDance create(String relativePath, String res, BitmapLoader bitmapFactory){
        String path = relativePath + "/" + res + "/";
        GameFaceDance danceFilter = null;
        try {
            // The file is passed through EncryptionUtils.aesDecrypt with the default resource key,
            // and the result is parsed as JSON by Gson.
            String content = EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(new FileInputStream(path + "config_and.ex")), EncryptionUtils.DEFAULT_RES_KEY);
            Gson gson = new Gson();
            DanceConfig config = gson.fromJson(content, DanceConfig.class);
            danceFilter = new GameFaceDance(path, config);
            // Each texture entry maps a key used by getTexture() to a file path inside the
            // resource folder.
            if(config.textures != null){
                for (String key : config.textures.keySet()) {
                    danceFilter.addTexture(key, bitmapFactory.loadBitmap(path + config.textures.get(key)));
                }
            }
        } catch (Exception e) {
            // Any exception from the read, decrypt, parse or load steps makes create() return
            // null, so callers must check for null.
            e.printStackTrace();
            return null;
        }
        return danceFilter;
    }
}
