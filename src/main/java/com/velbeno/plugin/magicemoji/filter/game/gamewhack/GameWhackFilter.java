/*
 * Runs a whack-a-mole game as a GPUImage filter, drawn in a 480x640 scene over the camera frame.
 * Bitmaps passed to addTexture before onInit become GL textures there; the scene is then built and
 * clearAndStartGame begins a self-rescheduling spawn loop that places animated nodes at six fixed
 * holes. Touches are scaled into scene coordinates and, like reset and face updates, queued with
 * runOnDraw so they run at the start of onDraw on the GL thread before the scene ticks. Face
 * points from setFaces are pushed to every MeshSpriteNode, which samples the camera texture set in
 * onDraw.
 */
package com.velbeno.plugin.magicemoji.filter.game.gamewhack;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;

import com.velbeno.gifshow.magicemoji.PlayerControl;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;
import com.velbeno.plugin.magicemoji.util.SoundPlayer;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.wysaid.animation.ParallelAnimationSet;
import org.wysaid.animation.ScaleAnimation;
import org.wysaid.scene.AnimationFactory;
import org.wysaid.scene.CharMapSpriteNode;
import org.wysaid.scene.MeshSpriteNode;
import org.wysaid.engine.scene.Scene;
import org.wysaid.scene.SceneNode;
import org.wysaid.scene.Scheduler;
import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.Atlas;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.sprite.ColorSource;
import org.wysaid.sprite.TextureSprite;

public class GameWhackFilter extends GPUImageFilter implements View.OnTouchListener, CameraStateSink, PlayerControl, Resettable {

    /**
     * Hole positions in 480x640 scene coordinates; the array length also sizes mHolesBusy and
     * bounds randomHole's pick.
     */
    private static final PointF[] sHoles = {
            new PointF(105, 223), new PointF(238, 274), new PointF(381, 238),
            new PointF(100, 494), new PointF(246, 472), new PointF(380, 539)
    };

    /**
     * Used as the first spawn delay, the starting spawn gap, and (plus DUR_MOUSE_IN_OUT) the time
     * a node starts retracting.
     */
    private static final int DUR_MOUSE_APPEAR = 1000;
    private static final int DUR_MOUSE_IN_OUT = 200;

    /**
     * Filled by addTexture before onInit; only keys present at onInit get a GL texture.
     */
    private Map<String, Bitmap> mBitmaps = new HashMap<>();
    /**
     * Same keys as mBitmaps, mapped to GL texture ids, or 0 when the bitmap was null or recycled.
     */
    private Map<String, Integer> mTextures = new HashMap<>();
    private Scene mScene;

    /**
     * One flag per hole, set by randomHole when a node takes the hole and cleared by releaseHole
     * when it is removed.
     */
    private boolean[] mHolesBusy = new boolean[sHoles.length];
    private boolean mIsFrontCamera = false;
    private int mScore;
    private SoundPlayer mHammerSound;
    private String mPath;
    private CharMapSpriteNode mScoreNode;
    private MagicEmojiConfig.GameWhackConfig mConfig;

    public GameWhackFilter(String path, MagicEmojiConfig.GameWhackConfig config) {
        mPath = path;
        mConfig = config;
        mHammerSound = new SoundPlayer(mPath + "/" + mConfig.hammerSound);
    }

    /**
     * Must run before onInit, which is the only place bitmaps are uploaded.
     */
    public void addTexture(String name, Bitmap bmp) {
        mBitmaps.put(name, bmp);
    }

    @Override
    public void onInit() {
        super.onInit();

        //set up texture
        for(String key: mBitmaps.keySet()) {
            Bitmap bmp = mBitmaps.get(key);
            // A null or recycled bitmap still gets an entry with id 0, so later lookups by key
            // never return null.
            int texture = 0;
            if(bmp != null && !bmp.isRecycled()) {
                texture = MyGLESUtil.loadTexture(bmp);
            }
            mTextures.put(key, texture);
        }

        // Unbinds the last uploaded texture so later drawing does not inherit it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        mScene = new Scene(480, 640);
        mScene.setScale(1, -1);

        //init main bg
        SceneNode rootNode = new SceneNode(mTextures.get("bg"), 480, 640, null);
        rootNode.prepare();
        rootNode.setPosition(240, 320);
        mScene.setRootNode(rootNode);

        // Needs mScene and its root node, so it must stay after the scene setup above.
        clearAndStartGame();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        //Update all faces view size.
        List<SceneNode> nodes = mScene.getRootNode().collectNodes(true);
        for(SceneNode node: nodes) {
            if(node instanceof MeshSpriteNode) {
                MeshSpriteNode faceNode = (MeshSpriteNode)node;
                faceNode.setViewSize(width, height);
            }
        }
    }

