/*
 * Draws a chain of GPU filters over a camera frame and decides, for each frame, which filters are
 * on. The decision uses face expressions, clicks, timers, camera facing, CPU headroom and a shared
 * random or ordered signal. Camera and face setters do not touch the filters directly: each queues
 * one runnable under a fixed key, and onDraw runs these in a fixed order on the drawing thread
 * before it renders. The setFaces task fills mTriggerResult through triggerFilterByAction,
 * FilterTrigger, TimeToggleDetect and RandomSignalHelper, and _onDraw reads it to build the chain.
 * onOutputSizeChanged must run before the first frame, since onDraw returns early while
 * mFrameBuffers is null.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.velbeno.gifshow.magicemoji.filter.CameraEventListener;
import com.velbeno.gifshow.magicemoji.PlayerControl;
import com.velbeno.gifshow.magicemoji.AudioReadyListener;
import com.velbeno.gifshow.magicemoji.expressiondetect.ExpressionDetect;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.FilterListener;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.EmojiEntry;
import com.velbeno.gifshow.magicemoji.callback.CameraParameterSetter;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.VPOpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.FrameBuffer;
import jp.co.cyberagent.android.gpuimage.RecorderFilter;
import jp.co.cyberagent.android.gpuimage.TextureOptions;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class FaceFilterGroupImpl extends GPUImageFilter implements
        View.OnTouchListener,
        CameraEventListener, CameraParameterSetter, PlayerControl, Resettable {

    /**
     * Full-screen quad as four x,y pairs in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    static final float CUBE[] = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};

    /**
     * Keys for pending drawing-thread tasks; onFiltersUpdateData runs these ten keys in
     * declaration order. A second request under the same key before the next frame replaces the
     * first, so only the latest value is applied.
     */
    private static final String KeyReset = "reset";
    private static final String KeySetFaces = "setFaces";
    private static final String KeySetCameraFacing = "setCameraFacing";
    private static final String KeySetTextureSize = "setTextureSize";
    private static final String KeySetCameraRotation = "setCameraRotation";
    private static final String KeySetRecordingState = "setRecordingState";
    private static final String KeySetAllowSkip = "setAllowSkip";
    private static final String KeySetOnExpressionTriggeredListener = "setOnExpressionTriggeredListener";
    private static final String KeySetAudioEnabled = "setAudioEnabled";
    private static final String KeySetCameraParameter = "setCameraParameter";

    private MagicEmojiConfig mConfig;
    /**
     * Trigger config per filter instance; a filter added without a config has no entry here and
     * setFaces treats it as always on.
     */
    private Map<Object, MagicEmojiConfig.ToggleConfig> mToggleConfigs = new HashMap<>();
    /**
     * Written by the setFaces task and read by _onDraw; a missing entry counts as enabled, so
     * filters show before the first setFaces pass.
     */
    private Map<Object, Boolean> mTriggerResult = new HashMap<>();

    /**
     * Holds expression edge state per configured filter; addFilter(filter, config) fills this
     * together with mToggleConfigs, so a filter with a config always has one.
     */
    private Map<Object, FilterTrigger> mFilterTrigger = new HashMap<>();
    /**
     * Pass-through filter drawn in the slot of a disabled filter, so the chain keeps the same
     * length as mFilters and lines up with mFrameBuffers.
     */
    private GPUImageFilter mToggleFilter = new GPUImageFilter();
    /**
     * CPU headroom score compared with each ToggleConfig.mLevel; a filter whose level exceeds it
     * is turned off. setCurrentCpuUsage overwrites it.
     */
    private int mCPULevel = 10;

    /**
     * Flipped on every onClick and gates trigger type 101.
     */
    private boolean mFilterClicked = false;
    /**
     * Set by onClick and cleared at the end of each setFaces pass, so a click draws new click
     * results in exactly one pass.
     */
    private boolean mFilterClickAction = false;
    private boolean mIsFrontCamera = true;
    // 1: front camera, 2: back camera
    private int mCameraFacing = 1;
    protected List<GPUImageFilter> mFilters;
    private RandomSignalHelper mRandomSignalHelper;

    private String mTips;

    /**
     * One offscreen target per filter except the last, which draws into whatever framebuffer was
     * bound when _onDraw started.
     */
    private FrameBuffer[] mFrameBuffers = null;
    /**
     * These flip targets and the flip filter are created lazily in onDraw at the current output
     * size; a size change drops the targets so they are rebuilt.
     */
    private FrameBuffer mFlipedFbo = null;
    private GPUImageFilter mFlipedFilter = null;
    private FrameBuffer mFlipedInputTextureFbo = null;
    /**
     * Filters enabled in the previous frame, used to fire appear and disappear callbacks only when
     * a filter's state changes.
     */
    private List<GPUImageFilter> mLastFilters = new ArrayList<>();
    /**
     * Last click-refresh (102) and click-toggle (101) results per filter, reused on passes without
     * a new click.
     */
    private Map<GPUImageFilter, Boolean> mLastClickRefreshGPUImageFilterResults = new HashMap<>();
    private Map<GPUImageFilter, Boolean> mLastClickGPUImageFilterResults = new HashMap<>();

    /**
     * Last time-trigger (301) result per filter, kept between interval hits.
     */
    private Map<GPUImageFilter, Boolean> mTimeTriggerResults = new HashMap<>();
    private TimeToggleDetect mTimeToggleDetect;


    /**
     * Set by onInit and the resume methods, cleared by the pause methods and stop; while false,
     * setFaces drops its update, so trigger results stay frozen.
     */
    private boolean mActivityFlag = false;
    /**
     * Keeps onInit and onDestroy from running their work twice.
     */
    private boolean mIsInited = false;
    /**
     * Pending keyed tasks; runOnDraw and onFiltersUpdateData both lock the map itself, so setters
     * may be called from other threads.
     */
    private Map<String, Runnable> mRunnableMap = new HashMap<>();

    /**
     * Quad and unrotated texture coordinates for every pass after the first, since intermediate
     * framebuffer textures need no camera transform.
     */
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;

    public FaceFilterGroupImpl() {
        this(null);
    }

    /**
     * A null list becomes an empty list; otherwise the given list object itself is kept and later
     * filter additions go into it.
     */
    public FaceFilterGroupImpl(List<GPUImageFilter> filters) {
        mFilters = filters;

        if (mFilters == null) {
            mFilters = new ArrayList<GPUImageFilter>();
        }

        mGLCubeBuffer = TextureRotationUtil.toFloatBuffer(CUBE);
        mGLTextureBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    }

    /**
     * Null filters are ignored.
     */
    public void addFilter(final GPUImageFilter filter) {
        if (filter != null) {
            mFilters.add(filter);
        }
    }

    public synchronized void removeFilter(GPUImageFilter gpuImageFilter) {
        if (gpuImageFilter != null) {
            mFilters.remove(gpuImageFilter);
        }
    }

    /**
     * The same filter instance becomes the key in mToggleConfigs and mFilterTrigger; config must
     * be non-null because its fields are read here.
     */
    public void addFilter(GPUImageFilter gpuImageFilter, MagicEmojiConfig.ToggleConfig config) {
        addFilter(gpuImageFilter);
        mToggleConfigs.put(gpuImageFilter, config);
        mFilterTrigger.put(gpuImageFilter, new FilterTrigger(config.mTriggerType, config.mTriggerTypes, config.mKeepState));
    }

    /**
     * Initializes the group's own program, then every child and the pass-through filter, and
     * enables setFaces; later calls do nothing until onDestroy.
     */
    @Override
    public void onInit() {
        if (!mIsInited) {
            super.onInit();
            for (final GPUImageFilter filter : mFilters) {
                filter.init();
            }
            mToggleFilter.init();
            mActivityFlag = true;
            mIsInited = true;
        }

    }


    /**
     * Releases the intermediate framebuffers, the children, the pass-through filter and the flip
     * resources, and clears the configs and triggers, so addFilter with a config is needed again
     * after re-init.
     */
    @Override
    public void onDestroy() {
        if (mIsInited) {
            mIsInited = false;
            destroyFramebuffers();
            for (final GPUImageFilter filter : mFilters) {
                filter.destroy();
            }
            super.onDestroy();
            mToggleConfigs.clear();
            mToggleFilter.destroy();
            mFilterTrigger.clear();

            if (mFlipedFbo != null) {
                mFlipedFbo.release();
            }
            if (mFlipedFilter != null) {
                mFlipedFilter.destroy();
                mFlipedFilter = null;
            }
            if (mFlipedInputTextureFbo != null) {
                mFlipedInputTextureFbo.release();
            }
        }

    }

    /**
     * Releases each non-null target but keeps the array; onOutputSizeChanged replaces it.
     */
    private void destroyFramebuffers() {
        if (mFrameBuffers != null) {
            for (int i = 0; i < mFrameBuffers.length; ++i) {
                if (mFrameBuffers[i] != null) {
                    mFrameBuffers[i].release();
                }
            }
        }
    }

    /**
     * Passes the size to every child and rebuilds the intermediate targets, n filters needing n −
     * 1. For example, three filters get two framebuffers, and one filter gets a zero-length array
     * and draws straight to the output.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);

        if (mFrameBuffers != null) {
            destroyFramebuffers();
        }

        int size = mFilters.size();
        for (int i = 0; i < size; ++i) {
            mFilters.get(i).onOutputSizeChanged(width, height);
        }

        final List<GPUImageFilter> filters = mFilters;
        if (filters != null && filters.size() > 0) {
            size = filters.size();
            mFrameBuffers = new FrameBuffer[size - 1];

            for (int i = 0; i < size - 1; ++i) {
                mFrameBuffers[i] = new FrameBuffer(width, height, TextureOptions.createDefault(),
                        false);
                mFrameBuffers[i].init();
            }
        }

        // Flip targets are dropped here so onDraw recreates them at the new output size; the flip
        // filter only needs the new size.
        if (mFlipedFbo != null) {
            mFlipedFbo.release();
            mFlipedFbo = null;
        }
        if (mFlipedInputTextureFbo != null) {
            mFlipedInputTextureFbo.release();
            mFlipedInputTextureFbo = null;
        }
        if (mFlipedFilter != null) {
            mFlipedFilter.onOutputSizeChanged(width, height);
        }
    }

    /**
     * Builds this frame's chain from mTriggerResult, fires appear or disappear callbacks, then
     * renders each pass into the next one's input texture.
     */
    private void _onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Saves the currently bound framebuffer so the last pass can draw into it.
        VPOpenGlUtils.saveFramebuffer();

        List<GPUImageFilter> tmpFilters = new ArrayList<>();
        final int size = mFilters.size();
        List<GPUImageFilter> tmpLastFilters = new ArrayList<>();
        // Starts from the previous enabled set; newly enabled filters are added and newly disabled
        // ones removed, so each transition fires its callback once.
        tmpLastFilters.addAll(mLastFilters);

        for (int i = 0; i < size; ++i) {
            GPUImageFilter filter = mFilters.get(i);

            if (mTriggerResult.get(filter) == null || mTriggerResult.get(filter)) {
                if (!mLastFilters.contains(filter)) {
                    tmpLastFilters.add(filter);
                    if (filter instanceof FilterListener) {
                        ((FilterListener) filter).onFilterAppear(this);
                    }

                    MagicEmojiConfig.ToggleConfig toggleConfig = mToggleConfigs.get(filter);
                    // A filter whose config has mIsReset 1 is reset each time it reappears, not on
                    // every frame.
                    if (toggleConfig != null && toggleConfig.mIsReset == 1 && filter instanceof Resettable) {
                        ((Resettable) filter).reset();
                    }
                }
                tmpFilters.add(filter);
            } else {
                if (tmpLastFilters.contains(filter)) {
                    tmpLastFilters.remove(filter);
                    if (filter instanceof FilterListener) {
                        ((FilterListener) filter).onFilterDisappear(this);
                    }
                }
                // Keeps the slot so pass i still matches mFrameBuffers[i].
                tmpFilters.add(mToggleFilter);
            }
        }
        mLastFilters = tmpLastFilters;

        final int length = tmpFilters.size();
        for (int i = 0; i < length; ++i) {
            // Pass i writes to mFrameBuffers[i] and the next pass reads that texture. With three
            // slots: pass 0 goes to fb0, pass 1 reads fb0 and writes fb1, pass 2 reads fb1 and
            // writes the saved framebuffer.
            final boolean isNotLast = i < length - 1;

            if (isNotLast) {
                mFrameBuffers[i].activate();
                GLES20.glClearColor(0, 0, 0, 0);
            } else {
                VPOpenGlUtils.restoreFramebuffer();
            }


            GPUImageFilter filter = tmpFilters.get(i);

            // Only the first pass gets the caller's vertex and texture coordinates; later passes
            // read textures already in output orientation.
            if (i == 0) {
                filter.onDraw(textureId, cubeBuffer, textureBuffer);
            } else {
                filter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
            }
            if (isNotLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                textureId = mFrameBuffers[i].getTextureId();
            }
        }
    }

    /**
     * Applies queued updates, redraws the input flipped into mFlipedInputTextureFbo and runs the
     * chain on that copy. Without a RecorderFilter the chain renders into mFlipedFbo, which is
     * then drawn flipped again onto the caller's framebuffer, so the two vertical flips cancel.
     */
    @SuppressLint("WrongCall")
    @Override
    public synchronized void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                                    FloatBuffer textureBuffer) {
        // Queued updates are used up even when the frame is then skipped by the check below.
        onFiltersUpdateData();

        runPendingOnDrawTasks();
        // Rewinds the caller's texture coordinates before they are handed to the first pass.
        textureBuffer.position(0);
        if (!isInitialized() || mFrameBuffers == null || mFilters == null) {
            return;
        }

        // If any filter is a RecorderFilter, only the first one found gets these transforms, and the extra
        // pass through mFlipedFbo is skipped.
        boolean needFlip = true;
        for (int i = 0; i < mFilters.size(); i++) {
            GPUImageFilter filter = mFilters.get(i);
            if (filter instanceof RecorderFilter) {
                RecorderFilter skipFilter = (RecorderFilter) filter;
                skipFilter.normalTransform = new float[]{0, 1f, 1f, -1f};
                skipFilter.recordTransform = new float[]{0, 1f, 1f, -1f};
                needFlip = false;
                break;
            }
        }

        if (needFlip) {
            // Saves the caller's framebuffer so it can be restored after the chain has drawn into
            // mFlipedFbo.
            VPOpenGlUtils.saveFramebuffer();
            if (mFlipedFbo == null) {
                mFlipedFbo = new FrameBuffer(getOutputWidth(), getOutputHeight(), TextureOptions.createDefault());
                mFlipedFbo.init();
            }
            mFlipedFbo.activate();
        }

        // The input texture is always redrawn with flipped texture coordinates into
        // mFlipedInputTextureFbo. The chain reads that copy, never textureId directly.
        VPOpenGlUtils.saveFramebuffer();
        if (mFlipedInputTextureFbo == null) {
            mFlipedInputTextureFbo = new FrameBuffer(getOutputWidth(), getOutputHeight(), TextureOptions.createDefault());
            mFlipedInputTextureFbo.init();
        }

        if (mFlipedFilter == null) {
            mFlipedFilter = new GPUImageFilter();
            mFlipedFilter.init();
        }
        // The flipped copy is drawn with the fixed quad, then the binding from before this block
        // is restored.
        mFlipedInputTextureFbo.activate();
        mFlipedFilter.onDraw(textureId, TextureRotationUtil.toFloatBuffer(FaceFilterGroupImpl.CUBE),
                TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_FLIPPED));
        VPOpenGlUtils.restoreFramebuffer();

        // _onDraw saves the framebuffer bound now, which is mFlipedFbo when needFlip is set and
        // the caller's otherwise, and its last pass draws there.
        _onDraw(mFlipedInputTextureFbo.getTextureId(), cubeBuffer, textureBuffer);

        if (needFlip) {
            VPOpenGlUtils.restoreFramebuffer();
            // Draws the chain's result from mFlipedFbo onto the caller's framebuffer with flipped
            // coordinates.
            mFlipedFilter.onDraw(mFlipedFbo.getTextureId(), TextureRotationUtil.toFloatBuffer(FaceFilterGroupImpl.CUBE),
                    TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_FLIPPED));
        }

        // resetTransforms() is called on every RecorderFilter, not only the first one configured above.
        for (int i = 0; i < mFilters.size(); i++) {
            GPUImageFilter filter = mFilters.get(i);
            if (filter instanceof RecorderFilter) {
                RecorderFilter skipFilter = (RecorderFilter) filter;
                skipFilter.resetTransforms();
            }
        }
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    /**
     * Only the latest runnable per key survives until the next frame.
     */
    private void runOnDraw(String key, final Runnable runnable) {
        synchronized (mRunnableMap) {
            mRunnableMap.put(key, runnable);
        }
    }

    /**
     * Called with the map lock held; the key is removed even when nothing was queued under it.
     */
    private void run(String key) {
        final Runnable runnable = mRunnableMap.get(key);
        if (runnable != null) {
            runnable.run();
        }
        mRunnableMap.remove(key);
    }

    /**
     * The same list object as mFilters, so filters added later are included in the next pass.
     */
    private List<GPUImageFilter> getRunningFilters() {
        return mFilters;
    }

    /**
     * Order matters: reset runs first, and faces run before camera facing. A facing change and a
     * face update in the same frame therefore evaluate triggers with the old facing, and the new
     * one applies from the next setFaces pass.
     */
    private void onFiltersUpdateData() {
        synchronized (mRunnableMap) {
            run(KeyReset);
            run(KeySetFaces);
            run(KeySetCameraFacing);
            run(KeySetTextureSize);
            run(KeySetCameraRotation);
            run(KeySetRecordingState);
            run(KeySetAllowSkip);
            run(KeySetOnExpressionTriggeredListener);
            run(KeySetAudioEnabled);
            run(KeySetCameraParameter);

            // Every known key has been removed above, so any entry left came from another key and
            // is treated as an error.
            if (mRunnableMap.size() > 0) {
                throw new RuntimeException("非法的key!");
            }
        }
    }

    /**
     * Ignored while paused or stopped; otherwise the newest face set replaces any earlier pending
     * one and is processed on the next drawn frame.
     */
    @Override
    public synchronized void setFaces(final FaceInfo[] faces) {
        if (!mActivityFlag) {
            return;
        }

        runOnDraw(KeySetFaces, new Runnable() {
            @Override
            public void run() {
                boolean hasFace;
                // A null or empty array means no face, so the expression branch in
                // triggerFilterByAction yields false for every filter.
                if (faces == null || faces.length <= 0) {
                    hasFace = false;
                } else {
                    hasFace = true;
                }

                // Arms the helper so that only the first signal request in this pass draws a new
                // signal; every filter in the pass is then tested against that same value.
                if (mRandomSignalHelper != null) {
                    mRandomSignalHelper.startTrack();
                }

                for (final GPUImageFilter filter : getRunningFilters()) {

                    final MagicEmojiConfig.ToggleConfig config = mToggleConfigs.get(filter);
                    // Filters without a config are always on.
                    if (config == null) {
                        mTriggerResult.put(filter, true);
                        continue;
                    }

                    // For example, CPU usage 0.6 gives mCPULevel 40, so a filter with mLevel 50 is
                    // turned off.
                    if (config.mLevel > mCPULevel) {
                        mTriggerResult.put(filter, false);
                        continue;
                    }

                    // keep old triggerResult
                    if (config.mTriggerTypes == null || mConfig.mTriggerActionConfig == null || mConfig.mTriggerActionConfig.triggerTypes == null) {
                        // Single mTriggerType path; index −1 makes FilterTrigger use slot 0.
                        triggerFilterByAction(config.mTriggerType, -1, hasFace, filter, config, faces);
                        continue;
                    }

                    // Tries the filter's trigger types in order and stops at the first one that
                    // fires, so mTriggerResult holds the outcome of the last type evaluated. With
                    // {101, 301}, a 101 hit means 301 is not checked in this pass.
                    for (int i = 0; i < config.mTriggerTypes.length; i++) {
                        if (triggerFilterByAction(config.mTriggerTypes[i], i, hasFace, filter, config, faces)) {
                            break;
                        }
                    }
                }

                // After all triggers are decided, each state-sink filter gets the faces chosen for
                // it by selectFace.
                for (final GPUImageFilter filter : getRunningFilters()) {
                    if (filter instanceof CameraStateSink) {
                        ((CameraStateSink) filter).setFaces(selectFace(filter, faces));
                    }
                }

                if (mRandomSignalHelper != null) {
                    mRandomSignalHelper.endTrack();
                }

                // Ends the time-hit window opened by detectTimeTrigger, so later passes reuse
                // stored results until the next interval elapses.
                if (mTimeToggleDetect != null) {
                    mTimeToggleDetect.reset();
                }
                // The click is used up; later passes reuse the stored click results.
                mFilterClickAction = false;
            }
        });
    }

    /**
     * Does nothing without a helper, which exists only when the config's mod is positive.
     */
    private void requestReSendSignal(int triggerType) {
        if (mRandomSignalHelper != null) {
            mRandomSignalHelper.requestReSendSignal(triggerType);
        }
    }

    /**
     * Without a helper every signal test counts as a hit.
     */
    private boolean detectSignalHit(int[] triggerSignals, int triggerType) {
        if (mRandomSignalHelper != null) {
            return mRandomSignalHelper.detectSignalHit(triggerSignals, triggerType);
        }

        return true;
    }

    /**
     * Returns whether the trigger fired for the current camera facing, before mNot is applied; the
     * value stored in mTriggerResult is inverted when mNot is 1.
     */
    private boolean triggerFilterByAction(int triggerType, int index, boolean hasFace,
                                          GPUImageFilter filter, MagicEmojiConfig.ToggleConfig config, FaceInfo[] faces) {
        boolean triggered;
        // 0: always on, 101: click toggle, 102: click refresh, 301: time toggle, others: expressions
        if (triggerType == 0) {
            // mCameraFacing in the config is a bit mask: 3 passes for both cameras (3 & 1 = 1),
            // while 2 fails on the front camera (2 & 1 = 0).
            triggered = (config.mCameraFacing & mCameraFacing) == mCameraFacing;
            mTriggerResult.put(filter, triggered);
        } else {
            boolean trigger;
            // Click-refresh draws a new signal result only on a pass right after a click;
            // otherwise it repeats the stored result, which is false if no click has happened.
            if (triggerType == 102) {
                if (mFilterClickAction) {
                    requestReSendSignal(triggerType);
                    trigger = detectSignalHit(config.mTriggerSignals, triggerType);
                    mLastClickRefreshGPUImageFilterResults.put(filter, trigger);
                } else {
                    trigger = mLastClickRefreshGPUImageFilterResults.get(filter) != null && mLastClickRefreshGPUImageFilterResults.get(filter);
                }
            } else if (triggerType == 101 && mFilterClicked) {
                if (mFilterClickAction) {
                    requestReSendSignal(triggerType);
                    trigger = detectSignalHit(config.mTriggerSignals, triggerType);
                    mLastClickGPUImageFilterResults.put(filter, trigger);
                } else {
                    trigger = mLastClickGPUImageFilterResults.get(filter) != null && mLastClickGPUImageFilterResults.get(filter);
                }
            } else if (triggerType == 301) {
                // False when no time detector was built from the config.
                trigger = mTimeToggleDetect != null && mTimeToggleDetect.detectTimeTrigger(filter, config.mTriggerSignals);
            } else {
                // Uses only the first face's landmarks; the trigger entry exists because the
                // config came in through addFilter with a config.
                trigger = hasFace && mFilterTrigger.get(filter).detectExpression(faces[0].points, index, config.mTriggerSignals);
            }

            // Until the helper draws its first signal, the result comes from mDefault alone: 1
            // forces on, anything else forces off.
            if (config != null && mRandomSignalHelper != null && mRandomSignalHelper.firstInitFlag) {
                if (config.mDefault == 1) {
                    trigger = true;
                } else {
                    trigger = false;
                }
            }

            // Both sides are always evaluated; the trigger must fire and the facing mask must
            // match.
            triggered = trigger & ((config.mCameraFacing & mCameraFacing) == mCameraFacing);
            if (triggered) {
                // mNot 1 inverts the result: a fired trigger hides the filter and an idle one
                // shows it.
                mTriggerResult.put(filter, config.mNot == 0);
            } else {
                mTriggerResult.put(filter, config.mNot == 1);
            }
        }
        return triggered;
    }

    /**
     * Picks faces by the indexes in config.mFaces and skips indexes past the end. With two faces
     * and mFaces [0, 2], only faces[0] is returned. Without a config, a selection, or any faces,
     * the original array is returned.
     */
    private FaceInfo[] selectFace(GPUImageFilter filter, FaceInfo[] faces) {
        MagicEmojiConfig.ToggleConfig config = mToggleConfigs.get(filter);
        if (config == null || config.mFaces == null || faces == null || faces.length == 0) {
            return faces;
        }

        List<FaceInfo> selectedFaces = new ArrayList<>();
        for (int i = 0; i < config.mFaces.size(); ++i) {
            if (config.mFaces.get(i) < faces.length) {
                selectedFaces.add(faces[config.mFaces.get(i)]);
            }
        }

        faces = new FaceInfo[selectedFaces.size()];
        selectedFaces.toArray(faces);
        return faces;
    }

    @Override
    public void setCameraFacing(final boolean frontCamera) {
        // The new facing takes effect on the drawing thread and is forwarded to every state-sink
        // filter.
        runOnDraw(KeySetCameraFacing, new Runnable() {
            @Override
            public void run() {
                mCameraFacing = frontCamera ? 1 : 2;
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof CameraStateSink) {
                        ((CameraStateSink) filter).setCameraFacing(frontCamera);
                    }
                }
            }
        });
    }

    @Override
    public void setTextureSize(final int width, final int height) {
        // Forwarded to every state-sink filter on the next frame.
        runOnDraw(KeySetTextureSize, new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof CameraStateSink) {
                        ((CameraStateSink) filter).setTextureSize(width, height);
                    }
                }
            }
        });
    }

    @Override
    public void setCameraRotation(final int rotationAngle) {
        // Forwarded to every state-sink filter on the next frame.
        runOnDraw(KeySetCameraRotation, new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof CameraStateSink) {
                        ((CameraStateSink) filter).setCameraRotation(rotationAngle);
                    }
                }
            }
        });
    }

    @Override
    public void setRecordingState(final boolean recording) {
        // Forwarded to every state-sink filter on the next frame.
        runOnDraw(KeySetRecordingState, new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof CameraStateSink) {
                        ((CameraStateSink) filter).setRecordingState(recording);
                    }
                }
            }
        });
    }

    public void setUserInfo(final EmojiEntry info) {
        // Goes through the base filter's unkeyed queue, which runPendingOnDrawTasks drains after
        // the keyed updates.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof GPUImageUserInfoFilter) {
                        ((GPUImageUserInfoFilter) filter).setUserInfo(info);
                    }
                }
            }
        });
    }

    /**
     * A signal helper is built only when mod is positive. A time detector is built only when an
     * interval or interval list is set and 301 appears among the trigger types.
     */
    public void setMagicEmojiConfig(MagicEmojiConfig config) {
        mConfig = config;

        if (mConfig != null && mConfig.mTriggerActionConfig != null && mConfig.mTriggerActionConfig.mod > 0) {
            mRandomSignalHelper = new RandomSignalHelper(mConfig.mTriggerActionConfig.mod, mConfig.mTriggerActionConfig.order);
        }
        if (mConfig != null &&
                mConfig.mTriggerActionConfig != null &&
                (mConfig.mTriggerActionConfig.timeInterval != 0 || mConfig.mTriggerActionConfig.timeIntervals != null) &&
                mConfig.mTriggerActionConfig.triggerTypes != null &&
                arraysHasValue(301, mConfig.mTriggerActionConfig.triggerTypes)) {
            mTimeToggleDetect = new TimeToggleDetect(mConfig.mTriggerActionConfig.timeInterval, mConfig.mTriggerActionConfig.timeIntervals);
        }
    }

    public MagicEmojiConfig getMagicEmojiConfig() {
        return mConfig;
    }

    public void setTips(String tips) {
        mTips = tips;
    }

    public String getTips() {
        return mTips;
    }

    public boolean isErasure() {
        return mConfig != null && mConfig.mErasure;
    }

    /**
     * Returns −1 when the config has no camera section.
     */
    public int getCameraId() {
        if (mConfig != null &&
                mConfig.mCameraConfig != null) {
            return mConfig.mCameraConfig.mIsFrontCamera ?
                    Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        return -1;
    }

    public MagicEmojiConfig.VideoLength getVideoLength() {
        if (mConfig != null && !TextUtils.isEmpty(mConfig.mVideoLength)) {
            try {
                // Upper-cases with Locale.US so the enum lookup does not depend on the device
                // locale; an unknown name falls back to UNSPECIFIED.
                return MagicEmojiConfig.VideoLength.valueOf(mConfig.mVideoLength.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return MagicEmojiConfig.VideoLength.UNSPECIFIED;
            }
        } else {
            return MagicEmojiConfig.VideoLength.UNSPECIFIED;
        }
    }

    public boolean isBackgroundMusicDisabled() {
        return mConfig != null && mConfig.mDisableBackgroundMusic;
    }

    public boolean useLastFrameForCover() {
        return mConfig != null && mConfig.mUseLastFrameForCover;
    }

    public boolean needTouch() {
        return mConfig != null && mConfig.mNeedTouch;
    }

    public boolean isRealtimeRecord() {
        // Only framework version 1 counts as real-time recording.
        return mConfig != null && mConfig.mAndroidFrameworkVersion == 1;
    }

    public void setOnExpressionTriggeredListener(final AudioReadyListener listener) {
        // Forwarded to every animation filter on the next frame.
        runOnDraw(KeySetOnExpressionTriggeredListener, new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof AnimationFilter) {
                        final AnimationFilter animationFilter = (AnimationFilter) filter;
                        animationFilter.setOnExpressionTriggeredListener(listener);
                    }
                }
            }
        });
    }

    public void setCurrentCpuUsage(float usage) {
        // Usage is a fraction in 0–1 and the result is cut toward zero: usage 0.25 gives 75.
        mCPULevel = (int) (100 * (1 - usage));
    }

    @Override
    public void setCameraParameter(final Camera.Parameters parameter) {
        runOnDraw(KeySetCameraParameter, new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof CameraParameterSetter) {
                        ((CameraParameterSetter) filter).setCameraParameter(parameter);
                    }
                }
            }
        });
    }

    /**
     * Not queued; the next setFaces pass reads both flags.
     */
    public void onClick() {
        mFilterClicked = !mFilterClicked;
        mFilterClickAction = true;
    }

    /**
     * Every touch-listener filter gets the event even after another has consumed it; the result is
     * true if any returned true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        final List<GPUImageFilter> filters = getRunningFilters();
        for (GPUImageFilter filter : filters) {
            if (filter instanceof View.OnTouchListener) {
                result |= ((View.OnTouchListener) filter).onTouch(v, event);
            }
        }
        return result;
    }

    @Override
    public void reset() {
        // Queued under the key that onFiltersUpdateData runs first, so a reset comes before the
        // same frame's face update.
        runOnDraw(KeyReset, new Runnable() {
            @Override
            public void run() {
                final List<GPUImageFilter> filters = getRunningFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof Resettable) {
                        ((Resettable) filter).reset();
                    }
                }
            }
        });
    }

    @Override
    public void pause() {
        // These flags only gate setFaces; drawing continues with the last trigger results.
        mActivityFlag = false;
    }

    @Override
    public void resume() {
        mActivityFlag = true;
    }


    @Override
    public void pauseManually() {
        mActivityFlag = false;
    }


    @Override
    public void resumeManually() {
        mActivityFlag = true;
    }

    @Override
    public void stop() {
        mActivityFlag = false;
    }

    @Override
    public void setCurrentFrameTimeMillis(long time_ms) {
        // Every child gets the same frame time as the group.
        super.setCurrentFrameTimeMillis(time_ms);

        for (final GPUImageFilter filter : mFilters) {
            filter.setCurrentFrameTimeMillis(time_ms);
        }
    }

    /**
     * Fires a time trigger after each interval. With an interval list, index starts at the last
     * entry and cycles: for {1000, 2000}, the first wait is 2000 ms, then 1000, then 2000. One
     * detector is shared by all 301 filters.
     */
    class TimeToggleDetect {
        long intervalTime;
        long[] intervalTimes;
        int index;
        long lastReHitTime;
        boolean needReHit;

        TimeToggleDetect(long intervalTime, long[] intervalTimes) {
            this.intervalTime = intervalTime;
            this.intervalTimes = intervalTimes;
            this.lastReHitTime = System.currentTimeMillis();
            if (intervalTimes != null && intervalTimes.length != 0) {
                index = intervalTimes.length - 1;
            }

        }

        private void addIntervalsIndex() {
            if (intervalTimes != null && intervalTimes.length != 0) {
                index++;
                if (index == intervalTimes.length) {
                    index = 0;
                }
            }
        }

        private long getIntervalTime() {
            if (intervalTimes != null && intervalTimes.length != 0) {
                return intervalTimes[index];
            }
            return intervalTime;
        }

        /**
         * When the interval has elapsed, draws a new signal, moves to the next interval and opens
         * needReHit. While it is open, every 301 filter in this pass recomputes its result; later
         * passes reuse the stored one.
         */
        boolean detectTimeTrigger(GPUImageFilter filter, int[] triggerSignals) {
            long current = System.currentTimeMillis();
            long interval = getIntervalTime();
            if (current - lastReHitTime > interval) {
                requestReSendSignal(301);
                addIntervalsIndex();
                lastReHitTime = current;
                needReHit = true;
            }

            if (needReHit) {
                boolean trigger = detectSignalHit(triggerSignals, 301);
                mTimeTriggerResults.put(filter, trigger);
            }

            // A filter with no stored result counts as not triggered.
            return !(mTimeTriggerResults.get(filter) == null || mTimeTriggerResults.get(filter) == false);
        }

        /**
         * Called at the end of every setFaces pass to close the recompute window.
         */
        void reset() {
            needReHit = false;
        }
    }


    /**
     * Linear search; the caller checks for null first.
     */
    private boolean arraysHasValue(int value, int[] keepActionTypes) {
        boolean result = false;
        for (int i = 0; i < keepActionTypes.length; i++) {
            if (keepActionTypes[i] == value) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Tracks expression state per trigger-type slot, one slot per entry of mTriggerTypes, or a
     * single slot when there is none.
     */
    private class FilterTrigger {
        @Deprecated
        private int mTriggerType;
        private int[] mTriggerTypes;
        private boolean[] mTriggerTypeResults;
        private boolean[] mTriggerActionFlag;
        private boolean[] mTriggerTypeLastResults;
        private boolean mKeep;


        FilterTrigger(int triggerType, boolean keep) {
            this(triggerType, null, keep);
        }


        FilterTrigger(int triggerType, int[] triggerTypes, boolean keep) {
            mTriggerType = triggerType;
            mKeep = keep;
            mTriggerTypes = triggerTypes;
            int size = mTriggerTypes == null ? 1 : mTriggerTypes.length;
            mTriggerTypeResults = new boolean[size];
            mTriggerActionFlag = new boolean[size];
            mTriggerTypeLastResults = new boolean[size];

            Arrays.fill(mTriggerTypeResults, false);
            Arrays.fill(mTriggerActionFlag, false);
            Arrays.fill(mTriggerTypeLastResults, false);

        }

        /**
         * Draws a new signal only on the frame an expression starts; while it is held, the stored
         * result repeats. On release the result drops to false, unless mKeep holds the last value.
         */
        private boolean detectExpression(PointF[] points, int index, int[] triggerSignals) {
            boolean result;
            int tempTriggerType;
            tempTriggerType = index == -1 ? mTriggerType : mTriggerTypes[index];
            index = index == -1 ? 0 : index;

            boolean detected = ExpressionDetect.detect(points, tempTriggerType);

            if (detected) {
                if (!mTriggerActionFlag[index]) {
                    requestReSendSignal(tempTriggerType);
                    result = detectSignalHit(triggerSignals, tempTriggerType);
                    // With mKeep, each new expression start toggles the result: a first smile with
                    // a hit turns it on and it stays on, and a second smile gives !true & hit,
                    // which is false.
                    if (mKeep) {
                        result = !mTriggerTypeResults[index] & result;
                    }
                    mTriggerActionFlag[index] = true;
                    mTriggerTypeResults[index] = result;
                } else {
                    result = mTriggerTypeResults[index];
                }
            } else {
                mTriggerActionFlag[index] = false;
                if (mKeep) {
                    result = mTriggerTypeResults[index];
                } else {
                    result = false;
                }
            }
            return result;
        }

        public boolean getResult() {
            return mTriggerTypeLastResults[0];
        }
    }


    /**
     * Produces signals 0 to max − 1, in order or as shuffled rounds, and tests the current one
     * against a filter's trigger signals.
     */
    static class RandomSignalHelper {
        int[] numbers;
        Random random;
        int index;
        int currentSignal;


        boolean trackFlag;

        int triggerType;
        boolean isOrder;

        boolean firstInitFlag;

        RandomSignalHelper(int max, int orderFlag) {
            // The generator is seeded with max, so every helper with the same max shuffles in the
            // same sequence. max is at least 1 here, because setMagicEmojiConfig requires
            // mod > 0.
            this.random = new Random(max);
            this.index = 0;
            this.currentSignal = -1;
            this.firstInitFlag = true;
            this.isOrder = orderFlag == 1;
            // order() and random() fill this array in place and return it.
            this.numbers = new int[max];
            this.numbers = isOrder ? order() : random();
        }

        void startTrack() {
            trackFlag = true;
        }

        void endTrack() {
            trackFlag = false;
        }

        /**
         * Only the first request in a tracked pass draws a signal; it records the trigger type and
         * ends the default-only phase.
         */
        void requestReSendSignal(int triggerType) {
            if (trackFlag) {
                currentSignal = isOrder ? getOrderNumber() : getRandomNumber();
                trackFlag = false;
                this.triggerType = triggerType;
                firstInitFlag = false;

            }
        }

        /**
         * A null or empty signal list matches any signal.
         */
        boolean detectSignalHit(int[] triggerSignals, int triggerType) {
            boolean result = false;
            if (triggerSignals == null || triggerSignals.length == 0) {
                result = true;
            } else {
                for (int i = 0; i < triggerSignals.length; i++) {
                    if (currentSignal == triggerSignals[i]) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * When a round is used up, reshuffles until the new first value differs from the last one
         * served, so with max above 1 no signal repeats across rounds. For example, after [2, 0,
         * 1], a shuffle starting with 1 is redrawn.
         */
        private int getRandomNumber() {
            if (index == numbers.length) {
                index = 0;
                int last = numbers[numbers.length - 1];
                random();
                while (last == numbers[0] && numbers.length > 1) {
                    random();
                }
            }
            return numbers[index++];
        }

        /**
         * Cycles 0, 1, …, max − 1 and then starts over.
         */
        private int getOrderNumber() {
            if (index == numbers.length) {
                index = 0;
            }

            return numbers[index++];
        }

        int[] order() {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = i;
            }
            return numbers;
        }

        /**
         * Shuffles the identity permutation by swapping each position i with a random position
         * from 0 to i.
         */
        int[] random() {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = i;
            }

            for (int i = 1; i < numbers.length; i++) {
                int one = i;
                int another = randInt(0, i);
                swapReference(numbers, one, another);
            }

            return numbers;
        }

        private void swapReference(int[] arr, int index1, int index2) {
            int tmp = arr[index1];
            arr[index1] = arr[index2];
            arr[index2] = tmp;
        }

        /**
         * Both bounds are inclusive: randInt(0, i) calls nextInt(i + 1).
         */
        private int randInt(int min, int max) {
            return random.nextInt((max - min) + 1) + min;
        }

        public static void main(String[] args) {
            System.out.println(Arrays.binarySearch(new int[]{0, 1}, 2));
        }
    }
}
