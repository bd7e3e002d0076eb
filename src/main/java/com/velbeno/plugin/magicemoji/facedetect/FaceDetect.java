/*
 * Contract for the face detectors. Callers set the input format, camera facing, rotation and other
 * options, call resume, pass each camera frame to detect, and call pause or destroy when done.
 * Per-frame results go to the listener given to setCallback, and an implementation may leave
 * setters it does not need empty.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import com.velbeno.gifshow.magicemoji.face.FacePointsListener;

public interface FaceDetect {
    public final int MAX_FACE_COUNT = 4;//最大检测人脸数
    public final int FACE_POINT_COUNT = 101;//人脸检测点数

    /**
     * 设置图片数据格式，用于检测。如果未设置，则会使用默认值
     *
     * @param format       图片数据格式
     */
    public void setInputDataFormat(int cameraWidth, int cameraHeight, int format);

    /**
     * 人脸检测资源的路径
     */
    public void setTrackDataFilePath(String trackDataFilePath);

    /**
     * 暂停检测，对应{@link #resume()}
     */
    public void pause();

    /**
     * 开始检测
     */
    public void resume();

    /**
     * 销毁人脸识别
     */
    public void destroy();

    /**
     * 检测图片数据
     */
    public void detect(byte[] data, int width, int height);

    /**
     * 设置是否是前置摄像头，主要用于处理图片旋转
     */
    public void setCameraFacing(boolean isFront);

    /**
     * 设置摄像机旋转角度，主要用于处理图片旋转
     */
    public void setCameraRotation(int rotation);

    /**
     * 设置检测回调
     */
    public void setCallback(FacePointsListener facePointsListener);

    /**
     * 设置人脸美化
     */
    public void setFaceBeautify(int soften, int bright);


    /**
     * 设置最大检测人脸数
     */
    public void setMaxFaceCount(int maxFaceCount);

    /**
     * 设置是否禁用人脸识别
     */
    public void setDisableFaceDetect(boolean isDisabled);

    /**
     * robust or fast
     */
    public void setMode(String mode);

    /**
     * Frame interval for the detector configuration; FaceppFaceDetect restarts itself when the
     * value changes while it is resumed.
     */
    public void setDetectInterval(int interval);
}
