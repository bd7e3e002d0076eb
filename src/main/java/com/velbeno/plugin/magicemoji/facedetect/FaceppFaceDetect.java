/*
 * Runs Facepp face landmark detection on camera frames and reports the results as FaceInfo arrays
 * through the listener. The model path is kept in a static field. The first resume loads the model
 * and configures the detector, and later resumes reconfigure it from the stored interval, mode,
 * size and camera rotation. Each detect call picks a rotation from the accelerometer orientation
 * in SensorEventUtil, writes it to the config, runs detection, and remaps every face's 101
 * landmarks by camera facing and device orientation. Mode and interval changes reach the config
 * through a pause and resume when the detector is already resumed.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.text.TextUtils;

import com.megvii.facepp.sdk.Facepp;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.util.FELogger;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FaceppFaceDetect implements FaceDetect {

    private static final String TAG = "faceppDetector";
    /**
     * Gates all log output; it is off by default.
     */
    private boolean mDebug = false;

    private int mCameraWidth;
    private int mCameraHeight;
    /**
     * Facepp format code, 3 or 2 as mapped by setInputDataFormat, and 0 until then.
     */
    private int mImageFormat;

    private Facepp mFacepp;
    /**
     * Derived in configFacepp from the camera rotation and facing, then used by detect for
     * orientations 0 and 3.
     */
    private int mDetectRotation;
    private SensorEventUtil mSensorUtil;

    private FacePointsListener mFaceDetectCallback;
    /**
     * Defaults to 20 and is copied into config field c.
     */
    private int mDetectInterval = 20;
    private int mCameraRotation;
    private boolean mIsFrontCamera;
    private String mDetectMode = "robust";

    private Activity mActivity;
    private boolean mResumed = false;
    private boolean mFaceppInited = false;
    /**
     * Compared only to detect a change in setDisableFaceDetect.
     */
    private boolean mDisableDetect = true;

    /**
     * Static, so every instance shares the model path; a new valid path clears sTrainingData.
     */
    private static byte[] sTrainingData;
    private static String mTrackDataFilePath;

    /**
     * Copied into config field d by configFacepp; setMode(String) sets it to 3 or 4, and input
     * format 3 resets it to 0.
     */
    private int mCurrentMode = 0;

    public FaceppFaceDetect(Activity context) {
        this(context, null);
    }

    public FaceppFaceDetect(Activity context, String faceSdkSmallModelPath) {
        mActivity = context;
        mSensorUtil = new SensorEventUtil(context);
        // The detect mode already starts as robust, so this call changes nothing and mCurrentMode
        // stays 0 until a different mode is set.
        setMode("robust");
        // A null, empty or missing path keeps whatever path an earlier instance stored.
        setTrackDataFilePath(faceSdkSmallModelPath);
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    /**
     * Runs only when the stored path names an existing file. A non-empty err leaves mFaceppInited
     * false and drops the instance.
     */
    private void initFacepp() {
        if (!TextUtils.isEmpty(mTrackDataFilePath)) {
            boolean isFileExist = new File(mTrackDataFilePath).exists();
            log("file exists:" + isFileExist);
            if (isFileExist) {
                String err = null;
                try {
                    FileInputStream inputStream = new FileInputStream(mTrackDataFilePath);
                    mFacepp = new Facepp();
                    // Reads the whole model file into bytes and initializes the library with them;
                    // an empty returned string means success.
                    err = mFacepp.a(mActivity, IOUtils.inputStreamToBytes(inputStream));
                    if (TextUtils.isEmpty(err)) {
                        mFaceppInited = true;
                        // The config is applied as soon as the model loads, using whatever size,
                        // rotation, interval and mode are stored at that moment.
                        configFacepp();
                    } else {
                        mFacepp = null;
                        mFaceppInited = false;
                    }
                } catch (FileNotFoundException e) {
                    mFacepp = null;
                    mFaceppInited = false;
                    e.printStackTrace();
                    log(e.getMessage());
                }
                // err stays null in this log when the file could not be opened.
                log("facepp", "err:" + err);
            }
        }
    }

    private void log(String info) {
        log(TAG, info);
    }

    private void log(String tag, String info) {
        if (mDebug) {
            FELogger.d(tag, ":" + info);
        }
    }

    @Override
    public void setInputDataFormat(int cameraWidth, int cameraHeight, int format) {
        mCameraWidth = cameraWidth;
        mCameraHeight = cameraHeight;
        // Only format 3 and NV21 are recognized: 3 also resets mCurrentMode to 0, and NV21 becomes
        // code 2. Any other format keeps the previous code while the size is still updated.
        switch (format) {
            case 3:
                mCurrentMode = 0;
                mImageFormat = 3;
                break;
            case ImageFormat.NV21:
                mImageFormat = 2;
                break;
            default:
                break;
        }
        log(String.format("setInputFormat:%d,%d,%d", cameraWidth, cameraHeight, format));
    }

    @Override
    public void setTrackDataFilePath(String trackDataFilePath) {
        // Ignores empty paths, the path already stored, and paths whose file does not exist.
        if (!TextUtils.isEmpty(trackDataFilePath) && !trackDataFilePath.equals(mTrackDataFilePath)) {
            File tracker_config_file = new File(trackDataFilePath);
            boolean isFileExist = tracker_config_file.exists();

            if (isFileExist) {
                mTrackDataFilePath = trackDataFilePath;
                sTrainingData = null;
            }
        }
    }

    @Override
    public void pause() {
        ConUtil.releaseWakeLock();
        // Only the flag is cleared and the Facepp instance stays loaded, so the next resume
        // reconfigures it instead of reloading the model.
        mResumed = false;

        log("pause");
    }

    public void setMode(int mode) {
        mCurrentMode = mode;
    }


    private void configFacepp() {
        // Reads the library's current config, overwrites its fields and writes it back, so fields
        // not set here keep their earlier values.
        Facepp.b mFaceppConfig = mFacepp.a();

        mFaceppConfig.c = mDetectInterval;
        mFaceppConfig.a = 100;
        mFaceppConfig.e = 0;
        mFaceppConfig.f = 0;
        mFaceppConfig.g = mCameraWidth;
        mFaceppConfig.h = mCameraHeight;

        mFaceppConfig.d = mCurrentMode;

        // 前置摄像头的检测角度与摄像机旋转角度方向相反
        mDetectRotation = 360 - mCameraRotation;
        // For the back camera the detect rotation equals the camera rotation; for the front camera
        // it is 360 minus it, so front 90 gives 270 and front 0 gives 360.
        if (!mIsFrontCamera) {
            mDetectRotation = mCameraRotation;
        }

        mFacepp.a(mFaceppConfig);
    }

    /**
     * 检测几帧空白的 4x4 数据
     */
    private void detectFakeFrame() {
        // Runs five 16-byte frames of 4x4 pixels in the current format; resume runs them only for
        // format 2, after reconfiguring.
        for (int i = 0; i < 5; i++) {
            byte[] img = new byte[16];
            mFacepp.a(img, 4, 4, mImageFormat);
        }
    }

    @Override
    public void resume() {
        log("resume");
        // The first resume loads the model and configures once; later resumes reconfigure and, for
        // format 2, run the blank frames.
        if (!mFaceppInited) {
            initFacepp();
        } else {
            configFacepp();
            if (mImageFormat == 2) {
                detectFakeFrame();
            }
        }
        // Set even when loading failed; detect still checks mFaceppInited and then reports no
        // faces.
        mResumed = true;
    }

    /**
     * Same as resume; there is no separate picture path.
     */
    public void resumeAsPic() {
        resume();
    }

    private void setConfig(int mode) {
        Facepp.b config = mFacepp.a();
        // Writes the config only when the rotation field differs, so an unchanged rotation costs
        // one read per frame.
        if (config.b != mode) {
            config.b = mode;
            mFacepp.a(config);
        }


        log(String.format("setConfig:" + mode));
    }

    private void setConfig(int width, int height) {
        Facepp.b config = mFacepp.a();
        config.g = width;
        config.h = height;
        mFacepp.a(config);
    }

    @Override
    public void destroy() {
        // The library is released only when the format is not 3 and an instance exists.
        if (mImageFormat != 3 && mFacepp != null) {
            mFacepp.b();
        }
    }

    @Override
    public void detect(byte[] data, int width, int height) {
        // The listener still receives the frame with null faces, so downstream code gets every
        // frame whether or not detection runs.
        if (!mResumed || !mFaceppInited) {
            if (mFaceDetectCallback != null) {
                mFaceDetectCallback.onFacePoints(data, null);
            }
            return;
        }
        int orientation = mSensorUtil.orientation;

        // Device orientation 0 uses mDetectRotation, 1 uses 0, 2 uses 180 and 3 uses 360 minus
        // mDetectRotation. For example, a front camera at 270 gives an mDetectRotation of 90, so
        // orientation 3 gives 270.
        int rotation = 0;
        if (orientation == 0) {
            rotation = mDetectRotation;
        } else if (orientation == 1) {
            rotation = 0;
        } else if (orientation == 2) {
            rotation = 180;
        } else if (orientation == 3) {
            rotation = 360 - mDetectRotation;
        }
        log(String.format("detect:" + mImageFormat));
        // Format 3 always runs with rotation 0.
        detect(data, mImageFormat, mImageFormat == 3 ? 0 : rotation, orientation, width, height);
    }


    public void detect(byte[] img_data, int format, int rotation, int orientation, int width,
                       int height) {

        long curr = System.currentTimeMillis();
        // The rotation is pushed into the config before every detection.
        setConfig(rotation);

        log("facepp", "start detect:" + format);
        Facepp.a faces_temp[] = null;


        faces_temp = mFacepp.a(img_data, width, height, format);
        log("facepp", "detect cost:" + (System.currentTimeMillis() - curr) + "==roll:" + rotation + "ori:" + orientation + "," + faces_temp.length);

        FaceInfo[] faces = null;

        // A null or empty result reports null faces to the listener.
        if (faces_temp != null && faces_temp.length > 0) {

            faces = new FaceInfo[faces_temp.length];
            if (faces_temp != null && faces_temp.length >= 0) {
                for (int i = 0; i < faces_temp.length; i++) {
                    faces[i] = new FaceInfo();
                    Facepp.a[] ft = new Facepp.a[1];
                    ft[0] = faces_temp[i];

                    //这里才是真的检测数据
                    mFacepp.a(ft[0],
                            101);
                    mFacepp.a(ft[0]);
                    Facepp.a face = faces_temp[i];

                    faces[i].confidence = faces_temp[i].g;
                    faces[i].pitch = faces_temp[i].d;
                    faces[i].yaw = faces_temp[i].e;
                    faces[i].bounds = faces_temp[i].f;

                    // Angle in degrees of the line from landmark 9 to landmark 99. If 99 sits
                    // straight above 9 with equal x, atan2(0, positive) gives 0, so with rotation
                    // 90 the face rotation is -90, and the back camera flips it to 90.
                    double angle = Math.toDegrees(Math.atan2(face.h[99].x - face.h[9].x,face.h[9].y - face.h[99].y));
                    faces[i].rotation = -((float)rotation - (float)angle);

                    if (!mIsFrontCamera) {
                        faces[i].rotation = -faces[i].rotation;
                    }

                    log("facepp", "face rotation:" + -faces[i].rotation);

                    faces[i].points = new PointF[FACE_POINT_COUNT];
                    faces[i].orientedPoints = new PointF[FACE_POINT_COUNT];
                    log("facepp", "bound:" + face.h[99] + "," + face.h[9] + "," + faces_temp[i].f);


                    // 按设备方向与摄像头朝向换算关键点坐标
                    float x1, y1;
                    for (int k = 0; k < FACE_POINT_COUNT; k++) {

                        // Format 3 copies the landmarks unchanged into both arrays.
                        if (format == 3) {
                            faces[i].points[k] = new PointF(face.h[k].x, face.h[k].y);
                            faces[i].orientedPoints[k] = new PointF(face.h[k].x, face.h[k].y);
                        } else {

                            if (mIsFrontCamera) {
                                // Example with a front camera, orientation 1, a 640x480 frame and
                                // landmark (100, 30): points gets (480 - 30, 640 - 100) = (450,
                                // 540), and orientedPoints keeps (100, 30).
                                if (orientation == 1) {
                                    x1 = height - face.h[k].y;
                                    y1 = width - face.h[k].x;
                                    faces[i].orientedPoints[k] = new PointF(face.h[k].x, face.h[k].y);
                                } else if (orientation == 2) {
                                    x1 = face.h[k].y;
                                    y1 = face.h[k].x;
                                    faces[i].orientedPoints[k] = new PointF(width - face.h[k].x, height - face.h[k].y);
                                } else if (orientation == 3) {
                                    x1 = face.h[k].x;
                                    y1 = width - face.h[k].y;
                                    faces[i].orientedPoints[k] = new PointF(face.h[k].y, height - face.h[k].x);
                                } else {
                                    y1 = face.h[k].y;
                                    x1 = height - face.h[k].x;
                                    faces[i].orientedPoints[k] = new PointF(width - face.h[k].y, face.h[k].x);
                                }
                                faces[i].points[k] = new PointF(x1, y1);
                            } else {

                                if (orientation == 1) {
                                    x1 = height - face.h[k].y;
                                    y1 = face.h[k].x;
                                    faces[i].orientedPoints[k] = new PointF(face.h[k].x, face.h[k].y);
                                } else if (orientation == 2) {
                                    x1 = face.h[k].y;
                                    y1 = width - face.h[k].x;
                                    faces[i].orientedPoints[k] = new PointF(width - face.h[k].x, height - face.h[k].y);
                                } else if (orientation == 3) {
                                    x1 = height - face.h[k].x;
                                    y1 = width - face.h[k].y;
                                    faces[i].orientedPoints[k] = new PointF(width - face.h[k].y, face.h[k].x);
                                } else {
                                    // A back camera at orientation 0 keeps points unchanged, while
                                    // orientedPoints becomes (y, height - x), so (100, 30) in a
                                    // 640x480 frame gives (30, 380).
                                    x1 = face.h[k].x;
                                    y1 = face.h[k].y;
                                    faces[i].orientedPoints[k] = new PointF(face.h[k].y, height - face.h[k].x);
                                }

                                faces[i].points[k] = new PointF(x1, y1);
                            }
                        }
                    }
                }
            }

            // The listener gets the original frame array together with the faces.
            if (mFaceDetectCallback != null) {
                mFaceDetectCallback.onFacePoints(img_data, faces);
            }
        } else {
            if (mFaceDetectCallback != null) {
                mFaceDetectCallback.onFacePoints(img_data, null);
            }
        }
    }

    @Override
    public void setCameraFacing(boolean isFront) {
        mIsFrontCamera = isFront;
        // Mirrored into the sensor helper, whose orientation logic does not read it.
        mSensorUtil.isFrontCamera = isFront;
    }

    @Override
    public void setCallback(FacePointsListener facePointsListener) {
        mFaceDetectCallback = facePointsListener;
    }

    @Override
    public void setFaceBeautify(int soften, int bright) {
    }

    @Override
    public void setMaxFaceCount(int maxFaceCount) {
    }

    /**
     * Any change restarts detection through pause and resume even when the detector is paused, so
     * toggling this value also resumes it.
     */
    @Override
    public void setDisableFaceDetect(boolean e) {
        //关闭控制
        if (mDisableDetect != e) {
            pause();
            resume();
        }
        mDisableDetect = e;
    }

    @Override
    public void setMode(String mode) {
        // fast maps to mode 3 and robust to mode 4; any other string is recorded but leaves
        // mCurrentMode unchanged.
        if (!mode.equals(mDetectMode)) {
            mDetectMode = mode;
            if ("fast".equals(mode)) {
                setMode(3);
            } else if ("robust".equals(mode)) {
                setMode(4);
            }
            // The restart makes resume call configFacepp, which copies the new mode into the
            // config; while paused, the new mode waits for the next resume.
            if(mResumed) {
                pause();
                resume();
            }
        }
    }

    @Override
    public void setDetectInterval(int detectInterval) {
        // A changed interval reaches the config through the restart; while paused, it is applied
        // at the next resume.
        if (detectInterval != mDetectInterval) {
            mDetectInterval = detectInterval;
            if(mResumed) {
                pause();
                resume();
            }
        }
    }

    @Override
    public void setCameraRotation(int rotation) {
        log("facepp", "camera angle:" + rotation);
        // Read only when configFacepp next runs, so a rotation change while resumed does not
        // affect detection until the next resume.
        mCameraRotation = rotation;

    }
}
