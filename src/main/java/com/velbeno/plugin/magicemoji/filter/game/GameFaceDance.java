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

import jp.co.cyberagent.android.gpuimage.a_2;

import org.wysaid.animation.g;
import org.wysaid.animation.h;
import org.wysaid.animation.j;
import org.wysaid.scene.d;
import org.wysaid.scene.e;
import org.wysaid.f.k;

public class GameFaceDance extends a_2 implements CameraStateSink, PlayerControl, Resettable {

    /**
     * Every character a number node may show; "+30" and "75%" use only these.
     */
    private static final String FONT_CHAT_MAP = "0123456789+%分";
    /**
     * Levels are ordered so Math.max picks the best hit, and so level >= GREAT can select the
     * shake. 0 means no hit.
     */
    private static final int POINT_LEVEL_GOOD = 1;
    private static final int POINT_LEVEL_GREAT = 2;
    private static final int POINT_LEVEL_PERFECT = 3;

    private static final int Z_ORDER_FIRST = 1;
    private static final int Z_ORDER_SECOND = 10;
    private static final int Z_ORDER_THIRD = 20;

    /**
     * Persists across restarts and across instances in the same process.
     */
    private static int sMaxScore = 0;
    private Map<String, Bitmap> mBitmaps = new HashMap<>();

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
         * Linear scan that returns the first match when ids repeat. Returns null when define_exp
         * is missing, empty or lacks the id.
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

        public static class Resource implements Serializable{
            @SerializedName("src")
            public String src;
            @SerializedName("pos")
            public float[] pos;
            @SerializedName("size")
            public float[] size;
        }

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

    private Map<String, org.wysaid.g.e> mTextures = new HashMap<>();
    private Map<e, Boolean> mCachedFaceNode = new HashMap<>();
    private Map<org.wysaid.c.b.a, Boolean> mCachedScoreNode = new HashMap<>();

    private org.wysaid.b.e mShader;
    private org.wysaid.b.e mExtShader;

    private org.wysaid.c.b.f mScene;
    private boolean mResumed = true;
    private boolean mResumeManually = true;
    private Random mRandom = new Random();

    private DanceConfig mDanceConfig;

    private List<e> mExpressions;

    private boolean mGameEnd;
    private int mScore;
    private int mPerfectCount;
    private int mGreatCount;
    private int mGoodCount;

    private e mGameNode;
    private e mBgNode;
    private e mLineNode1;
    private e mLineNode2;
    private e mLevelBgNode;
    private e mLevelTextNode;
    private e mTipsNode;
    private e mEndNode;
    private org.wysaid.c.b.a mTotalScoreNode;

    private SoundPlayer mHitSound;

    public GameFaceDance(String path, DanceConfig danceConfig){
        mDanceConfig = danceConfig;

        mHitSound = new SoundPlayer(path + "/hit.mp3");
    }

    void addTexture(String key, Bitmap bitmap){
        mBitmaps.put(key, bitmap);
        mExpressions = new ArrayList<>();
    }

    private org.wysaid.g.e getTexture(String key){
        return mTextures.get(key);
    }

