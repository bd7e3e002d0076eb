/*
 * Renders the camera frame through a face-effect shader pair. create() reads and decrypts the
 * shader files and attaches texture bitmaps. onInit() compiles the program and looks up uniforms
 * whose names follow fixed patterns (location<i>, face_<f>_<p>, texture names, touch uniforms).
 * Face data from setFaces() and touch input from onTouch() arrive on other threads, so they are
 * wrapped in runnables on mQueue. onDraw() runs those runnables after binding the program, so
 * every uniform write lands in this program. An optional middle-scale mode renders into an
 * offscreen FBO first, then draws that result into a centred band of the screen.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.support.annotation.CheckResult;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velbeno.gifshow.magicemoji.AudioSource;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.FBOSwitcher;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.FacePointsFilterUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.FileInputStream;
import java.nio.FloatBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageFaceShaderFilter extends GPUImageFilter implements View.OnTouchListener, CameraStateSink, Resettable {
    /**
     * Maps the number i of each location<i> uniform to a point index within the first face. Filled
     * only when the config lists mPointsIndex.
     */
    private List<Integer> mNecessaryFacePointsIndexArray = null;
    /**
     * Frame size in pixels. point2vertex divides by it, and onInit uses it for the RATIO and
     * imageSize uniforms.
     */
    private int WIDTH = -1;
    private int HEIGHT = -1;
    private int mProgramId = -1;
    private String mVertexShader = null;
    private String mFragmentShader = null;

    private int mBgTextureUniform = -1;
    private int mVertexAttribute = -1;
    private int mTextureCoordinatesAttribute = -1;
    private int mHasFaceHandle;
    private int mUniTimeUniform = -1;
    private int mAudioTimeUniform = -1;
    private int mImageSizeUniform = -1;

    /**
     * Points per face in the flattened point list: point p of face f sits at f * 101 + p. Example:
     * 250 points give 250 / 101 = 2 faces.
     */
    private final int locationUniformSize = 101;
    /**
     * Pairs of (GL uniform handle, location number i), found in onInit for each location<i> the
     * shader declares.
     */
    private Vector<Pair<Integer, Integer>> locationUniformHandle = new Vector<>();
    /**
     * Pairs of (sampler uniform handle, GL texture id); list order sets the texture unit, starting
     * at unit 1 because unit 0 holds the camera frame.
     */
    private Vector<Pair<Integer, Integer>> textureUniforms = new Vector<>();
    /**
     * Bitmaps keyed by sampler uniform name; only entries present when onInit runs are uploaded.
     */
    private Map<String, Bitmap> textureMap = new HashMap<>();

    /**
     * Key is (face index, point index), value is the handle of uniform face_<face>_<point>.
     */
    private Map<Pair<Integer, Integer>, Integer> mFaceNecessaryPointsUniformHandler;
    private int mMaxFaceCount;
    /**
     * Selects the y direction of uploaded points; see point2vertex.
     */
    private int mCoordSystem = 0;

    private TouchEventHelper mTouchEventHelper;
    private int mScaledTouchSlop;
    /**
     * Holds runnables offered from the UI or detection threads; onDraw drains it on the GL thread.
     */
    SimpleQueueHelper mQueue = new SimpleQueueHelper();

    /**
     * Lets onDraw call onInit lazily when the filter was never initialised.
     */
    private boolean isInitialized = false;
    private boolean isMiddleScale = false;
    private FBOSwitcher mMiddleFBOSwitcher = null;
    /**
     * When false, point indices are remapped through AnimationFilter.MIRROR_FACE_POINTS_INDEX
     * before lookup.
     */
    private boolean mIsFrontCamera = true;
    /**
     * Default source reports position 0 and no audio info, so uAudioTime stays 0 until
     * setAudioPositionLocator replaces it.
     */
    private AudioSource mAudioPositionLocator = new AudioSource() {
        @Override
        public int getCurrentPosition() {
            // default audio position is 0.
            return 0;
        }

        @Override
        public AudioInfo getAudioInfo() {
            return null;
        }
    };

    /**
     * Base for the uTime uniform; reset() moves it to now.
     */
    private long mStartTime = System.currentTimeMillis();

    public void setAudioPositionLocator(AudioSource audioPositionLocator) {
        mAudioPositionLocator = audioPositionLocator;
    }

    /**
     * Keeps the shader sources and parses the config's string fields with Integer.parseInt, which
     * throws on non-numeric text. A TouchEventHelper is built only when maxPlayingCount > 0;
     * without it onTouch returns false and no touch uniforms are set.
     */
    public GPUImageFaceShaderFilter(Context context, int width, int height, int maxFaceCount, String emojiPath, String vertexShader, String fragmentShader, MagicEmojiConfig.FaceShaderConfig config) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        WIDTH = width;
        HEIGHT = height;
        mMaxFaceCount = maxFaceCount;

        mFaceNecessaryPointsUniformHandler = new HashMap<>();

        if (config.mPointsIndex != null) {
            mNecessaryFacePointsIndexArray = new ArrayList<>();
            for (int i = 0; i < config.mPointsIndex.size(); i++) {
                mNecessaryFacePointsIndexArray.add(Integer.parseInt(config.mPointsIndex.get(i)));
            }
        }

        if (config.mPointCoordinateSystem != null) {
            mCoordSystem = Integer.parseInt(config.mPointCoordinateSystem);
        }

        if (config.maxPlayingCount > 0) {
            mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // An empty audio name yields an empty path, which makes TouchEventHelper skip creating
            // a SoundPool.
            String audioName = TextUtils.isEmpty(config.audioName)
                    ? "" : (emojiPath + "/" + config.audioName);
            mTouchEventHelper = new TouchEventHelper(
                    audioName, config.maxPlayingCount, config.maxMovePoint, config.playingTime
            );
        }
    }

    /**
     * Has effect only before onInit, because textures are uploaded only there; a repeated name
     * replaces the earlier bitmap.
     */
    public void addTexture(String name, Bitmap bitmap) {
        textureMap.put(name, bitmap);
    }

    public void setMiddleScale(boolean middleScale) {
        isMiddleScale = middleScale;
    }

    @Override
    public void onInit() {
        super.onInit();
        // A negative program id is treated as a compile or link failure.
        mProgramId = MyGLESUtil.loadProgram(mVertexShader, mFragmentShader);
        if (mProgramId < 0) {
            throw new InvalidParameterException("shader not correct");
        }
        // The program must be current before the glUniform2f calls below, because glUniform writes
        // to the current program.
        GLES20.glUseProgram(mProgramId);

        //获取各个点的坐标;
        for (int i = 100; i >= 0; i--) {
            String poiTag = "location" + i;
            int handle = GLES20.glGetUniformLocation(mProgramId, poiTag);
            if (handle >= 0) {
                locationUniformHandle.add(new Pair<>(handle, i));
            }
        }

        // For each face slot up to mMaxFaceCount, records every face_<f>_<p> uniform the shader
        // declares.
        for (int faceIdx = 0; faceIdx < mMaxFaceCount; ++faceIdx) {
            for (int pointIdx = 100; pointIdx >= 0; --pointIdx) {
                String sUniformHandle = "face_" + faceIdx + "_" + pointIdx;
                int uniformHandle = GLES20.glGetUniformLocation(mProgramId, sUniformHandle);
                if (uniformHandle >= 0) {
                    Pair<Integer, Integer> facePointHandle = Pair.create(faceIdx, pointIdx);
                    this.mFaceNecessaryPointsUniformHandler.put(facePointHandle, uniformHandle);
                }
            }
        }

        //获取各个纹理的句柄;
        for (String key : textureMap.keySet()) {
            int uniTextureHandle = GLES20.glGetUniformLocation(mProgramId, key);
            if (uniTextureHandle >= 0) {
                Bitmap texture = textureMap.get(key);

                int texId = 0;
                if (texture != null && !texture.isRecycled()) {
                    texId = MyGLESUtil.loadTexture(texture);
                }

                if (texId != 0) {
                    textureUniforms.add(new Pair<>(uniTextureHandle, texId));
                }
            }
        }

        // May be -1 when the shader has no hasFace; updateCameraFacePoints checks this before
        // writing.
        mHasFaceHandle = GLES20.glGetUniformLocation(mProgramId, "hasFace");
        //比例ratio
        int ratioTexHandle = GLES20.glGetUniformLocation(mProgramId, "RATIO");
        if (ratioTexHandle >= 0) {
            // Set once at init. Example: 720x1280 gives (0.5625, 1.0).
            GLES20.glUniform2f(ratioTexHandle, (float) WIDTH / (float) HEIGHT, 1.0f);
        }
        mBgTextureUniform = GLES20.glGetUniformLocation(mProgramId, "bgImage");
        mVertexAttribute = GLES20.glGetAttribLocation(mProgramId, "aVertex");
        mTextureCoordinatesAttribute = GLES20.glGetAttribLocation(mProgramId, "aTextureCoordinates");
        mUniTimeUniform = GLES20.glGetUniformLocation(mProgramId, "uTime");
        mImageSizeUniform = GLES20.glGetUniformLocation(mProgramId, "imageSize");
        if(mImageSizeUniform >= 0) {
            GLES20.glUniform2f(mImageSizeUniform, WIDTH, HEIGHT);
        }
        mAudioTimeUniform = GLES20.glGetUniformLocation(mProgramId, "uAudioTime");

        // The offscreen target has a fixed size of 720x960, whatever WIDTH and HEIGHT are.
        if (isMiddleScale) {
            // FIXME middle scale init fbo size, as default set 720, 960
            mMiddleFBOSwitcher = new FBOSwitcher(720, 960, false);
        }

        // Touch uniform lookup needs the compiled program, so it waits until here.
        if (mTouchEventHelper != null) {
            mTouchEventHelper.findTouchUniformInProgram(mProgramId);
        }
        isInitialized = true;
    }

    /**
     * Normalises a pixel point to 0..1 and flips y. In system 0 the second flip cancels the first,
     * so y stays top-down. Example with 720x1280: (360, 320) gives (0.5, 0.75), and system 0 turns
     * that into (0.5, 0.25).
     */
    private Tuple2 point2vertex(Tuple2 pointInScreenCoordinate) {
        Tuple2 point2 = new Tuple2(pointInScreenCoordinate.x / WIDTH, 1 - (pointInScreenCoordinate.y / HEIGHT));

        // coordinate system 0 flips the y axis back
        if (mCoordSystem == 0) {
            point2.y = 1 - point2.y;
        }

        return point2;
    }

    /**
     * Defers all uniform writes to the GL thread via mQueue. The lists are read when the runnable
     * runs, not when it is queued, so callers should not change them afterwards.
     */
    public void updateCameraFacePoints(final List<Tuple2> tuple2List, final List<Tuple3> rotation) {
        mQueue.offer(new Runnable() {
            @Override
            public void run() {
                // upload face rotation to shader
                if (rotation.size() > 0) {
                    Tuple3 t = rotation.get(0);
                    MyGLESUtil.updateOpenGLUniform1f(
                            mProgramId,
                            "m_roll",
                            (float) ((t.x + 180) * Math.PI / 180)
                    );
                    MyGLESUtil.updateOpenGLUniform1f(
                            mProgramId,
                            "m_yaw",
                            (float) (t.y * Math.PI / 180)
                    );
                    MyGLESUtil.updateOpenGLUniform1f(
                            mProgramId,
                            "m_pitch",
                            (float) (t.z * Math.PI / 180)
                    );
                }

                // upload rotation of every face to shader
                for (int i = 0; i < mMaxFaceCount; ++i) {
                    Tuple3 t;
                    try {
                        t = rotation.get(i);
                    } catch (Exception e) {
                        t = new Tuple3();
                    }
                    MyGLESUtil.updateOpenGLUniform1f(
                            mProgramId,
                            "m_roll_" + i,
                            (float) ((t.x + 180) * Math.PI / 180)
                    );
                    MyGLESUtil.updateOpenGLUniform1f(
                            mProgramId,
                            "m_yaw_" + i,
                            (float) (t.y * Math.PI / 180)
                    );
                    MyGLESUtil.updateOpenGLUniform1f(
                            mProgramId,
                            "m_pitch_" + i,
                            (float) (t.z * Math.PI / 180)
                    );
                }

                // 设置shader中的脸数
                int faceCount = tuple2List.size() / locationUniformSize;
                if (mHasFaceHandle >= 0) {
                    GLES20.glUniform1i(mHasFaceHandle, faceCount);
                }
                // Points are written only when at least one full face of 101 points is present;
                // otherwise the previous values stay in the program.
                if (tuple2List.size() >= 101) {
                    //几个关键点
                    for (Pair<Integer, Integer> i : locationUniformHandle) {
                        // i.second is the location number; the array turns it into an index within
                        // the first face of tuple2List.
                        int pointsIndex = mNecessaryFacePointsIndexArray.get(i.second);
                        if (!mIsFrontCamera) {
                            pointsIndex = AnimationFilter.MIRROR_FACE_POINTS_INDEX[pointsIndex];
                        }
                        Tuple2 data = tuple2List.get(pointsIndex);
                        data = point2vertex(data);
                        GLES20.glUniform2f(i.first, data.x, data.y);
                    }
                    //所有的点
                    Set<Pair<Integer, Integer>> facePointSet = mFaceNecessaryPointsUniformHandler.keySet();
                    // Looks up each declared face_<f>_<p> at f * 101 + p. Example: face 1, point 5
                    // gives index 106. When that face was not detected the lookup throws, and (0,
                    // 0) is uploaded after conversion.
                    for (Pair<Integer, Integer> handler : facePointSet) {
                        int index = handler.second;
                        if (!mIsFrontCamera) {
                            index = AnimationFilter.MIRROR_FACE_POINTS_INDEX[handler.second];
                        }
                        int vectorIndex = handler.first * locationUniformSize + index;
                        Tuple2 data;
                        try {
                            data = tuple2List.get(vectorIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                            data = new Tuple2(0.0, 0.0);
                        }
                        data = point2vertex(data);
                        GLES20.glUniform2f(mFaceNecessaryPointsUniformHandler.get(handler), data.x, data.y);
                    }
                }
            }
        });
    }

    /**
     * Order matters. Redirect to the FBO if needed, bind the program, drain queued uniform writes,
     * bind textures and touch uniforms, then draw a 4-vertex strip.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureCubeBuffer) {
        if (!isInitialized) {
            onInit();
        }

        // Saves the current framebuffer so switchScreenFBO can restore it after the offscreen
        // pass.
        if(isMiddleScale) {
            mMiddleFBOSwitcher.saveScreenFBO();
            mMiddleFBOSwitcher.switchTempFBO();
        }
        GLES20.glUseProgram(mProgramId);
        // Elapsed milliseconds as float; GL ignores writes to location -1, so shaders without
        // uTime or uAudioTime are unaffected.
        GLES20.glUniform1f(mUniTimeUniform, System.currentTimeMillis() - mStartTime);
        GLES20.glUniform1f(mAudioTimeUniform, mAudioPositionLocator.getCurrentPosition());

        // Runs after glUseProgram so queued glUniform calls target this program.
        mQueue.consume();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mBgTextureUniform, 0);

        // Each extra texture takes the next unit. With two textures they use units 1 and 2, and
        // each sampler uniform is set to its unit number.
        if (textureUniforms.size() != 0) {
            int offset = 1;

            for (Pair<Integer, Integer> i : textureUniforms) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + offset);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, i.second);
                GLES20.glUniform1i(i.first, offset);
                offset++;
            }
        }

        if (mTouchEventHelper != null) {
            mTouchEventHelper.assignTouchUniformInfo();
        }

        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mVertexAttribute, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mVertexAttribute);
        textureCubeBuffer.position(0);

        // Overwrites the caller's texture coordinates so v spans 1/8..7/8, sampling only the
        // middle three quarters of the frame's height.
        if (isMiddleScale) {
            // FIXME middle scale cutout middle rectangle
            textureCubeBuffer.put(0.0f).put(1.0f / 8.0f)
                    .put(1.0f).put(1.0f / 8.0f)
                    .put(0.0f).put(7.0f / 8.0f)
                    .put(1.0f).put(7.0f / 8.0f);
            textureCubeBuffer.position(0);
        }

        GLES20.glVertexAttribPointer(mTextureCoordinatesAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCubeBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinatesAttribute);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mVertexAttribute);
        GLES20.glDisableVertexAttribArray(mTextureCoordinatesAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Second pass: restores the saved framebuffer and draws the FBO texture with the parent
        // filter into a quad spanning y -0.75..0.75. This also overwrites the caller's cubeBuffer.
        if(isMiddleScale) {
            mMiddleFBOSwitcher.switchScreenFBO();
            cubeBuffer.position(0);
            // FIXME middle scale draws into the middle area of the screen
            cubeBuffer.put(-1.0f).put(-0.75f)
                    .put(1.0f).put(-0.75f)
                    .put(-1.0f).put(0.75f)
                    .put(1.0f).put(0.75f);
            cubeBuffer.position(0);
            super.onDraw(mMiddleFBOSwitcher.getFBOTextureId(), cubeBuffer, textureCubeBuffer);
        }
    }

    /**
     * Releases the sound pool, then deletes every texture uploaded in onInit, then the program.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTouchEventHelper != null) {
            mTouchEventHelper.destroy();
        }
        int[] pointer = new int[textureUniforms.size()];

        for (int i = 0; i < pointer.length; i++) {
            pointer[i] = textureUniforms.get(i).second;
        }

        GLES20.glDeleteTextures(pointer.length, pointer, 0);
        GLES20.glDeleteProgram(mProgramId);
    }

    /**
     * Flattens each face's rotated points in input order, so face k starts at k times that face's
     * point count, plus a parallel list of (roll, yaw, pitch). Null or empty input gives an empty
     * list, which makes faceCount 0.
     */
    @Override
    public void setFaces(FaceInfo[] faceInfos) {
        List<Tuple2> tuple2List;
        List<Tuple3> rotation = new ArrayList<>();
        // forwards detected face data to GPU
        if (faceInfos == null || faceInfos.length == 0) {
            tuple2List = Collections.emptyList();
        } else {
            tuple2List = new ArrayList<>();
            for (FaceInfo faceInfo : faceInfos) {
                tuple2List.addAll(FacePointsFilterUtils.getRotatedFacePoints(faceInfo));
                rotation.add(new Tuple3(faceInfo.rotation, faceInfo.yaw, faceInfo.pitch));
            }
        }
        updateCameraFacePoints(tuple2List, rotation);
    }

    @Override
    public void setCameraRotation(int rotation) {
        // unused
    }

    @Override
    public void setCameraFacing(boolean facing) {
        // true means the front camera; false turns on index mirroring.
        mIsFrontCamera = facing;
    }

    @Override
    public void setRecordingState(boolean recording) {
        // unused
    }

    @Override
    public void setTextureSize(int width, int height) {
        // unused
    }

    /**
     * Restarts only the uTime clock; touch and face state are kept.
     */
    @Override
    public void reset() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Builds the path rootDirectory/emojiName/ and reads both shader files through
     * EncryptionUtils.aesDecrypt with the default resource key. rootDirectory is passed as the
     * constructor's emojiPath, so the audio file resolves against it. Any exception is printed and
     * swallowed: the result is null if construction failed. If a later bitmap load fails, the
     * filter is returned with only the textures added before the failure.
     */
    public static GPUImageFaceShaderFilter create(Context context, int width, int height, int maxFaceCount, String rootDirectory, String emojiName, MagicEmojiConfig.FaceShaderConfig config, BitmapLoader loader) {
        String emojiPath = rootDirectory + "/" + emojiName + "/";
        GPUImageFaceShaderFilter filter = null;
        try {
            filter = new GPUImageFaceShaderFilter(
                    context, width, height,
                    maxFaceCount, rootDirectory,
                    EncryptionUtils.aesDecrypt(
                            IOUtils.inputStreamToBytes(
                                    new FileInputStream(emojiPath + config.mVertexShaderName)
                            ),
                            EncryptionUtils.DEFAULT_RES_KEY),
                    EncryptionUtils.aesDecrypt(
                            IOUtils.inputStreamToBytes(
                                    new FileInputStream(emojiPath + config.mFragmentShaderName)
                            ),
                            EncryptionUtils.DEFAULT_RES_KEY),
                    config
            );

            if (config.mTextures != null) {
                for (String key : config.mTextures.keySet()) {
                    // The config maps sampler uniform names to file names relative to emojiPath.
                    filter.addTexture(key, loader.loadBitmap(emojiPath + config.mTextures.get(key)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }

    /**
     * One touch sample. The *Radio fields are the position divided by the view size, so they fall
     * in 0..1 inside the view. The times are System.currentTimeMillis values; 0 means unset.
     */
    static class MotionEventInfo {
        //绘制的坐标
        int xAxis, yAxis;
        float xAxisRadio, yAxisRadio;

        //时间
        long startTime;//绘制开始时间
        long upTime; //手指离开屏幕时间
        long downTime;//手指触摸屏幕时间

        /**
         * Compares every field; floats use Float.compare, so 0.0 and -0.0 differ here.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MotionEventInfo that = (MotionEventInfo) o;

            return xAxis == that.xAxis
                    && yAxis == that.yAxis
                    && Float.compare(that.xAxisRadio, xAxisRadio) == 0
                    && Float.compare(that.yAxisRadio, yAxisRadio) == 0
                    && startTime == that.startTime
                    && downTime == that.downTime
                    && upTime == that.upTime;

        }

        @Override
        public int hashCode() {
            int result = xAxis;
            result = 31 * result + yAxis;
            // Both zero signs hash to 0, since -0.0f != +0.0f is false. Equal objects still get
            // equal hashes.
            result = 31 * result + (xAxisRadio != +0.0f ? Float.floatToIntBits(xAxisRadio) : 0);
            result = 31 * result + (yAxisRadio != +0.0f ? Float.floatToIntBits(yAxisRadio) : 0);
            result = 31 * result + (int) (startTime ^ (startTime >>> 32));
            result = 31 * result + (int) (downTime ^ (downTime >>> 32));
            result = 31 * result + (int) (upTime ^ (upTime >>> 32));
            return result;
        }
    }

    /**
     * Returning false when there is no helper leaves the event to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mTouchEventHelper != null) {
            return mTouchEventHelper.onTouch(event, v);
        } else {
            return false;
        }
    }

    /**
     * Records taps and drags on the UI thread and uploads them as shader arrays on the GL thread;
     * the two sides hand data over through mQueue. Active taps live in mTouchPointQueue, at most
     * mMaxPlayingCount of them. Drags use mMaxPlayingCount slots, each keeping up to
     * mMaxMovingCount recent samples.
     */
    class TouchEventHelper {
        private int mDownX;
        private int mDownY;
        private int mMaxPlayingCount;
        /**
         * Lifetime in milliseconds of a tap or drag sample, compared with differences of
         * currentTimeMillis.
         */
        private double mPlayingTime;
        private boolean mClickFlag;

        //click effect and audio
        private String mStreamAudioPath;
        private SoundPool mSoundPool;
        private int mStreamAudioId;
        private boolean mSoundLoadSuccess = false;

        /**
         * Slot of the drag in progress, or -1 when none. It is written on the UI thread and read
         * by assignMoveUniformInfo on the GL thread.
         */
        private int mTouchQueueIndex = -1;
        private long mMoveDownTime = -1;
        private int mMaxMovingCount;
        private List<LinkedList<MotionEventInfo>> mMoveMotionEventInfoList;
        private Deque<MotionEventInfo> mTouchPointQueue;

        private int mUTouchXUniform, mUTouchYUniform, mUPlayingUniform, mUCurrentPlayingTimeUniform;
        private int[] mUMovePointXUniforms, mUMovePointYUniforms, mUMovePointTimeUniforms,
                mUMoveCurrentPlayingUniforms, mUMovingUniforms,
                mUMovingExtendUniforms, mUMoveLastPointUniforms;

        /**
         * @param audioPath      短音频路径
         * @param maxClick       最大点击数
         * @param maxMoving      最大滑动绘制点
         * @param moveExtendTime 滑动绘制延长时间
         */
        TouchEventHelper(String audioPath, int maxClick, int maxMoving, double moveExtendTime) {
            mMaxPlayingCount = maxClick;
            mMaxMovingCount = maxMoving;
            mPlayingTime = moveExtendTime;

            // The sound loads asynchronously; clicks play it only after the listener reports
            // status 0 and stores the sample id.
            if (mMaxPlayingCount > 0) {
                mTouchPointQueue = new LinkedList<>();

                if (!TextUtils.isEmpty(audioPath)) {
                    mStreamAudioPath = audioPath;
                    mSoundPool = new SoundPool(mMaxPlayingCount, AudioManager.STREAM_MUSIC, 0);
                    mSoundPool.load(mStreamAudioPath, 1);
                    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            mStreamAudioId = sampleId;
                            mSoundLoadSuccess = status == 0;
                        }
                    });
                }
            }

            // The drag arrays exist only when both limits are positive; findMoveUniformInProgram
            // and assignMoveUniformInfo check for that.
            if (mMaxPlayingCount > 0 && mMaxMovingCount > 0) {
                mUMovePointXUniforms = new int[mMaxPlayingCount];
                mUMovePointYUniforms = new int[mMaxPlayingCount];
                mUMovePointTimeUniforms = new int[mMaxPlayingCount];
                mUMoveCurrentPlayingUniforms = new int[mMaxPlayingCount];
                mUMovingUniforms = new int[mMaxPlayingCount];
                mUMovingExtendUniforms = new int[mMaxPlayingCount];
                mUMoveLastPointUniforms = new int[mMaxPlayingCount];

                mMoveMotionEventInfoList = new ArrayList<>();
                for (int i = 0; i < mMaxPlayingCount; i++) {
                    mMoveMotionEventInfoList.add(new LinkedList<MotionEventInfo>());
                }
            }
        }

        void findTouchUniformInProgram(int programId) {
            findMoveUniformInProgram(programId);
            findClickUniformInProgram(programId);
        }

        /**
         * Each drag slot i has its own uniforms, named with the suffix i.
         */
        private void findMoveUniformInProgram(int programId) {
            if (mMaxMovingCount > 0) {
                for (int i = 0; i < mMaxPlayingCount; i++) {
                    mUMovePointXUniforms[i] = GLES20.glGetUniformLocation(programId, "touchMovePointX" + i);
                    mUMovePointYUniforms[i] = GLES20.glGetUniformLocation(programId, "touchMovePointY" + i);
                    mUMovePointTimeUniforms[i] = GLES20.glGetUniformLocation(programId, "touchMovePointTime" + i);
                    mUMoveCurrentPlayingUniforms[i] = GLES20.glGetUniformLocation(programId, "currentPlayingTime" + i);
                    mUMovingUniforms[i] = GLES20.glGetUniformLocation(programId, "touchMoving" + i);
                    mUMovingExtendUniforms[i] = GLES20.glGetUniformLocation(programId, "playingExtendMoving" + i);
                    mUMoveLastPointUniforms[i] = GLES20.glGetUniformLocation(programId, "lastPointIndex" + i);
                }
            }
        }

        /**
         * The tap uniforms are float arrays of length mMaxPlayingCount.
         */
        private void findClickUniformInProgram(int programId) {
            mUTouchXUniform = GLES20.glGetUniformLocation(programId, "touchEndPointX");
            mUTouchYUniform = GLES20.glGetUniformLocation(programId, "touchEndPointY");
            mUPlayingUniform = GLES20.glGetUniformLocation(programId, "playing");
            mUCurrentPlayingTimeUniform = GLES20.glGetUniformLocation(programId, "currentPlayingTime");
        }

        /**
         * A gesture counts as a tap until it strays beyond the touch slop; at that point
         * onMoveStart runs once and later moves are recorded as a drag. Up or cancel fires onClick
         * only for gestures that never became drags. Always returns true, so the view keeps
         * getting the rest of the gesture.
         */
        boolean onTouch(MotionEvent event, View v) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            int inputX = (int) event.getX();
            int inputY = (int) event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = inputX;
                    mDownY = inputY;
                    mClickFlag = true;
                    onDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mClickFlag) {
                        onClick(event, v);
                    }
                    mClickFlag = false;
                    onUp(event, v);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("TAG", "onMove:");
                    //判断是否出现滚动行为
                    if (Math.abs(inputX - mDownX) > mScaledTouchSlop ||
                            Math.abs(inputY - mDownY) > mScaledTouchSlop) {
                        //出现滚动行为，不再作为点击处理
                        if (mClickFlag) {
                            mClickFlag = false;
                            onMoveStart(event);
                        }
                    }

                    if (!mClickFlag) {
                        onMove(event, v);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Clears any drag slot so a new gesture starts without one.
         */
        private void onDown(MotionEvent event) {
            mTouchQueueIndex = -1;
            mMoveDownTime = -1;
        }

        /**
         * When every slot is busy the index stays -1, and onMove ignores the whole drag.
         */
        private void onMoveStart(MotionEvent event) {
            mTouchQueueIndex = calculateMoveQueueValidIndex();
            mMoveDownTime = System.currentTimeMillis();
        }

        @CheckResult
        private int calculateMoveQueueValidIndex() {
            if (mMoveMotionEventInfoList == null) {
                return -1;
            }

            for (int i = 0; i < mMaxPlayingCount; i++) {
                if (mMoveMotionEventInfoList.get(i) != null
                        && mMoveMotionEventInfoList.get(i).isEmpty()) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Every sample carries the drag's start time. startTime is set on the GL thread when the
         * runnable runs. Before appending, the oldest samples are dropped so the list never
         * exceeds mMaxMovingCount.
         */
        private void onMove(MotionEvent event, View v) {
            if (mTouchQueueIndex == -1 || mMoveDownTime == -1) {
                return;
            }

            final float width = v.getWidth();
            final float height = v.getHeight();
            MotionEventInfo info = new MotionEventInfo();
            info.downTime = mMoveDownTime;
            info.xAxis = (int) event.getX();
            info.yAxis = (int) event.getY();
            info.xAxisRadio = info.xAxis / width;
            info.yAxisRadio = info.yAxis / height;

            final MotionEventInfo motionEventInfo = info;
            final LinkedList<MotionEventInfo> linkedList = mMoveMotionEventInfoList.get(mTouchQueueIndex);
            mQueue.offer(new Runnable() {
                @Override
                public void run() {
                    while (linkedList.size() >= mMaxMovingCount) {
                        linkedList.pollFirst();
                    }
                    motionEventInfo.startTime = System.currentTimeMillis();
                    linkedList.offerLast(motionEventInfo);
                }
            });
        }

        /**
         * Stamps the release time on every sample of the slot via the queue, then frees the index.
         * The slot then draws as extended rather than moving.
         */
        private void onUp(MotionEvent event, View v) {
            if (mTouchQueueIndex != -1
                    && mMoveMotionEventInfoList.get(mTouchQueueIndex) != null
                    && !mMoveMotionEventInfoList.get(mTouchQueueIndex).isEmpty()) {
                final LinkedList<MotionEventInfo> linkedList = mMoveMotionEventInfoList.get(mTouchQueueIndex);
                final long upTime = System.currentTimeMillis();
                mQueue.offer(new Runnable() {
                    @Override
                    public void run() {
                        int size = linkedList.size();
                        for (int i = 0; i < size; ++i) {
                            MotionEventInfo info = linkedList.get(i);
                            info.upTime = upTime;
                        }
                    }
                });
            }
            mTouchQueueIndex = -1;
            mMoveDownTime = -1;
        }

        /**
         * Tap points beyond mMaxPlayingCount active ones are dropped on the GL thread, yet the
         * sound still plays for them.
         */
        private void onClick(MotionEvent event, View v) {
            mTouchQueueIndex = -1;
            mMoveDownTime = -1;

            MotionEventInfo info = new MotionEventInfo();
            info.startTime = System.currentTimeMillis();
            info.xAxis = (int) event.getX();
            info.yAxis = (int) event.getY();
            info.xAxisRadio = (float) info.xAxis / v.getWidth();
            info.yAxisRadio = (float) info.yAxis / v.getHeight();

            final MotionEventInfo motionEventInfo = info;
            mQueue.offer(new Runnable() {
                @Override
                public void run() {
                    if (mTouchPointQueue != null && mTouchPointQueue.size() < mMaxPlayingCount) {
                        mTouchPointQueue.offerLast(motionEventInfo);
                    }
                }
            });

            // Plays at volume 1 on both channels, priority 0, with no loop.
            if (mSoundLoadSuccess) {
                // 标准频率
                final float normalPlayRate = 1.0f;
                mSoundPool.play(mStreamAudioId, 1, 1, 0, 0, normalPlayRate);
            }
        }

        /**
         * Called from onDraw on the GL thread while the program is bound.
         */
        @WorkerThread
        void assignTouchUniformInfo() {
            assignMoveUniformInfo();
            assignClickUniformInfo();
        }

        @WorkerThread
        private void assignMoveUniformInfo() {
            if (mMoveMotionEventInfoList == null) {
                return;
            }
            for (int i = 0; i < mMoveMotionEventInfoList.size(); ++i) {
                final LinkedList<MotionEventInfo> list = mMoveMotionEventInfoList.get(i);
                if (list.isEmpty()) {
                    continue;
                }
                int size = list.size();

                int pointIndex = 0;
                float fPoints[] = new float[mMaxMovingCount];
                float fPointsY[] = new float[mMaxMovingCount];
                float fPointsTime[] = new float[mMaxMovingCount];

                long currentTime = System.currentTimeMillis();
                // 默认放在手指按下时间作为起始时间
                long downTime = 0;
                // 默认放在手指抬起时间作为起始时间
                long upTime = 0;
                boolean isMoving = (i == mTouchQueueIndex);

                for (int j = 0; j < size; j++) {
                    MotionEventInfo info = list.pollFirst();
                    if (info == null) {
                        continue;
                    }

                    if (currentTime - info.startTime < mPlayingTime) {
                        fPoints[pointIndex] = info.xAxisRadio;
                        fPointsY[pointIndex] = info.yAxisRadio;
                        // Milliseconds from drag start to when the sample was queued.
                        fPointsTime[pointIndex] = info.startTime - info.downTime;
                        ++pointIndex;

                        // Times come from the last sample only if it is still live; upTime stays 0
                        // while the finger is down.
                        if (j == size - 1) {
                            downTime = info.downTime;
                            upTime = info.upTime;
                        }
                        list.offerLast(info);
                    }
                }

                // After release the trail keeps drawing while less than mPlayingTime has passed.
                // Example: 1000 ms lifetime, released 400 ms ago, gives 1.
                boolean isExtendMoving = (
                        pointIndex != 0
                                && !isMoving
                                && System.currentTimeMillis() - upTime < mPlayingTime
                );

                GLES20.glUniform1fv(mUMovePointXUniforms[i], mMaxMovingCount, fPoints, 0);
                GLES20.glUniform1fv(mUMovePointYUniforms[i], mMaxMovingCount, fPointsY, 0);
                GLES20.glUniform1fv(mUMovePointTimeUniforms[i], mMaxMovingCount, fPointsTime, 0);
                // Milliseconds since the drag began.
                GLES20.glUniform1f(mUMoveCurrentPlayingUniforms[i], currentTime - downTime);
                //1表示绘制, -1 表示不绘制
                GLES20.glUniform1f(mUMovingUniforms[i], isMoving ? 1 : -1);
                GLES20.glUniform1f(mUMovingExtendUniforms[i], isExtendMoving ? 1 : -1);
                // Equals pointIndex - 1, since only live samples remain; -1 when none remain.
                GLES20.glUniform1i(mUMoveLastPointUniforms[i], list.size() - 1);
                //如果数组内的值都无效，就不在绘制直接清除
                if (pointIndex == 0) {
                    list.clear();
                }
            }
        }

        @WorkerThread
        private void assignClickUniformInfo() {
            if (mTouchPointQueue != null && !mTouchPointQueue.isEmpty()) {
                int size = mTouchPointQueue.size();

                int pointIndex = 0;
                float fPoints[] = new float[mMaxPlayingCount];
                float fPointsY[] = new float[mMaxPlayingCount];
                float fPointsIsPlaying[] = new float[mMaxPlayingCount];
                float fPointsTime[] = new float[mMaxPlayingCount];

                for (int i = 0; i < size; i++) {
                    MotionEventInfo info = mTouchPointQueue.pollFirst();
                    if (info == null) {
                        continue;
                    }

                    if (System.currentTimeMillis() - info.startTime > mPlayingTime) {
                        continue;
                    }
                    fPoints[pointIndex] = info.xAxisRadio;
                    fPointsY[pointIndex] = info.yAxisRadio;
                    fPointsTime[pointIndex] = System.currentTimeMillis() - info.startTime;
                    fPointsIsPlaying[pointIndex] = 1;
                    ++pointIndex;
                    mTouchPointQueue.offerLast(info);
                }

                GLES20.glUniform1fv(mUTouchXUniform, mMaxPlayingCount, fPoints, 0);
                GLES20.glUniform1fv(mUTouchYUniform, mMaxPlayingCount, fPointsY, 0);
                GLES20.glUniform1fv(mUPlayingUniform, mMaxPlayingCount, fPointsIsPlaying, 0);
                GLES20.glUniform1fv(mUCurrentPlayingTimeUniform, mMaxPlayingCount, fPointsTime, 0);
                // 如果数组内的值都无效，就不在绘制直接清除
                if (pointIndex == 0) {
                    mTouchPointQueue.clear();
                }
            }
        }

        /**
         * Releases the SoundPool and drops the reference; called from onDestroy.
         */
        private void destroy() {
            if (mSoundPool != null) {
                mSoundPool.stop(mStreamAudioId);
                mSoundPool.release();
                mSoundPool = null;
            }
        }
    }
}
