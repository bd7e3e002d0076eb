/*
 * Plays the effect's audio alongside the camera frames while passing each frame through the base
 * filter unchanged. setFaces recomputes whether playback is triggered and stops audio that is no
 * longer triggered; onDraw starts audio when it is allowed. Both mResumed (pause/resume/stop) and
 * mResumeManually (pauseManually/resumeManually) must be true before either automatic start or
 * automatic stop happens. Player calls are serialized on mPlayerLock. The player's operation
 * listener records each played stretch as an AudioSegment timed with System.currentTimeMillis;
 * getAudioInfo returns these segments and reset clears them.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.media.MediaPlayer;

import com.velbeno.gifshow.magicemoji.PlayerControl;
import com.velbeno.gifshow.magicemoji.AudioSource;
import com.velbeno.gifshow.magicemoji.Resettable;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.expressiondetect.ExpressionDetect;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.util.AudioPlayer;
import com.velbeno.plugin.magicemoji.util.FELogger;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class AudioFilter extends GPUImageFilter implements AudioSource, CameraStateSink, PlayerControl, Resettable {

    private static final String LOG_TAG = "AudioFilter";

    //音乐本身是否循环、是否由人脸触发
    private int mAudioLoopMode;
    /**
     * When false, checkTriggered always sets mTriggered true and onDraw starts playback without
     * looking at faces.
     */
    private boolean mRequireFace;
    //触发条件：表情
    private int mTriggerType;
    private AudioPlayer mAudioPlayer = new AudioPlayer();
    private String mMusicPath;
    //当前是否触发
    private boolean mTriggered = false;
    //是否已resume
    private boolean mResumed = true;
    //是否由用户手动resume
    private boolean mResumeManually = true;
    /**
     * Set when a non-face-triggered play starts; if the loop mode is not 1 it keeps onDraw from
     * starting the clip again after it ends, until reset clears it.
     */
    private boolean mPlayed = false;
    /**
     * Copy-on-write, so the toArray call in getAudioInfo works on a consistent snapshot while the
     * listener appends.
     */
    private List<AudioSegment> mSegments = new CopyOnWriteArrayList<>();

    /**
     * A zero-length array used only as a monitor for player calls and the two resume flags.
     */
    private final byte[] mPlayerLock = new byte[0];

    public AudioFilter(final String audioPath, int audioLoopMode, boolean requireFace, int triggerType) {
        mMusicPath = audioPath;
        mAudioLoopMode = audioLoopMode;
        mRequireFace = requireFace;
        mTriggerType = triggerType;
        // Registered before any play, so segment tracking sees every player operation from the
        // first start.
        mAudioPlayer.setOperateListener(mOperateListener);
    }

    @Override
    public void setFaces(FaceInfo[] faces) {

        // Runs outside the lock; the stop decision below reads the mTriggered value it just wrote.
        checkTriggered(faces);

        synchronized (mPlayerLock) {
            // 如果当前未触发，并且正在播放且没有在等待停止，则停止播放。
            if (!mTriggered &&
                    mAudioPlayer.isPlaying() &&
                    !mAudioPlayer.isPendingStop() &&
                    mResumed &&
                    mResumeManually) {
                // Skipped while either pause flag is false, so a paused clip stays paused instead
                // of being stopped. The isPendingStop check keeps each face update from issuing
                // another stop while one is still in progress.
                mAudioPlayer.stop();
            }
        }
    }

    @Override
    public void setCameraFacing(boolean cameraFacing) {
        //nothing to do
    }

    @Override
    public void setTextureSize(int width, int height) {
        //nothing to do
    }

    @Override
    public void setCameraRotation(int rotation) {
        //nothing to do
    }

    @Override
    public void setRecordingState(boolean recordingState) {
        //nothing to do
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        synchronized (mPlayerLock) {

            // Either kind of pause blocks automatic starts.
            if (!mResumed || !mResumeManually) {
                return;
            }

            // Loop mode 1 plays looping and restarts whenever the player is idle. Any other mode
            // plays once, because mPlayed stays true until reset. The face branch instead replays
            // whenever mTriggered is true.
            if (!mRequireFace) {
                // 非人脸触发播放
                if (!mAudioPlayer.isPlaying() && // 音乐当前没有播放
                        !mAudioPlayer.isPendingStart() && // 音乐当前没有在 pending start 操作
                        (mAudioLoopMode == 1 || !mPlayed)) {
                    // 播放一次标识位
                    mPlayed = true;
                    // 播放
                    mAudioPlayer.playSDCardMusic(mMusicPath, mAudioLoopMode == 1 ? true : false);
                }
            } else {
                // 人脸触发播放
                if (mTriggered &&
                        !mAudioPlayer.isPlaying() &&
                        !mAudioPlayer.isPendingStart()) {
                    // 播放
                    mAudioPlayer.playSDCardMusic(mMusicPath, mAudioLoopMode == 1 ? true : false, mOnCompletionListener);
                }
            }
        }
    }

    /**
     * Null or empty faces give false. Trigger type 0 accepts any face; otherwise ExpressionDetect
     * is run on each face's points, and the first match sets true.
     */
    private void checkTriggered(FaceInfo[] faces) {
        if (!mRequireFace) {
            mTriggered = true;
        } else if (faces == null || faces.length == 0) {
            mTriggered = false;
        } else {
            if (mTriggerType != 0) {
                mTriggered = false;
                for (FaceInfo face : faces) {
                    if (ExpressionDetect.detect(face.points, mTriggerType)) {
                        mTriggered = true;
                        break;
                    }
                }
            } else {
                mTriggered = true;
            }
        }
    }

    /**
     * Only face-triggered plays use this listener. It clears mTriggered when the clip ends, so
     * onDraw does not restart the clip until setFaces recomputes the trigger.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            mTriggered = false;
        }
    };

    /**
     * Turns player operations into segments. Type 0 opens a segment, types 1 and 2 stop and
     * restart the running clock, and type 3 closes the segment. Length counts only time while not
     * paused.
     */
    private AudioPlayer.OperateListener mOperateListener = new AudioPlayer.OperateListener() {
        long startOffset;
        long length;
        // Start of the currently running stretch; lastTimestamp is when the previous segment was
        // closed.
        long resumeTimestamp = 0;
        long lastTimestamp = 0;
        // True only between a completed type 0 and the next type 3, so a type 3 without an open
        // segment records nothing.
        boolean started = false;
        boolean paused = false;

        @Override
        public void onOperationStart(int operationType) {
            FELogger.d(LOG_TAG, "onOperationStart: " + operationType);
            switch (operationType) {
                // Clears the per-segment accumulators; startOffset is set again when this
                // operation completes.
                case 0: {
                    startOffset = 0;
                    length = 0;
                    resumeTimestamp = 0;
                    paused = false;
                }
                break;
                // Example: completion at 1000, type 1 at 1500 adds 500, type 2 at 2000, type 3 at
                // 2300 adds 300, so the segment length is 800.
                case 3: {
                    if (started) {
                        started = false;
                        lastTimestamp = System.currentTimeMillis();
                        if (!paused) {
                            length += (System.currentTimeMillis() - resumeTimestamp);
                        }
                        // The middle argument is always 0 here.
                        mSegments.add(new AudioSegment(startOffset, 0, length));
                    }
                }
                break;
                case 2: {
                    resumeTimestamp = System.currentTimeMillis();
                    paused = false;
                }
                break;
                case 1: {
                    // a second pause (manual and lifecycle) adds nothing
                    if (!paused) {
                        paused = true;
                        // Adds the stretch since the last clock restart.
                        length += (System.currentTimeMillis() - resumeTimestamp);
                    }
                }
                break;
            }

        }

        @Override
        public void onOperationComplete(int operationType, long cost) {
            FELogger.d(LOG_TAG, "onOperationComplete: " + operationType + ", cost = " + cost);
            switch (operationType) {
                case 0: {
                    resumeTimestamp = System.currentTimeMillis();
                    // Example: the previous segment closed at 5000 and this start completes at
                    // 5600, so startOffset is 600. With no earlier segment, the operation's
                    // reported cost is used instead.
                    if (lastTimestamp != 0 && !mSegments.isEmpty()) {
                        //则以距上一段音频结束的时长作为本段音频的起始偏移
                        startOffset = resumeTimestamp - lastTimestamp;
                    } else {
                        startOffset = cost;
                    }
                    started = true;
                }
                break;
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        FELogger.d(LOG_TAG, "onDestroy");
        synchronized (mPlayerLock) {
            // Under the lock, so no draw or face update issues a player call during release.
            mAudioPlayer.release();
        }
    }

    /**
     * 手动停止音频播放
     */
    public void stopAudio() {
        FELogger.d(LOG_TAG, "stopAudio");
        synchronized (mPlayerLock) {
            // Unlike stop(), leaves both resume flags as they are, so onDraw may start playback
            // again.
            mAudioPlayer.stop();
        }
    }

    /**
     * 暂停音频播放
     */
    @Override
    public void pause() {
        FELogger.d(LOG_TAG, "pause");
        synchronized (mPlayerLock) {
            mResumed = false;
            mAudioPlayer.pause();
        }
    }

    /**
     * 恢复音频播放
     */
    @Override
    public void resume() {
        FELogger.d(LOG_TAG, "resume");
        synchronized (mPlayerLock) {
            mResumed = true;
            // A manual pause outranks lifecycle resume; playback continues only once
            // resumeManually is also called.
            if (mResumeManually) {
                mAudioPlayer.resume();
            }
        }
    }

    /**
     * 手动暂停音频播放，和 {@link #pause()} 不同，该方法会阻止下一次状态切换时，音频的自动播放。
     */
    @Override
    public void pauseManually() {
        FELogger.d(LOG_TAG, "pauseManually");
        synchronized (mPlayerLock) {
            mResumeManually = false;
            mAudioPlayer.pause();
        }
    }

    /**
     * 手动恢复音频播放，该方法会恢复 {@link #pauseManually()} 的暂停。
     */
    @Override
    public void resumeManually() {
        FELogger.d(LOG_TAG, "resumeManually");
        synchronized (mPlayerLock) {
            mResumeManually = true;
            // Resumes only if no lifecycle pause is still in effect.
            if (mResumed) {
                mAudioPlayer.resume();
            }
        }
    }

    /**
     * 停止音频播放
     */
    @Override
    public void stop() {
        FELogger.d(LOG_TAG, "stop");
        synchronized (mPlayerLock) {
            // Clearing mResumed keeps onDraw from restarting the clip. The manual flag is reset so
            // that the next resume() alone is enough.
            mResumed = false;
            mResumeManually = true;
            mAudioPlayer.stop();
        }
    }

    /**
     * 获取当前音频播放进度
     */
    @Override
    public int getCurrentPosition() {
        return mAudioPlayer.getCurrentPosition();
    }

    @Override
    public AudioInfo getAudioInfo() {
        // Returns a fresh array of the segments recorded so far.
        return new AudioInfo(mMusicPath, mSegments.toArray(new AudioSegment[mSegments.size()]));
    }

    @Override
    public void reset() {
        FELogger.d(LOG_TAG, "reset");
        // Restores the constructor-time flags and drops recorded segments, so onDraw may start a
        // fresh first play.
        synchronized (mPlayerLock) {
            mTriggered = false;
            mResumed = true;
            mResumeManually = true;
            mPlayed = false;
            mAudioPlayer.stop();
            mSegments.clear();
        }
    }

}