    private e obtainFaceNode(){
        // The Boolean marks a pooled node as free (true) or in use (false). Any free node is
        // taken. Nodes are never removed, so the pool grows to the peak number of faces on screen
        // at once.
        for (Map.Entry<e, Boolean> entry : mCachedFaceNode.entrySet()){
            if(entry.getValue()){
                entry.setValue(false);
                return entry.getKey();
            }
        }

        org.wysaid.f.e textureSprite = org.wysaid.f.e.a(getTexture(mDanceConfig.faceName), null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(mDanceConfig.faceCol, mDanceConfig.faceRow, mDanceConfig.faceCount);
        textureSprite.a(false);

        e node = new e(textureSprite, 100.0f, 100.0f);
        node.a(textureSprite.h().b / 7.0f, (float) textureSprite.h().c);
        mCachedFaceNode.put(node, false);
        return node;
    }

    private void reuseFaceNode(e node){
        mCachedFaceNode.put(node, true);
    }

    private org.wysaid.c.b.a obtainScoreNode(){

        // Same free/in-use pooling as face nodes. The score text is overwritten by addScore on
        // every reuse.
        for (Map.Entry<org.wysaid.c.b.a, Boolean> entry : mCachedScoreNode.entrySet()){
            if(entry.getValue()){
                entry.setValue(false);
                entry.getKey().g_();
                return entry.getKey();
            }
        }

        org.wysaid.c.b.a scoreNode = new org.wysaid.c.b.a(getTexture("font_1"), FONT_CHAT_MAP, 30.0f, 43.3f, mExtShader);
        scoreNode.g_();
        mCachedScoreNode.put(scoreNode, false);
        return scoreNode;
    }

    private void reuseScoreNode(org.wysaid.c.b.a node){
        mCachedScoreNode.put(node, true);
    }

    @Override
    public void onInit() {
        super.onInit();

        for (String key : mBitmaps.keySet()){
            Bitmap bitmap = mBitmaps.get(key);
            // A null or recycled bitmap is skipped, and getTexture then returns null for that key.
            if(bitmap == null || bitmap.isRecycled()){
                continue;
            }
            int textureId = MyGLESUtil.loadTextureMipMap(bitmap);
            org.wysaid.g.e holder = new org.wysaid.g.e(textureId, bitmap.getWidth(), bitmap.getHeight(), false);
            mTextures.put(key, holder);
        }
        // Holds the camera frame. onDraw sets its id every frame and onOutputSizeChanged its size.
        // It is put after the bitmap loop, so it replaces any config texture with the same key.
        mTextures.put("face_place_hold", new org.wysaid.g.e(0, 480, 640, false));
        // Leaves texture unit binding at 0 so the next filter does not draw with the last uploaded
        // bitmap.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        mScene = new org.wysaid.c.b.f(480.0f, 640.0f);
        mShader = mScene.a(org.wysaid.f.b.class);//获取资源中管理的shader
        mExtShader = mScene.a(org.wysaid.f.e.class);//获取资源中管理的精灵shader

        mScene.a(1.0f, -1.0f);

        e root = new e(new k(), 480.0f, 640.0f);//根节点
        root.c(480.0f / 2, 640.0f / 2);
        mScene.a(root);

        mGameNode = new e(new k(), 480.0f, 640.0f);
        mGameNode.c(480.0f / 2, 640.0f / 2);
        mScene.b(mGameNode);

        mBgNode = new e(new k(), 480.0f, 640.0f);
        mBgNode.c(480.0f / 2, 640.0f / 2);
        mBgNode.e(480.0f / 480.0f, 480.0f / 480.0f);
        mGameNode.a(mBgNode);

        // Client-side FloatBuffer vertex arrays only work while no GL array buffer is bound, so
        // any buffer bound here is released.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        resetAndStart();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        mScene.b(width, height);
        org.wysaid.g.e faceTexture = getTexture("face_place_hold");
        faceTexture.b = width;
        faceTexture.c = height;
        mGameNode.a(org.wysaid.f.b.a(faceTexture, mShader.a, mShader.b, false)).a();
        mGameNode.h().h(1.0f, -1.0f);

        // In live mode the width used for layout is capped at 9:16. Example: 1200x1920 is 0.625 >
        // 0.5625, so width becomes 1080 and the background scale is 1080/480 = 2.25.
        if(mDanceConfig.isLive && (float)width / height > 9.0f/16){
            width = (int)(9.0f/16 * height);
        }

        mBgNode.c(getOutputWidth() / 2.0f, getOutputHeight() / 2.0f);
        mBgNode.e(width / 480.0f, width / 480.0f);

        mGameNode.e(getOutputWidth());
        mGameNode.f(getOutputHeight());
        mGameNode.c(getOutputWidth() / 2.0f, getOutputHeight() / 2.0f);

        mScene.a().e(getOutputWidth());
        mScene.a().f(getOutputHeight());
        mScene.a().c(getOutputWidth() / 2.0f, getOutputHeight() / 2.0f);
        mScene.a().b(mGameNode, false);
        mScene.a().c();
        mScene.a().a(mGameNode, Z_ORDER_FIRST);

        //宽高比小于3:4时在上下两侧补边
        float height2 = width / (3.0f /4);
        float gap = (height - height2) / 2;
        if(((float) width) / height < 3.0f /4){
            org.wysaid.g.e holder = getTexture("fill_top_bottom");
            org.wysaid.f.e textureSprite = org.wysaid.f.e.a(holder, null, mExtShader.a, mExtShader.b, false);
            textureSprite.a(1, 2, 2);
            textureSprite.a(0);
            textureSprite.a(false);
            // The bar height is 2/9 of the output width, e.g. 240 for a width of 1080.
            e n1 = new e(textureSprite, getOutputWidth(), getOutputWidth() * 0.22222222f);
            n1.b(0.0f, 1.0f);
            n1.a(holder.b, holder.c / 2.0f);
            n1.c(getOutputWidth() / 2.0f, gap);

            textureSprite = org.wysaid.f.e.a(holder, null, mExtShader.a, mExtShader.b, false);
            textureSprite.a(1, 2, 2);
            textureSprite.a(1);
            textureSprite.a(false);
            e n2 = new e(textureSprite, getOutputWidth(), getOutputWidth() * 0.22222222f);
            n2.b(0.0f, -1.0f);
            n2.c(getOutputWidth() / 2.0f, height2 + gap);
            n2.a(holder.b, holder.c / 2.0f);

            mScene.a().a(n1, Z_ORDER_THIRD);
            mScene.a().a(n2, Z_ORDER_THIRD);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void reset() {
        // Deferred to the draw thread. runPendingOnDrawTasks in onDraw runs it there, between
        // frames, along with other scene changes.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                resetAndStart();
            }
        });
    }

