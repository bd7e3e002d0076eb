/*
 * Connects a camera preview to a GPU filter chain and a face detector so that effect packages
 * loaded from a directory can be drawn over live video. Each preview frame goes first to an
 * optional raw callback, then either to face detection (when the active group carries a config) or
 * straight to the frame listener. Detection results feed faces, sensor values and timestamps into
 * the active group and are forwarded to listeners. load() falls back to a pass-through group at
 * once and queues a build on a worker thread; the main thread installs the result only if that
 * directory is still the latest request. onCameraOpened must run before load, since load does
 * nothing while no camera is set, and pause/resume unregister and re-register sensor listeners.
 */
package com.velbeno.plugin.magicemoji.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velbeno.gifshow.magicemoji.AudioReadyListener;
import com.velbeno.gifshow.magicemoji.AudioSource;
import com.velbeno.gifshow.magicemoji.AudioStateListener;
import com.velbeno.gifshow.magicemoji.FrameDataListener;
import com.velbeno.gifshow.magicemoji.MagicEmojiHelper;
import com.velbeno.gifshow.magicemoji.PlaybackListener;
import com.velbeno.gifshow.magicemoji.PlayerControl;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.callback.SensorSource;
import com.velbeno.gifshow.magicemoji.callback.TimestampSource;
import com.velbeno.gifshow.magicemoji.model.AdditionData;
import com.velbeno.gifshow.magicemoji.model.EmojiEntry;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.facedetect.FaceDetect;
import com.velbeno.plugin.magicemoji.facedetect.FaceDetectManager;
import com.velbeno.plugin.magicemoji.filter.AudioFilter;
import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;
import com.velbeno.plugin.magicemoji.filter.FilterUtils;
import com.velbeno.plugin.magicemoji.filter.GPUImage3DFaceFilter;
import com.velbeno.plugin.magicemoji.filter.KSFakeARFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.CameraGPUImage;
import jp.co.cyberagent.android.gpuimage.CameraRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.CameraController;

public class GPUImageHelper implements PlaybackListener, MagicEmojiHelper {
    private static final String TAG = "GPUImageHelper";
    /**
     * The only message the worker handler receives; load() removes queued ones before sending, so
     * at most one build waits in the queue.
     */
    private static final int MSG_LOAD_FILTER = 1;

    private Context mContext;
    private CameraGPUImage mGPUImage;
    private CameraController mCamera;
    private Camera.Parameters mCameraParameters;
    /**
     * Raw camera preview size, passed unchanged to the face detector.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Texture size after rotation, used for the GPU frame and for building filter groups; see
     * onCameraOpened for how it is derived.
     */
    private int mWidth;
    private int mHeight;
    private int mCameraRotation;
    private boolean mFrontCamera;
    private float mScreenAspect;
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private FaceFilterGroupImpl mFaceFilterGroupImpl;
    private FaceDetect mFaceDetect;
    private FacePointsListener mFaceDetectCallback;
    /**
     * Set on the worker thread once a group is built, before the main thread installs it; load()
     * compares against it to skip reloading the same directory.
     */
    private String mCurrentFilterDirPath;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private AudioStateListener mOnFilterPreparedListener;
    private AudioReadyListener mOnExpressionTriggeredListener;
    private FrameDataListener mVideoFrameListener;
    private Camera.PreviewCallback mPreviewCallBack;
    private SensorManager mSensorManager;
    /**
     * One entry per sensor tag, holding the listener registered for it and the last reliable
     * reading.
     */
    private Map<Object, SensorValues> mSensorValues = new HashMap<Object, SensorValues>();
    private String mTrackDataFilePath;
    private FaceDetectManager mFaceDetectManager;
    /**
     * The most recent directory passed to load(), which may be null or empty; a finished build is
     * installed only if its directory still equals this.
     */
    private String mPendingPath = null;
    /**
     * Reset to true by onCameraOpened so the draw callback reports only the first frame after each
     * camera open.
     */
    private boolean mIsFirstFrame = true;
    private PlaybackListener.PositionCallback mOnFirstFrameReachedListener;
    private long mOpenCameraTimestamp;
    private GLSurfaceView mGLSurfaceView;
    @BeautifyStrategy.BeautifyStrategyType
    private int mBeautifyStrategyType = 1;

