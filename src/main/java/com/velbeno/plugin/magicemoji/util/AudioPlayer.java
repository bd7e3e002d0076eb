/*
 * Plays one audio track at a time, from an app asset or a file path, through a single MediaPlayer
 * kept on a private HandlerThread. Each public control method returns at once after posting its
 * work to that thread, so the operations run one after another in call order. Volatile flags let
 * other threads see the playing and pending states. An optional listener hears of each request
 * when it is made, and again with the elapsed milliseconds once the posted work finishes.
 */
package com.velbeno.plugin.magicemoji.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {

    /**
     * Operation codes passed to OperateListener so a callback can tell which request it belongs
     * to.
     */
    public static final int OPERATION_PLAY = 0;
    public static final int OPERATION_PAUSE = 1;
    public static final int OPERATION_RESUME = 2;
    public static final int OPERATION_STOP = 3;
    public static final int OPERATION_RELEASE = 4;

    /**
     * onOperationStart runs on the caller's thread before the work is queued; onOperationComplete
     * runs on the handler thread, and its time includes waiting in the queue. A play request that
     * fails never gets the complete callback.
     */
    public interface OperateListener {
        void onOperationStart(int operation);

        void onOperationComplete(int operation, long usedTimestamp);
    }

    private HandlerThread mHandlerThread = new HandlerThread(getClass().getSimpleName());
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    /**
     * True from a successful start until natural completion, stop or release; pause leaves it true
     * so that resume can restart playback.
     */
    private volatile boolean mPlaying;
    /**
     * Set on the caller's thread before posting and cleared on the handler thread, so it covers
     * the time a play request is still queued or preparing.
     */
    private volatile boolean mPendingStart;
    /**
     * Works like mPendingStart, for stop requests.
     */
    private volatile boolean mPendingStop;
    private int mLastCurrentPosition;
    private OperateListener mOperateListener;

    public AudioPlayer() {
        // The thread must be started first, since getLooper returns null for a thread that is not
        // running.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        Log.v("memory_test", "new AudioPlayer " + toString());
    }

    public void playAssetsMusic(final AssetManager assetManager, final String assetsFileName,
                                final boolean looping) {
        mPendingStart = true;
        if (mOperateListener != null) {
            mOperateListener.onOperationStart(OPERATION_PLAY);
        }
        final long startTick = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A player left from an earlier play is restarted from the beginning; the asset
                // name and looping flag of this call are then ignored, and only release makes the
                // next call load a new source.
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.start();
                    mPlaying = true;
                    if (mOperateListener != null) {
                        mOperateListener.onOperationComplete(OPERATION_PLAY, System.currentTimeMillis() - startTick);
                    }
                    mPendingStart = false;
                    return;
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    AssetFileDescriptor afd = assetManager.openFd(assetsFileName);
                    try {
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Only non-looping playback reaches completion, so this is what clears
                            // mPlaying when a track ends on its own.
                            mPlaying = false;
                        }
                    });
                    mMediaPlayer.setLooping(looping);
                    // prepare blocks the handler thread until the source is ready, so pause, stop
                    // or release requests made meanwhile wait behind it.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    mPlaying = true;
                    if (mOperateListener != null) {
                        mOperateListener.onOperationComplete(OPERATION_PLAY, System.currentTimeMillis() - startTick);
                    }
                } catch (IllegalArgumentException e) {
                    // Releasing and clearing the player on failure makes the next play build a new
                    // one instead of reusing the failed instance.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } catch (SecurityException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } catch (IOException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } finally {
                    // Cleared on success and on failure alike, so isPendingStart does not stay
                    // true once the request has run.
                    mPendingStart = false;
                }
            }
        });
    }

    public void playSDCardMusic(final String path, final boolean looping) {
        // Plays with no caller completion callback.
        playSDCardMusic(path, looping, null);
    }

    public void playSDCardMusic(final String path, final boolean looping, final MediaPlayer.OnCompletionListener listener) {
        mPendingStart = true;
        if (mOperateListener != null) {
            mOperateListener.onOperationStart(OPERATION_PLAY);
        }
        final long startTick = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // As with assets, an existing player is restarted and keeps the completion
                // listener it was built with, so the listener passed here only takes effect when a
                // new player is created.
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.start();
                    mPlaying = true;
                    if (mOperateListener != null) {
                        mOperateListener.onOperationComplete(OPERATION_PLAY, System.currentTimeMillis() - startTick);
                    }
                    mPendingStart = false;
                    return;
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The caller's listener runs first, so while it runs isPlaying still
                            // reports true.
                            if (listener != null) {
                                listener.onCompletion(mp);
                            }
                            mPlaying = false;
                        }
                    });
                    mMediaPlayer.setDataSource(path);
                    mMediaPlayer.setLooping(looping);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    mPlaying = true;
                    if (mOperateListener != null) {
                        mOperateListener.onOperationComplete(OPERATION_PLAY, System.currentTimeMillis() - startTick);
                    }
                } catch (IllegalArgumentException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } catch (SecurityException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } catch (IOException e) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    e.printStackTrace();
                } finally {
                    mPendingStart = false;
                }
            }
        });
    }

    public void pause() {
        if (mOperateListener != null) {
            mOperateListener.onOperationStart(OPERATION_PAUSE);
        }
        final long startTick = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    // Pausing leaves mPlaying set, so a later resume restarts playback and
                    // getCurrentPosition keeps reporting the position.
                    mMediaPlayer.pause();
                }
                if (mOperateListener != null) {
                    mOperateListener.onOperationComplete(OPERATION_PAUSE, System.currentTimeMillis() - startTick);
                }
            }
        });
    }

    public void resume() {
        if (mOperateListener != null) {
            mOperateListener.onOperationStart(OPERATION_RESUME);
        }
        final long startTick = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a player still marked playing is restarted; after stop, release or natural
                // completion this does nothing.
                if (mMediaPlayer != null && mPlaying) {
                    mMediaPlayer.start();
                }
                if (mOperateListener != null) {
                    mOperateListener.onOperationComplete(OPERATION_RESUME, System.currentTimeMillis() - startTick);
                }
            }
        });
    }

    public void stop() {
        mPendingStop = true;
        if (mOperateListener != null) {
            mOperateListener.onOperationStart(OPERATION_STOP);
        }
        final long startTick = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    // Pausing instead of stopping the MediaPlayer keeps it ready, so the reuse
                    // branch of the play methods can seek to 0 and start without preparing again;
                    // clearing mPlaying is what marks it stopped.
                    mMediaPlayer.pause();
                }
                mPlaying = false;
                if (mOperateListener != null) {
                    mOperateListener.onOperationComplete(OPERATION_STOP, System.currentTimeMillis() - startTick);
                }
                mPendingStop = false;
            }
        });
    }

    public void release() {
        if (mOperateListener != null) {
            mOperateListener.onOperationStart(OPERATION_RELEASE);
        }
        final long startTick = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    // The handler thread keeps running after release, so a later play call creates
                    // a fresh player.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mPlaying = false;
                if (mOperateListener != null) {
                    mOperateListener.onOperationComplete(OPERATION_RELEASE, System.currentTimeMillis() - startTick);
                }
            }
        });
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isPendingStart() {
        return mPendingStart;
    }

    public boolean isPendingStop() {
        return mPendingStop;
    }

    /**
     * Reads the player from the calling thread rather than the handler thread, and returns 0
     * whenever mPlaying is false, such as after stop.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        try {
            if (mPlaying) {
                currentPosition = mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            // the player may have been released concurrently; report 0
        }
        return currentPosition;
    }

    public void setOperateListener(OperateListener operateListener) {
        // Pass null to turn callbacks off; the field is checked before each call.
        mOperateListener = operateListener;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Ends the handler thread's looper; messages still queued are dropped.
        mHandlerThread.quit();
        Log.v("memory_test", "destroy AudioPlayer " + toString());
    }

}