    /**
     * Runs on the draw thread, from onInit or from reset. Timeline: tips leave at 1000 ms, the
     * first face comes at beat[0], the restart tip at 19000 ms, and a full restart at 20000 ms, so
     * the round repeats.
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

        // mExpressions is created only in addTexture, so at least one texture must have been added
        // before onInit.
        mExpressions.clear();
        mScene.f();
        mBgNode.c();

        //游戏区域四角
        org.wysaid.g.e textureHolder = getTexture("game_area_corner");//左上
        org.wysaid.f.e textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(2, 2, 4);
        textureSprite.a(0);
        textureSprite.a(false);
        e node = new e(textureSprite, 43.0f, 43.0f);
        node.a(textureHolder.b / 2.0f, textureHolder.c / 2.0f);
        node.b(-1.0f, -1.0f);
        node.c(202.0f, 280.0f);
        node.a(j.a(false,
                new org.wysaid.c.a.f(202.0f, 280.0f, 202.0f, 72.0f, 500),
                new org.wysaid.c.a.f(202.0f, 72.0f, 0.0f, 72.0f, 500).a((long) 500)));
        mBgNode.a(node, Z_ORDER_FIRST);

        textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(2, 2, 4);
        textureSprite.a(1);
        textureSprite.a(false);
        node = new e(textureSprite, 43.0f, 43.0f);//右上
        node.a(textureHolder.b / 2.0f, textureHolder.c / 2.0f);
        node.b(1.0f, -1.0f);
        node.c(274.0f, 280.0f);
        node.a(j.a(false,
                new org.wysaid.c.a.f(274.0f, 280.0f, 274.0f, 72.0f, 500),
                new org.wysaid.c.a.f(274.0f, 72.0f, 480.0f, 72.0f, 500).a((long) 500)));
        mBgNode.a(node, Z_ORDER_FIRST);

        textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(2, 2, 4);
        textureSprite.a(2);
        textureSprite.a(false);
        node = new e(textureSprite, 43.0f, 43.0f);//左下
        node.a(textureHolder.b / 2.0f, textureHolder.c / 2.0f);
        node.b(-1.0f, 1.0f);
        node.c(202.0f, 351.0f);
        node.a(j.a(false,
                new org.wysaid.c.a.f(202.0f, 351.0f, 202.0f, 536.0f, 500),
                new org.wysaid.c.a.f(202.0f, 536.0f, 0.0f, 536.0f, 500).a((long) 500)));
        mBgNode.a(node, Z_ORDER_FIRST);

        textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(2, 2, 4);
        textureSprite.a(3);
        textureSprite.a(false);
        node = new e(textureSprite, 43.0f, 43.0f);//右下
        node.a(textureHolder.b / 2.0f, textureHolder.c / 2.0f);
        node.b(1.0f, 1.0f);
        node.c(274.0f, 351.0f);
        node.a(j.a(false,
                new org.wysaid.c.a.f(274.0f, 351.0f, 274.0f, 536.0f, 500),
                new org.wysaid.c.a.f(274.0f, 536.0f, 480.0f, 536.0f, 500).a((long) 500)));
        mBgNode.a(node, Z_ORDER_FIRST);

        //游戏提示
        textureHolder = getTexture("tips");
        textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(1, 7, 7);
        textureSprite.a(0);
        textureSprite.b(true);
        textureSprite.a(30.0, false);

        mTipsNode = new e(textureSprite, 300.0f, 40.0f);
        mTipsNode.a(textureSprite.h().b, textureSprite.h().c / 7.0f);
        mTipsNode.c(240.0f, 360.0f);
        mBgNode.a(mTipsNode, Z_ORDER_FIRST);

        //线条动画
        textureHolder = getTexture("line");
        final org.wysaid.f.e ts1 = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        ts1.a(1, 10, 10);
        ts1.a(0);
        ts1.b(true);
        ts1.a(10.0, false);
        mLineNode1 = new e(ts1, 480.0f, 40.0f);
        mLineNode1.a(textureHolder.b, textureHolder.c / 10.0f);
        mLineNode1.c(240.0f, 80.0f);
        mLineNode1.a(20.0f, 10).a(new h() {
            @Override
            public void onAnimationEnd(org.wysaid.c.a.c anim) {
                ts1.a(0);
            }

            @Override
            public void onAnimationCancel(org.wysaid.c.a.c anim) {
                ts1.a(0);
            }
        });
        mBgNode.a(mLineNode1, Z_ORDER_FIRST);

        final org.wysaid.f.e ts2 = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        ts2.a(1, 10, 10);
        ts2.a(0);
        ts2.b(true);
        ts2.a(10.0, false);
        mLineNode2 = new e(ts2, 480.0f, 40.0f);
        mLineNode2.a(textureHolder.b, textureHolder.c / 10.0f);
        mLineNode2.c(240.0f, 530.0f);
        mLineNode2.a(20.0f, 10).a(new h() {
            @Override
            public void onAnimationEnd(org.wysaid.c.a.c anim) {
                ts2.a(0);
            }

            @Override
            public void onAnimationCancel(org.wysaid.c.a.c anim) {
                ts2.a(0);
            }
        });
        mBgNode.a(mLineNode2, Z_ORDER_FIRST);

        //音符
        textureHolder = getTexture("yinfu");
        textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
        textureSprite.a(2, 5, 10);
        textureSprite.a(0);
        textureSprite.b(true);
        textureSprite.a(20.0, false);
        textureSprite.g(1.0f, 0.969f);

        final e note = new e(textureSprite, 480.0f, 130.0f);
        note.a(textureSprite.h().b / 2.0f, textureSprite.h().c / 5.0f);
        note.b(0.0f, 1.0f);
        note.c(240.0f, 640.0f);
        note.d(0.0f);
        mBgNode.a(note, Z_ORDER_THIRD);

        //分数
        mTotalScoreNode = new org.wysaid.c.b.a(getTexture("font_3"), FONT_CHAT_MAP, 36.0f, 52.0f, mExtShader);
        mTotalScoreNode.a(String.valueOf(mScore));
        mTotalScoreNode.c(240.0f, 120.0f);
        mTotalScoreNode.d(0.0f);
        mBgNode.a(mTotalScoreNode, Z_ORDER_THIRD);

        mScene.a(null, new d.b() {
            @Override
            public void onSchedule(e n, long interval) {

                mTipsNode.a(org.wysaid.c.b.c.b(500L));
                mScene.a(null, new d.b() {
                    @Override
                    public void onSchedule(e node, long interval) {
                        mTipsNode.d();
                        // Cleared so the node is not used again after its removal.
                        mTipsNode = null;
                    }
                }, 500L);

                note.a(org.wysaid.c.b.c.a(1000L));
                mTotalScoreNode.a(org.wysaid.c.b.c.a(500L).a(new h() {
                    @Override
                    public void onAnimationEnd(org.wysaid.c.a.c anim) {
                        mTotalScoreNode.d(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(org.wysaid.c.a.c anim) {
                        mTotalScoreNode.d(1.0f);
                    }
                }));
            }
        }, 1000L);

        // beat 为 [出现时刻, 持续时长] 成对排列
        final int[] dur = {mDanceConfig.beat[1]};
        mScene.a(null, new d.b() {
            @Override
            public void onSchedule(e n, long interval) {

                // A non-positive duration anywhere in beat also ends the game early. Setting
                // mGameEnd stops setFaces from scoring.
                if(mGameEnd || dur[0] <= 0){
                    mGameEnd = true;
                    showGameEnd();
                    return;
                }

                addFace(dur[0]);

                long elapsedTime = mScene.b();
                long tempDuration = 0;
                // Finds the first pair whose start is still ahead and waits until then. Example:
                // beat = {1000, 2000, 3000, 2500}. At 1000 ms the first face is added with dur
                // 2000. Pair 0 is not ahead (1000 < 1000 is false), so pair 1 gives a wait of 2000
                // ms and dur 2500. At 3000 ms no pair is ahead, so tempDuration stays 0. A
                // trailing odd entry is ignored.
                for (int i = 0; i < mDanceConfig.beat.length - 1; i += 2) {
                    if (elapsedTime < mDanceConfig.beat[i]) {
                        tempDuration = mDanceConfig.beat[i] - elapsedTime;
                        dur[0] = mDanceConfig.beat[i + 1];
                        break;
                    }
                }

                // After the last beat, the task runs once more 1000 ms later with dur 0, and that
                // run ends the game.
                if(tempDuration == 0){
                    tempDuration = 1000L;
                    dur[0] = 0;
                }

                // Reschedules this same task, so one chain of calls spawns one face per beat pair.
                mScene.a(null, this, tempDuration);
            }
        }, mDanceConfig.beat[0]);

        mScene.a(null, new d.b() {
            @Override
            public void onSchedule(e node, long interval) {
                // Drops the previous result board before the restart tip.
                if(mEndNode != null){
                    mEndNode.d();
                    mEndNode = null;
                }
                org.wysaid.g.e tipsTextureHolder = getTexture("restart_tips");
                org.wysaid.f.e tipsTextureSprite = org.wysaid.f.e.a(tipsTextureHolder, null, mExtShader.a, mExtShader.b, false);
                tipsTextureSprite.a(1, 4, 4);
                tipsTextureSprite.a(4.0, false);
                tipsTextureSprite.a(0);

                e tipsNode = new e(tipsTextureSprite, 200.0f, 33.0f);
                tipsNode.a(tipsTextureHolder.b, tipsTextureHolder.c / 4.0f);
                tipsNode.c(240.0f, 360.0f);
                mBgNode.a(tipsNode, Z_ORDER_THIRD);
            }
        }, 1000L + 18000L);

        mScene.a(null, new d.b() {
            @Override
            public void onSchedule(e node, long interval) {
                resetAndStart();
            }
        }, 1000L + 19000L);
    }

    private void addFace(int dur){
        // index picks both the face frame and the row of exps, so exps needs at least faceCount
        // rows. nextInt throws if faceCount is 0.
        final int index = mRandom.nextInt(mDanceConfig.faceCount);
        Integer[] exp = mDanceConfig.exps[index];
        final e node = obtainFaceNode();
        ((org.wysaid.f.e)node.h()).a(index);
        // px falls in 50..429 of the 480-wide layout. The sign of offset flips for the left half
        // (px < 240).
        int px = mRandom.nextInt(380) + 50;
        int offset = 100;
        if(px < 240){
            offset = -100;
        }
        node.c(px , 640.0f);
        node.a(exp);
        node.a(j.a(false,
                new org.wysaid.c.a.b(px, 640.0f, px, 80.0f,
                        px - offset, 200.0f,
                        px + offset, 500.0f, dur),
                org.wysaid.c.b.c.b(300L).a((long) (dur - 300))).a(new h() {
            @Override
            public void onAnimationEnd(org.wysaid.c.a.c anim) {
                node.d();
                reuseFaceNode(node);
                mExpressions.remove(node);
            }
        }));

        mBgNode.a(node, Z_ORDER_SECOND, false);
        mExpressions.add(node);
    }

    private int addScore(float x, float y){

        org.wysaid.g.e textureHolder;
        int score;
        int pointLevel;
        // y is in the 480x640 layout, where addFace paths start at y 640 and end at y 80. Above
        // 530 scores good (30). Strictly between 200 and 410 scores perfect (100). Everything
        // else, including exactly 200, 410 and 530, scores great (50).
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

        final org.wysaid.c.b.a numberNode = obtainScoreNode();
        numberNode.a_(textureHolder.a);
        numberNode.a("+" + score);
        numberNode.b(0.0f, 1.0f);
        numberNode.c(x, y);
        numberNode.a(j.a(false,
                org.wysaid.c.b.c.b(numberNode, 0.0f, -100.0f, 1000L),
                org.wysaid.c.b.c.b(500L).a(500L)));

        mBgNode.a(numberNode, Z_ORDER_SECOND, false);

        mScene.a(numberNode, new d.b() {
            @Override
            public void onSchedule(e node, long interval) {
                numberNode.a(true);
                reuseScoreNode(numberNode);
            }
        }, 1000L);

        mScore += score;
        mTotalScoreNode.a(String.valueOf(mScore));
        mTotalScoreNode.a(new g(1.0f, 1.0f, 1.2f, 1.2f, 200L).b(1).a(2));

        return pointLevel;
    }

    private void showPointLevel(final int level){

        mHitSound.play();

        if(level >= POINT_LEVEL_GREAT){

            // The shake offset is +/-5 per axis, or +/-15 for perfect. It runs four 50 ms steps
            // starting at 0, 50, 100 and 150 ms.
            int offx = mRandom.nextBoolean() ? -5 : 5;
            int offy = mRandom.nextBoolean() ? -5 : 5;
            if(level == POINT_LEVEL_PERFECT){
                offy *= 3;
                offx *= 3;
            }

            final float rawX = getOutputWidth() / 2;
            final float rawY = getOutputHeight() / 2;
            mGameNode.a(j.a(false,
                    new org.wysaid.c.a.f(rawX, rawY, rawX + offx, rawY + offy, 50L),
                    new org.wysaid.c.a.f(rawX, rawY, rawX - offx, rawY + offy, 50L).a(50L),
                    new org.wysaid.c.a.f(rawX, rawY, rawX - offx, rawY - offy, 50L).a(100L),
                    new org.wysaid.c.a.f(rawX, rawY, rawX + offx, rawY - offy, 50L).a(150L),
                    new g(1.0f, 1.0f, 1.02f, 1.02f, 100L),
                    new g(1.02f, 1.02f, 1.0f, 1.0f, 100L).a(100L)).a(new h() {
                @Override
                public void onAnimationEnd(org.wysaid.c.a.c anim) {
                    mGameNode.c(rawX, rawY);
                    mGameNode.e(1.0f, 1.0f);
                }

                @Override
                public void onAnimationCancel(org.wysaid.c.a.c anim) {
                    mGameNode.c(rawX, rawY);
                    mGameNode.e(1.0f, 1.0f);
                }
            }));
        }

        e levelFireNode;
        org.wysaid.g.e fireHolder = null;
        org.wysaid.g.e fireHolder2;
        int bgFrame;
        int textFrame;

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
            // Created once on the first hit, then reused with a new frame on each later hit.
            if(mLevelBgNode == null){//得分背景动画
                org.wysaid.g.e textureHolder = getTexture("level_bg");
                org.wysaid.f.e textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
                textureSprite.a(1, 3, 3);
                textureSprite.a(false);
                mLevelBgNode = new e(textureSprite, 280.0f, 150.0f);
                mLevelBgNode.a(textureHolder.b, textureHolder.c / 3.0f);
                mLevelBgNode.c(240.0f, 75.0f);
            }
            ((org.wysaid.f.e)mLevelBgNode.h()).a(bgFrame);
            mLevelBgNode.d(1.0f);
            mLevelBgNode.a(j.a(false,
                    new g(1.0f, 1.0f, 1.0f, 2.0f, 100L),
                    new g(1.0f, 2.0f, 1.0f, 1.0f, 100L).a(100L),
                    org.wysaid.c.b.c.b(200L).a(600L)));
            mBgNode.a(mLevelBgNode, Z_ORDER_FIRST, false);

            mScene.c(mLevelBgNode);
            mScene.a(null, new d.b() {
                @Override
                public void onSchedule(e node, long interval) {
                    mLevelBgNode.d();
                }
            }, 800L);
        }

        if(fireHolder != null){//得分背景晕动画
            org.wysaid.f.e textureSprite = org.wysaid.f.e.a(fireHolder, null, mExtShader.a, mExtShader.b, false);
            textureSprite.a(5, 3, 15);
            textureSprite.a(0);
            levelFireNode = new e(textureSprite, 230.0f, 230.0f);
            levelFireNode.a(fireHolder.b / 5.0f, fireHolder.c / 3.0f);
            levelFireNode.c(240.0f, 75.0f);
            // Random angle in [0, pi) so repeated bursts do not look the same.
            levelFireNode.c((float) (mRandom.nextFloat() * Math.PI));
            levelFireNode.a(20.0f, 15).a(new h() {
                @Override
                public void onAnimationEnd(org.wysaid.c.a.c anim) {
                    levelFireNode.d();
                }

                @Override
                public void onAnimationCancel(org.wysaid.c.a.c anim) {
                    levelFireNode.d();
                }
            });
            levelFireNode.f();
            mBgNode.a(levelFireNode, Z_ORDER_SECOND);
        }

        // The second perfect burst follows the first by 200 ms.
        if(fireHolder2 != null){
            final org.wysaid.g.e f2 = fireHolder2;
            mScene.a(null, new d.b() {
                @Override
                public void onSchedule(e node, long interval) {
                    final org.wysaid.f.e ts2 = org.wysaid.f.e.a(f2, null, mExtShader.a, mExtShader.b, false);
                    ts2.a(5, 3, 15);
                    ts2.a(0);

                    final e levelFireNode = new e(ts2, 420.0f, 420.0f);
                    levelFireNode.a(f2.b / 5.0f, f2.c / 3.0f);
                    levelFireNode.c(240.0f, 75.0f);
                    levelFireNode.c((float) (mRandom.nextFloat() * Math.PI));
                    levelFireNode.a(20.0f, 15).a(new h() {
                        @Override
                        public void onAnimationEnd(org.wysaid.c.a.c anim) {
                            levelFireNode.d();
                        }

                        @Override
                        public void onAnimationCancel(org.wysaid.c.a.c anim) {
                            levelFireNode.d();
                        }
                    });
                    levelFireNode.f();
                    mBgNode.a(levelFireNode, Z_ORDER_SECOND);
                }
            }, 200L);
        }

        // Good, great and perfect use text frames 0, 1 and 2. Good has no background frame and no
        // fire.
        if(textFrame >= 0){//得分文字动画
            if(mLevelTextNode == null) {
                org.wysaid.g.e textureHolder = getTexture("level_text");
                org.wysaid.f.e textureSprite = org.wysaid.f.e.a(textureHolder, null, mExtShader.a, mExtShader.b, false);
                textureSprite.a(1, 3, 3);
                textureSprite.a(false);
                mLevelTextNode = new e(textureSprite, 120.0f, 80.0f);
                mLevelTextNode.a(textureHolder.b, textureHolder.c / 3.0f);
                mLevelTextNode.c(240.0f, 50.0f);
            }
            ((org.wysaid.f.e)mLevelTextNode.h()).a(textFrame);
            mLevelTextNode.d(1.0f);
            mLevelTextNode.a(j.a(false,
                    new g(1.0f, 1.0f, 1.1f, 1.1f, 200L),
                    org.wysaid.c.b.c.b(200L).a(1000L)));

            mBgNode.a(mLevelTextNode, Z_ORDER_THIRD, false);
            mScene.c(mLevelTextNode);
            mScene.a(null, new d.b() {
                @Override
                public void onSchedule(e node, long interval) {
                    mLevelTextNode.d();
                }
            }, 1200L);
        }
    }

    private void showGameEnd(){
        mTotalScoreNode.d();
        int width = (int)(getOutputWidth() / mBgNode.w().a);
        int height = (int)(getOutputHeight() / mBgNode.w().b);
        org.wysaid.f.c like = org.wysaid.f.c.a(0xFF000000, width, height, false);
        e filterNode = new e(like, width, height);
        filterNode.c(240.0f, 320.0f);
        filterNode.d(0.5f);
        filterNode.a(new org.wysaid.c.a.a(0.0f, 0.5f, 500L));
        mBgNode.a(filterNode, Z_ORDER_SECOND);

        DanceConfig.GameReport gameReport = mDanceConfig.gameReport;
        // Without gameReport only the dark overlay is shown. With it, every Resource below must be
        // present, with at least two values each in size and pos.
        if(gameReport == null){
            return;
        }
        DanceConfig.Resource resource = gameReport.board;
        e gameNode = new e(getTexture(resource.src),
                resource.size[0], resource.size[1], mShader);
        gameNode.c(resource.pos[0], resource.pos[1]);

        resource = gameReport.totalScore;
        org.wysaid.c.b.a total = new org.wysaid.c.b.a(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        total.a(String.valueOf(mScore));
        total.c(resource.pos[0], resource.pos[1]);
        gameNode.a(total);

        resource = gameReport.perfect;
        org.wysaid.c.b.a perfect = new org.wysaid.c.b.a(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        perfect.a(String.valueOf(mPerfectCount));
        perfect.c(resource.pos[0], resource.pos[1]);
        gameNode.a(perfect);

        resource = gameReport.great;
        org.wysaid.c.b.a great = new org.wysaid.c.b.a(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        great.a(String.valueOf(mGreatCount));
        great.c(resource.pos[0], resource.pos[1]);
        gameNode.a(great);

        resource = gameReport.good;
        org.wysaid.c.b.a good = new org.wysaid.c.b.a(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        good.a(String.valueOf(mGoodCount));
        good.c(resource.pos[0], resource.pos[1]);
        gameNode.a(good);

        resource = gameReport.miss;
        // Each beat pair spawns one face, so misses are pairs minus hits. Example: beat.length 20
        // gives 10 faces; 3 good + 4 great + 1 perfect leaves 2 misses. The count is clamped at 0
        // if it comes out negative.
        int missCount = mDanceConfig.beat.length / 2 - mGoodCount - mGreatCount - mPerfectCount;
        org.wysaid.c.b.a miss = new org.wysaid.c.b.a(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        miss.a(String.valueOf(Math.max(0, missCount)));
        miss.c(resource.pos[0], resource.pos[1]);
        gameNode.a(miss);

        // scoreRange 成对排列: [分数区间, 击败百分比区间]
        int beat50Score = 0;
        // A score of 0 always shows 0%.
        if(mScore > 0){
            int[] range;
            int[] range2;
            // scoreRange must be non-null once mScore > 0. Entries alternate: a score range [low,
            // high), then the "beat" percentage range for it. The first matching range wins. A
            // score at or above every high bound leaves 0%.
            for (int i = 0; i < mDanceConfig.scoreRange.length - 1; i += 2) {
                range = mDanceConfig.scoreRange[i];
                range2 = mDanceConfig.scoreRange[i+1];
                if(mScore >= range[0] && mScore < range[1]){
                    // Equal bounds give a fixed percentage with no jitter.
                    if(range2[0] == range2[1]){
                        beat50Score = Math.min(99, Math.max(0, range2[0]));
                    }else{
                        // Linear map of the score into the percentage range, then jitter of -3..+2
                        // from nextInt(6) - 3, clamped to 0..99. Example: score 250 in [0, 500)
                        // with percentages [10, 40]: 250/500 * 30 + 10 = 25, so the result is
                        // 22..27.
                        beat50Score = Math.min(99, Math.max(0, Math.round((float)(mScore - range[0])/(range[1] - range[0]) * (range2[1] - range2[0]) + range2[0]) + mRandom.nextInt(6) - 3));
                    }
                    break;
                }
            }
        }

        resource = gameReport.beat;
        org.wysaid.c.b.a beat50 = new org.wysaid.c.b.a(getTexture(resource.src), FONT_CHAT_MAP, resource.size[0], resource.size[1], mExtShader);
        beat50.a(beat50Score + "%");
        beat50.c(resource.pos[0], resource.pos[1]);
        gameNode.a(beat50);

        // sMaxScore is static, so the record spans every instance in the process. The badge shows
        // only when the score strictly beats it, so the first round scoring above 0 always shows
        // it.
        if(mScore > sMaxScore){
            sMaxScore = mScore;
            resource = gameReport.highScore;
            e highScore = new e(getTexture(resource.src),
                    resource.size[0], resource.size[1], mShader);
            highScore.c(resource.pos[0], resource.pos[1]);
            gameNode.a(highScore);
        }

        gameNode.a(new g(0.1f, 0.1f, 1.0f, 1.0f, 300L));
        mEndNode = gameNode;
        mBgNode.a(gameNode, Z_ORDER_THIRD);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexCoordBuffer, FloatBuffer textureCoordBuffer) {
        //用于绘制背景板
        org.wysaid.g.e faceTexture = getTexture("face_place_hold");
        faceTexture.a = textureId;

        // The frame texture is set first so queued tasks and the scene draw see this frame's
        // camera image.
        runPendingOnDrawTasks();

        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE_MINUS_SRC_ALPHA blending expects premultiplied colors. Blending is on only for
        // the scene draw and is switched off after, so later filters are not affected.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);//混合模式

        mScene.i();
        mScene.g();

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void setFaces(FaceInfo[] faceInfos) {

        // Only the first face is used. Once the game has ended, input is ignored until the next
        // resetAndStart.
        if(faceInfos == null || faceInfos.length == 0 || mGameEnd || !mScene.c()){
            return;
        }

        FaceInfo faceInfo = faceInfos[0];

        int guessV = 0;
        if(!mExpressions.isEmpty()){
            boolean detectAll;
            boolean detected;
            // Caches one detection result per expression id for this frame, so faces that share an
            // expression run ExpressionDetect once.
            SparseBooleanArray detectedExp = new SparseBooleanArray();
            for (Iterator<e> iterator = mExpressions.iterator(); iterator.hasNext();) {
                detectAll = true;
                final e node = iterator.next();
                if(node.m() instanceof Integer[]){
                    // 标签成对排列: [表情id, 是否需要检测到]
                    Integer[] expTag = (Integer[])node.m();
                    // Tags alternate [expression id, required]. A value of 1 means the expression
                    // must be detected; any other value means it must not be. An empty tag matches
                    // at once.
                    for (int i = 0; i < expTag.length - 1; i += 2) {
                        int key = expTag[i];
                        int needDetected = expTag[i+1];
                        if(detectedExp.indexOfKey(key) < 0){
                            // getExpressionById returns null for an id missing from define_exp.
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

                    if(detectAll){
                        int scoreV = addScore(node.v().a, node.v().b);
                        // Keeps the best level among all faces matched this frame. Sound, shake
                        // and level art run once per frame, not once per face.
                        guessV = Math.max(scoreV, guessV);
                        node.a(org.wysaid.c.b.c.b(500L).a(new h() {
                            @Override
                            public void onAnimationEnd(org.wysaid.c.a.c anim) {
                                node.d();
                                reuseFaceNode(node);
                            }
                        }));
                        // Removing the node here keeps it from scoring again on later frames while
                        // it finishes.
                        iterator.remove();
                    }
                }
            }
            if(guessV > 0){
                mLineNode1.f();
                mLineNode2.f();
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

    @Override
    public void pause() {
        mResumed = false;
        mScene.d();
    }

    @Override
    public void resume() {
        mResumed = true;
        // Both pause sources must be lifted before the scene resumes. Each resume checks the other
        // flag.
        if (mResumeManually) {
            mScene.e();
        }
    }

    @Override
    public void pauseManually() {
        mResumeManually = false;
        mScene.d();
    }

    @Override
    public void resumeManually() {
        mResumeManually = true;
        // A manual resume does nothing while a system pause is still in effect.
        if (mResumed) {
            mScene.e();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHitSound.release();

        mScene.h();

        if(mLevelTextNode != null){
            mLevelTextNode.a();
        }

        if (mLevelBgNode != null) {
            mLevelBgNode.a();
        }

        for (e node : mCachedFaceNode.keySet()) {
            node.a();
        }

        for (org.wysaid.c.b.a node : mCachedScoreNode.keySet()) {
            node.a();
        }

        // Texture ids are gathered and deleted last, after the pooled and cached nodes have been
        // handled.
        int[] tempT = new int[mTextures.values().size()];
        int index = 0;
        for (org.wysaid.g.e holder : mTextures.values()) {
            tempT[index] = holder.a;
            index++;
        }
        GLES20.glDeleteTextures(tempT.length, tempT, 0);
    }

    /**
     * Returns null if reading, decrypting or parsing config_and.ex fails. Texture keys must cover
     * every name passed to getTexture (face, font_1..3, game_area_corner, tips, line, yinfu,
     * level_*, restart_tips, fill_top_bottom and the report srcs).
     */
    public static GameFaceDance create(String relativePath, String res, BitmapLoader bitmapFactory){
        String path = relativePath + "/" + res + "/";
        GameFaceDance danceFilter = null;
        try {
            // The config is stored AES-encrypted and is decrypted with the default resource key
            // before JSON parsing.
            String content = EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(new FileInputStream(path + "config_and.ex")), EncryptionUtils.DEFAULT_RES_KEY);
            Gson gson = new Gson();
            DanceConfig config = gson.fromJson(content, DanceConfig.class);
            danceFilter = new GameFaceDance(path, config);
            if(config.textures != null){
                for (String key : config.textures.keySet()) {
                    danceFilter.addTexture(key, bitmapFactory.load(path + config.textures.get(key)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return danceFilter;
    }
}