    public GPUImageHelper(Context context, GLSurfaceView glSurfaceView, String trackDataDir, AudioStateListener onFilterPreparedListener) {
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        mFaceDetectManager = FaceDetectManager.newInstance((Activity) mContext, trackDataDir);
        mFaceDetect = mFaceDetectManager.getFaceDetect();
        mFaceDetect.setCallback(new FacePointsListener() {
            @Override
            public void onFacePoints(byte[] frameData, FaceInfo[] faces) {
                // Faces and sensor/timestamp values are pushed into the group before any listener
                // runs, so createAdditionData below reads the values that were just set.
                if (mFaceFilterGroupImpl != null) {
                    mFaceFilterGroupImpl.setFaces(faces);
                    setAdditionData();
                }
                if (mFaceDetectCallback != null) {
                    mFaceDetectCallback.onFacePoints(frameData, faces);
                }
                // Read into a local so that a concurrent setProcessedVideoFrameListener(null)
                // between the check and the call cannot cause a NullPointerException.
                FrameDataListener frameDataListener = mVideoFrameListener;
                if (frameDataListener != null) {
                    frameDataListener.onFrameData(frameData, faces, mCurrentFilterDirPath, mCamera, createAdditionData());
                }
            }
        });
        mTrackDataFilePath = trackDataDir;
        mOnFilterPreparedListener = onFilterPreparedListener;
        mGLSurfaceView = glSurfaceView;

        mGPUImage = new CameraGPUImage(context);
        mGPUImage.setGLSurfaceView(glSurfaceView);
        mGPUImage.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mPreviewCallBack != null) {
                    mPreviewCallBack.onPreviewFrame(data, camera);
                }
                // Frames run through detection only when the active group has a config; otherwise
                // the frame listener gets the raw frame with null faces, path and addition data,
                // and no detection callback fires.
                if (mFaceFilterGroupImpl != null && mFaceFilterGroupImpl.getMagicEmojiConfig() != null) {
                    mFaceDetect.detect(data, mPreviewWidth, mPreviewHeight);
                } else {
                    FrameDataListener frameDataListener = mVideoFrameListener;
                    if (frameDataListener != null) {
                        frameDataListener.onFrameData(data, null, null, mCamera, null);
                    }
                }
            }
        });
        mGPUImage.setDrawCallback(new CameraRenderer.FrameAction() {
            @Override
            public void run() {
                // Reports milliseconds from the last camera open to the first drawn frame, e.g.
                // opened at 1000 and drawn at 1350 gives 350.
                if (mIsFirstFrame) {
                    mIsFirstFrame = false;
                    if (mOnFirstFrameReachedListener != null) {
                        int time = (int) (System.currentTimeMillis() - mOpenCameraTimestamp);
                        mOnFirstFrameReachedListener.onPositionChanged(time);
                    }
                }
            }
        });

        // 默认滤镜是FaceFilterGroupImpl的一个实例，里面只有一个元素，就是GPUImageFilter，即无滤镜
        mFaceFilterGroupImpl = new FaceFilterGroupImpl();
        mFaceFilterGroupImpl.addFilter(new GPUImageFilter());
        // The listener sees the default pass-through group just as it later sees each newly built
        // one.
        if (mOnFilterPreparedListener != null) {
            mOnFilterPreparedListener.onAudioStart(mFaceFilterGroupImpl);
        }
        mGPUImage.setFilter(mFaceFilterGroupImpl);
        // Filter groups are built on this background thread so that loading an effect directory
        // does not block the caller.
        mHandlerThread = new HandlerThread(getClass().getSimpleName());
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // An empty directory, sent by load() when clearing the current effect, builds
                // nothing and only turns beautify off.
                final String dir = (String) msg.obj;
                if (!TextUtils.isEmpty(dir)) {
                    mFaceDetect.setTrackDataFilePath(mTrackDataFilePath);
                    try {
                        // The build uses mWidth and mHeight as they stand when the message is
                        // handled, so a camera reopen after load() but before this point changes
                        // the sizes used.
                        final FaceFilterGroupImpl filterGroup = FilterUtils.create(dir, mContext, mWidth, mHeight, mBeautifyStrategyType);
                        // A null result leaves the installed group, the current path and the
                        // beautify settings as they were, and no listener is told.
                        if (null == filterGroup) {
                            return;
                        }
                        if (mOnFilterPreparedListener != null) {
                            mOnFilterPreparedListener.onAudioStart(filterGroup);
                        }
                        filterGroup.setCameraFacing(mFrontCamera);
                        filterGroup.setTextureSize(mWidth, mHeight);
                        filterGroup.setCameraRotation(mCameraRotation);
                        filterGroup.setCameraParameter(mCameraParameters);
                        filterGroup.setOnExpressionTriggeredListener(mOnExpressionTriggeredListener);
                        MagicEmojiConfig magicEmojiConfig = filterGroup.getMagicEmojiConfig();
                        // Beautify levels come from the package only when it enables beautify and
                        // the strategy is not 2; in every other case both levels are set to zero.
                        if (magicEmojiConfig.mBeautify.mEnabled && mBeautifyStrategyType != 2) {
                            mFaceDetect.setFaceBeautify(magicEmojiConfig.mBeautify.mSoften,
                                    magicEmojiConfig.mBeautify.mBright);
                        } else {
                            mFaceDetect.setFaceBeautify(0, 0);
                        }
                        mFaceDetect.setMode(magicEmojiConfig.mDetectMode);
                        mFaceDetect.setDisableFaceDetect(magicEmojiConfig.mDisableFaceDetect);
                        mFaceDetect.setMaxFaceCount(magicEmojiConfig.mMaxFaceCount);

                        // Recorded before installation, so for a short while it names the built
                        // group while the older group is still drawn.
                        mCurrentFilterDirPath = dir;
                        // Swapping the filter and registering sensors are done on the main thread,
                        // the same thread that runs load() and onCameraClosed() changes.
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mGPUImage != null && mCamera != null) {
                                    // Drops stale results: after load("a") and then load("b")
                                    // while "a" is still building, the group built for "a" is
                                    // discarded here; it is also dropped if the camera closed
                                    // meanwhile.
                                    if (dir.equals(mPendingPath)) {
                                        try {
                                            // The camera preview callback is set to the renderer
                                            // again whenever a new group goes live.
                                            mCamera.setPreviewCallback(mGPUImage.getCameraRenderer());
                                            mFaceFilterGroupImpl = filterGroup;
                                            mGPUImage.setFilter(mFaceFilterGroupImpl);
                                            if (mOnFilterPreparedListener != null) {
                                                mOnFilterPreparedListener.onAudioStop(filterGroup);
                                            }
                                            // Must follow the swap, because registerSensors walks
                                            // the filters of the group now held in
                                            // mFaceFilterGroupImpl.
                                            registerSensors();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        mFaceDetect.setFaceBeautify(0, 0);
                    }
                } else {
                    mFaceDetect.setFaceBeautify(0, 0);
                }
            }
        };
        // Needed by registerSensor and unregisterSensors, which can only run after a group has
        // been installed.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The stored strategy affects the next group built by load(); the beautify levels already
     * given to the detector for the current group are not recomputed here.
     */
    public void switchBeautifyStrategy(@BeautifyStrategy.BeautifyStrategyType int strategy) {
        mBeautifyStrategyType = strategy;
        if (mFaceDetectManager != null) {
            mFaceDetectManager.switchBeautifyStrategy(mBeautifyStrategyType);
        }
    }

    /**
     * A SensorSource whose tag has no entry from registerSensors() yet keeps its previous values.
     */
    private void setAdditionData() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof SensorSource) {
                    SensorSource sensorSource = (SensorSource) gpuFilter;
                    SensorValues sensorValues = mSensorValues.get(sensorSource.getSensorTag());
                    if (sensorValues != null) {
                        sensorSource.setSensorValues(sensorValues.mValues);
                    }
                } else if (gpuFilter instanceof TimestampSource) {
                    TimestampSource timestampSource = (TimestampSource) gpuFilter;
                    // Timestamp filters get the wall-clock time of the detection result, in
                    // milliseconds.
                    timestampSource.setTimestamp(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Registers at most one listener per sensor tag, since registerSensor skips tags already in
     * mSensorValues; calling it again after resume() therefore adds no duplicates.
     */
    private void registerSensors() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof SensorSource) {
                    SensorSource sensorSource = (SensorSource) gpuFilter;
                    registerSensor(sensorSource);
                }
            }
        }
    }

    /**
     * The listener ignores events of other sensor types and keeps a reading only while the last
     * reported accuracy for that type is not unreliable, so a reading from before the sensor
     * became unreliable stays in place.
     */
    private void registerSensor(final SensorSource sensorSource) {
        final int type = sensorSource.getSensorType();
        if (mSensorValues.get(sensorSource.getSensorTag()) == null) {
            final SensorValues sensorValues = new SensorValues();
            sensorValues.mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == type) {
                        if (sensorValues.mAccuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                            sensorValues.mValues = event.values;
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    if (sensor.getType() == type) {
                        sensorValues.mAccuracy = accuracy;
                    }
                }
            };
            // The map entry is added before registration, so the first event already finds the
            // holder that setAdditionData reads.
            mSensorValues.put(sensorSource.getSensorTag(), sensorValues);
            Sensor sensor = mSensorManager.getDefaultSensor(type);
            // Events are requested at game rate, the rate the platform defines for games.
            mSensorManager.registerListener(sensorValues.mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Collects the values that setAdditionData pushed into the filters, keyed by sensor tag; when
     * several timestamp filters exist, the last one in the list wins.
     */
    private AdditionData createAdditionData() {
        AdditionData additionData = new AdditionData();
        final List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
        for (GPUImageFilter gpuFilter : gpuFilters) {
            if (gpuFilter instanceof SensorSource) {
                SensorSource sensorSource = (SensorSource) gpuFilter;
                additionData.values.put(sensorSource.getSensorTag(), sensorSource.getSensorValues());
            } else if (gpuFilter instanceof TimestampSource) {
                TimestampSource timestampSource = (TimestampSource) gpuFilter;
                additionData.timestamp = timestampSource.getTimestamp();
            }
        }
        return additionData;
    }

    /**
     * Unregisters the listeners for tags used by the current group, then empties the whole map so
     * the next registerSensors creates new listeners.
     */
    private void unregisterSensors() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof SensorSource) {
                    SensorSource sensorSource = (SensorSource) gpuFilter;
                    SensorValues sensorValues = mSensorValues.get(sensorSource.getSensorTag());
                    if (sensorValues != null) {
                        mSensorManager.unregisterListener(sensorValues.mSensorEventListener);
                    }
                }
            }
            mSensorValues.clear();
        }
    }

    /**
     * Errors from releasing the GPU image are swallowed; clearing mCamera makes load() return
     * early until a camera is opened again.
     */
    public void onCameraClosed() {
        try {
            if (mGPUImage != null) {
                mGPUImage.release();
            }
        } catch (Exception e) {

        }
        mCameraParameters = null;
        mCamera = null;
    }

    /**
     * Sets up rendering and detection for a newly opened camera; an earlier camera is closed
     * first, so calling it twice in a row is allowed.
     */
    public void onCameraOpened(final CameraController camera, int previewWidth, int previewHeight, int displayRotation, int cameraId) {
        if (mGPUImage == null) {
            return;
        }
        if (mCamera != null) {
            onCameraClosed();
        }
        Camera.getCameraInfo(cameraId, mCameraInfo);
        // Holds the sensor orientation of the camera, which goes to the filter groups, while the
        // detector below receives the display rotation.
        mCameraRotation = mCameraInfo.orientation;

        boolean isFrontFacing = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCamera = camera;
        // A null camera releases rendering and leaves mCamera null, so later load() calls return
        // early.
        if (mCamera == null) {
            mGPUImage.release();
            return;
        }
        mCameraParameters = camera.getCameraParameters();
        // Without parameters, setup stops before the renderer or the sizes are configured, even
        // though mCamera is already set.
        if (mCameraParameters == null) {
            return;
        }
        mFaceDetect.setInputDataFormat(previewWidth, previewHeight, mCameraParameters.getPreviewFormat());
        // Front-camera rotation is mirrored: a display rotation of 90 becomes 270 and 0 stays 0.
        if (isFrontFacing) {
            mGPUImage.setUpCamera(camera, (360 - displayRotation) % 360, isFrontFacing, false);
        } else {
            mGPUImage.setUpCamera(camera, displayRotation, isFrontFacing, false);
        }

        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        // With a 1280x720 preview at rotation 90 there is no swap, giving mWidth 720 and mHeight
        // 1280; at rotation 0 the values swap, giving mWidth 1280 and mHeight 720.
        if (displayRotation % 180 != 90) {
            int tmp = previewHeight;
            previewHeight = previewWidth;
            previewWidth = tmp;
        }
        mWidth = previewHeight;
        mHeight = previewWidth;

        mFrontCamera = isFrontFacing;
        // Uses the values after the swap, e.g. 720/1280 - 0.05 = 0.5125; a zero width gives 0
        // rather than a division by zero.
        mScreenAspect = previewWidth == 0 ? 0F : (float) previewHeight / previewWidth - 0.05f;
        // The installed group is updated at once, whereas a group still being built picks up these
        // fields when the worker handles its message.
        if (mFaceFilterGroupImpl != null) {
            mFaceFilterGroupImpl.setCameraFacing(mFrontCamera);
            mFaceFilterGroupImpl.setTextureSize(mWidth, mHeight);
            mFaceFilterGroupImpl.setCameraRotation(mCameraRotation);
            mFaceFilterGroupImpl.setCameraParameter(mCameraParameters);
        }
        mFaceDetect.setCameraFacing(isFrontFacing);
        mFaceDetect.setCameraRotation(displayRotation);
        // 先暂停再恢复，重新启动人脸检测
        mFaceDetect.pause();
        mFaceDetect.resume();
        // The renderer frame uses the rotated texture size, not the raw preview size.
        mGPUImage.setFrameSize(mWidth, mHeight);
        mOpenCameraTimestamp = System.currentTimeMillis();
        mIsFirstFrame = true;
    }

    /**
     * Restarts detection and sensors and resumes every PlayerControl filter; pause() is its
     * counterpart.
     */
    public void resume() {
        mFaceDetect.resume();
        registerSensors();
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof PlayerControl) {
                    PlayerControl playerControl = (PlayerControl) gpuFilter;
                    playerControl.resume();
                }
            }
        }
    }

    /**
     * Clears faces on every CameraStateSink so no stale face positions stay on screen, pauses
     * players, and releases sensor listeners.
     */
    public void pause() {
        mFaceDetect.pause();
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof CameraStateSink) {
                    CameraStateSink cameraStateSink = (CameraStateSink) gpuFilter;
                    cameraStateSink.setFaces(null);
                }
                if (gpuFilter instanceof PlayerControl) {
                    PlayerControl playerControl = (PlayerControl) gpuFilter;
                    playerControl.pause();
                }
            }
        }
        unregisterSensors();
    }

    /**
     * Only PlayerControl filters are touched; face detection and sensors keep running, unlike
     * pause().
     */
    public void pauseFilter() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof PlayerControl) {
                    PlayerControl playerControl = (PlayerControl) gpuFilter;
                    playerControl.pauseManually();
                }
            }
        }
    }

    public void resumeFilter() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof PlayerControl) {
                    PlayerControl playerControl = (PlayerControl) gpuFilter;
                    playerControl.resumeManually();
                }
            }
        }
    }

    /**
     * Stops players in the current group only; a group installed later by load() is not affected.
     */
    public void stopFilter() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof PlayerControl) {
                    PlayerControl playerControl = (PlayerControl) gpuFilter;
                    playerControl.stop();
                }
            }
        }
    }

    /**
     * Calls reset on every Resettable filter of the installed group.
     */
    public void reset() {
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> gpuFilters = mFaceFilterGroupImpl.getFilters();
            for (GPUImageFilter gpuFilter : gpuFilters) {
                if (gpuFilter instanceof Resettable) {
                    Resettable resettable = (Resettable) gpuFilter;
                    resettable.reset();
                }
            }
        }
    }

    /**
     * Applied only to the installed group; a group built later by load() does not receive it from
     * here.
     */
    public void setUserInfo(EmojiEntry emojiEntry) {
        if (mFaceFilterGroupImpl != null) {
            mFaceFilterGroupImpl.setUserInfo(emojiEntry);
        }
    }

    /**
     * The work is queued on the GL thread; it releases entries 0 to INSTANCE_COUNT - 1 of the
     * shared array and sets the count back to zero, and does nothing when the array is null.
     */
    public void release3DResource() {
        if (mGLSurfaceView != null && GPUImage3DFaceFilter.sPreviewVirtualFace != null) {
            mGLSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < GPUImage3DFaceFilter.INSTANCE_COUNT; ++i) {
                        GPUImage3DFaceFilter.sPreviewVirtualFace[i].release(i);
                        GPUImage3DFaceFilter.sPreviewVirtualFace[i] = null;
                    }
                    GPUImage3DFaceFilter.INSTANCE_COUNT = 0;
                }
            });
        }
    }

    public void setOnFirstFrameReachedListener(PlaybackListener.PositionCallback positionCallback) {
        mOnFirstFrameReachedListener = positionCallback;
    }

    /**
     * Both paths are static, so they apply to every instance of the two filter classes, not only
     * to this helper.
     */
    public void set3dPath(String glslPath, String bytePath) {
        GPUImage3DFaceFilter.setPath(glslPath, bytePath);
        KSFakeARFilter.setPath(glslPath, bytePath);
    }

    /**
     * After this call mGPUImage is null, so load() and onCameraOpened() return early; quitting the
     * worker thread drops any queued build.
     */
    public void release() {
        if (mGPUImage != null) {
            mGPUImage.destroy();
            mGPUImage = null;
        }
        mFaceDetect.destroy();
        mHandlerThread.quit();
        mContext = null;
        if (mFaceFilterGroupImpl != null) {
            List<GPUImageFilter> filters = mFaceFilterGroupImpl.getFilters();
            for (int i = 0; i < filters.size(); i++) {
                final GPUImageFilter gpuFilter = filters.get(i);
                // Audio filters are stopped explicitly because releasing the GPU image does not
                // stop them.
                if (gpuFilter instanceof AudioFilter) {
                    AudioFilter audioFilter = (AudioFilter) gpuFilter;
                    audioFilter.stopAudio();
                }
            }
        }
    }

    /**
     * The requested directory is stored before any early return, so a build already running is
     * rejected at install time if it no longer matches.
     */
    public void load(final String dir) {
        mPendingPath = dir;
        if (mGPUImage == null || mCamera == null) {
            return;
        }
        // Nothing is loaded and nothing is to be cleared, so there is no work to do.
        if (TextUtils.isEmpty(mCurrentFilterDirPath) && TextUtils.isEmpty(dir)) {
            return;
        }
        if (!TextUtils.isEmpty(mCurrentFilterDirPath) && mCurrentFilterDirPath.equals(dir)) {
            if (mOnFilterPreparedListener != null) {
                // The listener is still told that the current group is ready, just as after a
                // fresh build.
                mOnFilterPreparedListener.onAudioStop(mFaceFilterGroupImpl);
            }
            // 和当前滤镜器的路径一样，认为是同一个滤镜器，直接返回
            return;
        }
        // 设置展示无滤镜器（只有人的实时视频图像）
        if (mFaceFilterGroupImpl != null) {
            // Sensors of the old group are released before it is replaced, since unregisterSensors
            // reads mFaceFilterGroupImpl.
            unregisterSensors();
            mFaceFilterGroupImpl = new FaceFilterGroupImpl();
            mFaceFilterGroupImpl.addFilter(new GPUImageFilter());
            // Clearing the path means a repeat load() of the same directory while its build runs
            // is not treated as already loaded.
            mCurrentFilterDirPath = null;
            if (mOnFilterPreparedListener != null) {
                mOnFilterPreparedListener.onAudioStart(mFaceFilterGroupImpl);
            }
            mGPUImage.setFilter(mFaceFilterGroupImpl);
        }
        // Only the newest request stays queued; a build already running cannot be cancelled and
        // relies on the mPendingPath check instead.
        mHandler.removeMessages(MSG_LOAD_FILTER);
        Message msg = mHandler.obtainMessage(MSG_LOAD_FILTER);
        msg.obj = dir;
        mHandler.sendMessage(msg);
    }

    /**
     * Returns the audio info of the first AudioSource filter, but only when the group reports
     * isErasure(); otherwise it returns null.
     */
    public AudioSource.AudioInfo getExtraAudio() {
        if (mFaceFilterGroupImpl != null) {
            if (mFaceFilterGroupImpl.isErasure()) {
                List<GPUImageFilter> filters = mFaceFilterGroupImpl.getFilters();
                for (GPUImageFilter filter : filters) {
                    if (filter instanceof AudioSource) {
                        return ((AudioSource) filter).getAudioInfo();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handed to each group built after this call; the installed group keeps whatever listener it
     * was built with.
     */
    public void setOnExpressionTriggeredListener(AudioReadyListener onExpressionTriggeredListener) {
        mOnExpressionTriggeredListener = onExpressionTriggeredListener;
    }

    /**
     * The setters return this so that calls can be chained.
     */
    @Override
    public GPUImageHelper setFaceDetectCallback(FacePointsListener faceDetectCallback) {
        mFaceDetectCallback = faceDetectCallback;
        return this;
    }

    @Override
    public GPUImageHelper setOnFilterPrearedListener(AudioStateListener onFilterPreparedListener) {
        // Replaces the listener passed to the constructor; groups built afterwards report to the
        // new one.
        mOnFilterPreparedListener = onFilterPreparedListener;
        return this;
    }

    @Override
    public GPUImageHelper setOriginPreviewCallback(Camera.PreviewCallback previewCallBack) {
        mPreviewCallBack = previewCallBack;
        return this;
    }

    @Override
    public GPUImageHelper setProcessedVideoFrameListener(FrameDataListener videoFrameListener) {
        mVideoFrameListener = videoFrameListener;
        return this;
    }

    /**
     * May return null after release().
     */
    public CameraGPUImage getGPUImage() {
        return mGPUImage;
    }

    @Override
    public FaceFilterGroupImpl getFilter() {
        return mFaceFilterGroupImpl;
    }
}