    @Override
    public void reset() {
        // Deferred to the draw thread because onDraw ticks the same scene state.
        runOnDraw(new Runnable()
        {

            @Override
            public void run() {
                clearAndStartGame();
            }
        });
    }

    /**
     * Zeroes the score, frees every hole, empties the scene, spawns one node at once and starts
     * the repeating spawn loop.
     */
    private void clearAndStartGame() {
        mScore = 0;

        mHolesBusy = new boolean[sHoles.length];

        mScene.reset();
        mScene.getRootNode().removeAllChildren();

        // The callback reschedules itself, so spawning continues until the scene is reset.
        // Example: elapsed time 5000 gives 1000 - 0.5*800 = 600; at 10000 and above the gap is
        // clamped to 200.
        mScene.scheduleOnce(null, new Scheduler.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {
                addMouse();
                //Spawn interval shrinks with elapsed time, never below 200
                long gap = Math.max(200, (long)(DUR_MOUSE_APPEAR - mScene.getElapsedTime()/10000.0 * 800));
                mScene.scheduleOnce(null, this, gap);
            }
        }, DUR_MOUSE_APPEAR);

        addMouse();
    }

    //Retry until an idle hole is found
    private int randomHole() {

        // Checking for a full board first keeps the retry loop below from spinning forever; with
        // all six holes busy it returns -1.
        boolean isFull = true;
        for(boolean busy: mHolesBusy) {
            isFull = isFull & busy;
        }

        if(isFull) {
            return -1;
        }
        int hole;
        do {
            // Picks uniformly and retries while the pick is busy; the chosen hole is marked busy
            // before returning, so two live nodes never share a hole.
            hole = new Random().nextInt(sHoles.length);
        } while(mHolesBusy[hole]);

        mHolesBusy[hole] = true;
        return hole;
    }

    private void releaseHole(int hole) {
        mHolesBusy[hole] = false;
    }

    /**
     * Timeline from spawn: rise animation at once, shake texture at 200, reverse rise and disable
     * taps at 1200, removal and hole release at 1400. A tap cancels these and starts its own hit
     * timeline.
     */
    private void addMouse() {

        final int hole = randomHole();
        // With no free hole the spawn is skipped; the spawn loop still schedules the next attempt.
        if(hole == -1) {
            return;
        }

        PointF holePos = sHoles[hole];


        TextureSprite inOutTex = TextureSprite.create(new TextureHolder(mTextures.get("mouse_in_out"), 600, 400, false), null, false);
        // The 600x400 sheet split 4 columns by 2 rows gives 8 frames of 150x200, matching the node
        // size below.
        inOutTex.setGrid(4,2,8);
        inOutTex.setStartFrame(0);
        inOutTex.setLoop(false);
        inOutTex.play(40, false);

        final SceneNode dishu = new SceneNode(inOutTex, 150, 200);
        dishu.setOrigin(0, 0.5f);
        dishu.setPosition(holePos.x, holePos.y);
        mScene.addNode(dishu, 1);

        final MeshSpriteNode face = new MeshSpriteNode(150, 200);
        face.setOrigin(-1, -1);
        face.setPosition(0, 0);

        // Nodes spawned after the last onOutputSizeChanged still need the current output size.
        face.setViewSize(getOutputWidth(), getOutputHeight());

        dishu.addChild(face);

        // Two points per frame in 150x200 frame coordinates, one entry per sheet frame; frames 0
        // and 1 are all zero and the others pair two x values at one y, e.g. frame 2 spans x 40 to
        // 108 at y 155.
        TexCoords[] dstPoints = {
                new TexCoords(0, 0, 0,    0),
                new TexCoords(0, 0, 0,    0),
                new TexCoords(40, 155, 108, 155),
                new TexCoords(39, 125, 110, 125),
                new TexCoords(36, 94,  111, 94),
                new TexCoords(37, 97,  111, 97),
                new TexCoords(36, 99,  111, 99),
                new TexCoords(37, 101, 112, 101)
        };

        // The mask sheet uses the same 600x400 size and 4x2 grid as the body sheet, so mask frame
        // i lines up with body frame i.
        final Atlas.AtlasEntry atlas = Atlas.create().
                setTexture(mTextures.get("mask_mouse_in_out"), 600, 400).
                setGrid(4,2,8).
                setFrame(0, dstPoints[0]).
                setFrame(1, dstPoints[1]).
                setFrame(2, dstPoints[2]).
                setFrame(3, dstPoints[3]).
                setFrame(4, dstPoints[4]).
                setFrame(5, dstPoints[5]).
                setFrame(6, dstPoints[6]).
                setFrame(7, dstPoints[7]);

        face.setAtlas(atlas, dstPoints);
        // Face and body are driven with the same 40/8 frame timing, keeping the mask aligned with
        // the body animation.
        face.animate(40, 8);
        face.stopAnimation();

        dishu.replaceDrawable(inOutTex);
        dishu.animate(40, 8);
        dishu.stopAnimation();

        dishu.setClickListener(new SceneNode.OnClickListener() {
            @Override
            public boolean onClick(SceneNode node) {
                // Cancels the shake, retract and removal tasks so only the hit timeline below
                // runs; its 1200 task then removes the node and frees the hole.
                mScene.cancelTasksFor(dishu);
                // Hammer and score effects both appear at the body drawable's current position.
                addHammer(new PointF(dishu.getDrawable().getPosition().x, dishu.getDrawable().getPosition().y));
                addScore(new PointF(dishu.getDrawable().getPosition().x, dishu.getDrawable().getPosition().y));

                TextureSprite hitTex = TextureSprite.create(new TextureHolder(mTextures.get("mouse_hit"), 600, 600, false), null, false);
                // The 600x600 sheet in a 4x3 grid gives 150x200 cells; only 10 of the 12 are
                // played.
                hitTex.setGrid(4, 3, 10);
                hitTex.setStartFrame(0);
                hitTex.play(15, false);

                dishu.replaceDrawable(hitTex);

                mScene.scheduleOnce(dishu, new Scheduler.ScheduleCallback()
                {
                    @Override
                    public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {
                        face.setAtlas(atlas, dstPoints);
                        face.animate(40, 8).setReversed(true);
                        face.stopAnimation();

                        dishu.replaceDrawable(inOutTex);
                        dishu.animate(40, 8).setReversed(true);
                        dishu.stopAnimation();
                    }
                }, 1000);

                mScene.scheduleOnce(dishu, new Scheduler.ScheduleCallback()
                {
                    @Override
                    public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {
                        dishu.removeFromParent(true);
                        releaseHole(hole);
                    }
                }, 1200);

                // Clearing the listener stops a second tap on the same node from scoring again.
                dishu.setClickListener(null);
                return true;
            }
        });

        mScene.scheduleOnce(dishu, new Scheduler.ScheduleCallback() {

            @Override
            public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {
                TextureSprite shakeTex = TextureSprite.create(new TextureHolder(mTextures.get("mouse_shake"), 600, 400, false), null, false);
                shakeTex.setGrid(4,2,8);
                shakeTex.setStartFrame(0);
                shakeTex.play(15, false);

                // Once risen, the face switches from the per-frame atlas to one fixed mask region
                // for the shake phase.
                face.setRegion(mTextures.get("mask_mouse"), new float[]{38, 83, 111, 83}, 150, 200);
                face.setRegionCoords(new float[]{38, 101, 111, 101});

                dishu.replaceDrawable(shakeTex);
            }
        }, DUR_MOUSE_IN_OUT);

        mScene.scheduleOnce(dishu, new Scheduler.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {

                face.setAtlas(atlas, dstPoints);
                face.animate(40, 8).setReversed(true);
                face.stopAnimation();

                dishu.replaceDrawable(inOutTex);
                dishu.animate(40, 8).setReversed(true);
                dishu.stopAnimation();

                // After this point the node is retracting and taps no longer score.
                dishu.setClickListener(null);
            }
        }, DUR_MOUSE_APPEAR + DUR_MOUSE_IN_OUT);

        mScene.scheduleOnce(dishu, new Scheduler.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {
                // 1400 leaves the 200 reverse animation started at 1200 time to finish before
                // removal.
                node.removeFromParent(true);
                releaseHole(hole);
            }
        }, 1400);
    }

    /**
     * Plays the hammer sound and shows a 4-frame hammer, taken from a 460x460 sheet in a 2x2 grid,
     * at layer 10, above the spawned nodes at layer 1; it fades out over 150 after a 250 delay and
     * is removed at 400 = 250 + 150.
     */
    private void addHammer(PointF pos) {
        mHammerSound.play();

        TextureSprite hammerTex = TextureSprite.create(new TextureHolder(mTextures.get("hammer"), 460, 460, false), null, false);
        hammerTex.setGrid(2, 2, 4);
        hammerTex.setStartFrame(0);
        hammerTex.setLoop(false);
        hammerTex.play(16, false);

        SceneNode hammerNode = new SceneNode(hammerTex, 400, 400);
        hammerNode.setOrigin(0, 1.3f);
        hammerNode.setPosition(pos.x, pos.y);
        hammerNode.setAnimation(AnimationFactory.fadeOut(150).setDelay(250));

        mScene.addNode(hammerNode, 10);
        mScene.scheduleOnce(hammerNode, new Scheduler.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode node, long deltaTimeInNanoSec) {
                node.removeFromParent(true);
            }
        }, 400);
    }

    private void addScore(PointF pos) {
        // The count increases on every hit even when mScoreNode is null.
        mScore++;
        // Nothing builds the score text node (the game's textures name no font), so without it
        // the hit is only counted.
        if (mScoreNode != null) {
            mScoreNode.setText(mScore + "分");
            mScoreNode.addAnimation(new ScaleAnimation(1, 1, 1.2f, 1.2f, 200).setRepeatCount(1).setRepeatMode(Animation.REVERSE));
        }
    }

    /**
     * Builds a black full-scene backdrop at layer 99 whose click listener returns true for any
     * tap, plus a score pad at layer 100 that fades in over 300 while bouncing from y 100 to the
     * scene centre over 800.
     */
    private void addScorePad(int score) {
        SceneNode bgNode = new SceneNode(ColorSource.create(Color.BLACK, 480, 640, false), 480, 640);
        bgNode.setRotation(0);
        bgNode.setPosition(240, 320);
        bgNode.setAnimation(AnimationFactory.scalarTo(bgNode, 0.3f, 300));
        bgNode.setClickListener(new SceneNode.OnClickListener() {
            @Override
            public boolean onClick(SceneNode node) {
                return true;
            }
        });
        mScene.addNode(bgNode, 99);

        float w = 320;
        float h = 167;

        SceneNode rootNode = new SceneNode(mTextures.get("score_pad"), w, h, null);
        rootNode.setPosition(240, 100);
        rootNode.setAnimation(ParallelAnimationSet.create(
                false,
                AnimationFactory.fadeIn(300),
                AnimationFactory.moveTo(rootNode, 240, 320, 800).setInterpolator(new BounceInterpolator())
        ));
        mScene.addNode(rootNode, 100);

        float padW = 79;
        float padH = 79;

        MeshSpriteNode faceNode = new MeshSpriteNode(padW, padH);
        faceNode.setViewSize(getOutputWidth(), getOutputHeight());
        // The face mask region is placed in the 79x79 node using points in that node's
        // coordinates.
        faceNode.setRegion(mTextures.get("mask_score_pad"), new float[]{20, 25, 59, 25}, padW, padH);
        faceNode.setRegionCoords(new float[]{20, 25, 59, 25});
        faceNode.setPosition(50, 95);
        rootNode.addChild(faceNode);
    }

    @Override
    public void onDraw(int cameraTextureId, FloatBuffer vertexCoord, FloatBuffer textureCoord) {
        // Queued touches, resets and face updates run first, so they take effect in this frame.
        runPendingOnDrawTasks();

        List<SceneNode> nodes = mScene.getRootNode().collectNodes(true);
        for(SceneNode node: nodes) {
            if(node instanceof MeshSpriteNode) {
                MeshSpriteNode faceNode = (MeshSpriteNode)node;
                // Every mesh node samples the current camera frame, including nodes spawned since
                // the last frame.
                faceNode.setTextureUnit(cameraTextureId);
            }
        }

        //Enable alpha
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added unscaled over one-minus-source-alpha of the destination, which
        // expects premultiplied-alpha textures.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mScene.tick();
        mScene.release();

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScene.destroy();

        // Ids of 0 from missing bitmaps are included; glDeleteTextures silently ignores 0.
        int[] textures = new int[mTextures.values().size()];
        int index = 0;
        for(int t: mTextures.values()) {
            textures[index] = t;
            index++;
        }
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        final PointF touchPoint = new PointF();
        // Maps view pixels to scene units, e.g. a 1080-wide view tapped at x 540 gives 540 * 480 /
        // 1080 = 240.
        touchPoint.x = e.getX() * (480.0f / v.getWidth());
        touchPoint.y = e.getY() * (640.0f / v.getHeight());
        runOnDraw(new Runnable()
        {
            @Override
            public void run() {
                mScene.handleTouch(touchPoint);
            }
        });

        // Returning false leaves the event unconsumed for other handlers on the view.
        return false;
    }

    @Override
    public void pause() {
        // Pause and resume, manual or not, are forwarded to the scene; stop does nothing.
        mScene.pause();
    }

    @Override
    public void stop() {

    }

    @Override
    public void resume() {
        mScene.resume();
    }

    @Override
    public void pauseManually() {
        mScene.pause();
    }

    @Override
    public void resumeManually() {
        mScene.resume();
    }

    @Override
    public void setFaces(final FaceInfo[] faces) {
        // Run on the draw thread so face points change between scene ticks, not during one.
        runOnDraw(new Runnable()
        {
            @Override
            public void run() {
                if (faces != null && faces.length != 0) {
                    PointF points[] = faces[0].points;
                    float hole[] = new float[4];
                    // Uses points 39 and 57 of the first face only, swapping their order by camera
                    // facing and flipping y against the output height, e.g. y 400 with height 1280
                    // becomes 880.
                    if(mIsFrontCamera) {
                        hole[0] = points[39].x;
                        hole[1] = getOutputHeight() - points[39].y;
                        hole[2] = points[57].x;
                        hole[3] = getOutputHeight() - points[57].y;
                    } else {
                        hole[0] = points[57].x;
                        hole[1] = getOutputHeight() - points[57].y;
                        hole[2] = points[39].x;
                        hole[3] = getOutputHeight() - points[39].y;
                    }
                    List<SceneNode> nodes = mScene.getRootNode().collectNodes(true);
                    for(SceneNode node: nodes) {
                        if(node instanceof MeshSpriteNode) {
                            MeshSpriteNode faceNode = (MeshSpriteNode)node;
                            faceNode.setFacePoints(hole);
                        }
                    }
                } else {
                    // With no face, every mesh node gets null points.
                    List<SceneNode> nodes = mScene.getRootNode().collectNodes(true);
                    for(SceneNode node: nodes) {
                        if(node instanceof MeshSpriteNode) {
                            MeshSpriteNode faceNode = (MeshSpriteNode)node;
                            faceNode.setFacePoints((float[])null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void setCameraFacing(boolean isFrontCamera) {
        // Read by later setFaces runs to choose the point order.
        mIsFrontCamera = isFrontCamera;
    }

    @Override
    public void setCameraRotation(int rotation) {

    }

    @Override
    public void setRecordingState(boolean recording) {

    }

    /**
     * Resolves the game folder as teaFolder/subFolder/, loads each configured texture file from it
     * and registers it under its config key; any exception during construction or loading yields
     * null.
     */
    public static GameWhackFilter create(String teaFolder, String subFolder, MagicEmojiConfig.GameWhackConfig gameConf, BitmapLoader loader) {
        String path = teaFolder + "/" + subFolder + "/";
        GameWhackFilter filter = null;
        try {
            filter = new GameWhackFilter(path, gameConf);

            if(gameConf.textures != null) {
                for(String resource: gameConf.textures.keySet()) {
                    String file = path + gameConf.textures.get(resource);
                    Bitmap bmp = loader.loadBitmap(file);
                    filter.addTexture(resource, bmp);
                }
            }

        } catch (Exception e) {
            // The filter is null if the constructor or a bitmap load throws.
            e.printStackTrace();
            return null;
        }
        return filter;
    }
}
