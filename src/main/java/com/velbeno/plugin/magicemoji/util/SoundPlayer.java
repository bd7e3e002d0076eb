/*
 * Plays one sound sample through a SoundPool, with every load, play, stop and completion step run
 * in order on a private handler thread. The constructor queues a load message first. That message
 * measures the file's duration, then blocks the thread until SoundPool reports the sample loaded,
 * so any play request queued behind it waits for the sample. Each play schedules a delayed
 * completion message from the measured duration, and that message calls the listener. Started
 * stream ids are kept so that a stop can halt them all.
 */
package com.velbeno.plugin.magicemoji.util;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundPlayer {

  private static final int MSG_LOAD_SOUND = 1;
  private static final int MSG_PLAY = 2;
  private static final int MSG_COMPLETE = 3;
  private static final int MSG_STOP = 4;

  private HandlerThread mHandlerThread;
  private Handler mHandler;

  private SoundPool mSoundPool;
  private Set<Integer> mStreamIds = new HashSet<>();
  private int mSoundId;
  private int mSoundDuration;

  private MediaPlayer.OnCompletionListener mCompletionListener = null;

  /**
   * The load callback sets this before it takes mLoadLock, and the handler checks it under the
   * same lock, so a load that finishes before the handler reaches wait() does not leave the thread
   * waiting.
   */
  private volatile AtomicBoolean mHasLoad = new AtomicBoolean(false);
  private final Object mLoadLock = new Object();  // 装载锁

  private class SoundHandler extends Handler {

    SoundHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

      FELogger.d("SoundPlayer", "handleMessage=" + msg.toString());
      switch (msg.what) {
        case MSG_LOAD_SOUND:
          // Measured before waiting for the load, since it needs only the path. It is 0 when the
          // duration cannot be read, and then the completion message is posted with no delay.
          mSoundDuration = getSoundDuration((String) msg.obj);
          FELogger.d("SoundPlayer", "getSoundDuration=" + mSoundDuration);

          // 等待mSoundPool完全装载完毕
          synchronized (mLoadLock) {
            if (!mHasLoad.get()) {
              try {
                mLoadLock.wait();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          FELogger.d("SoundPlayer", "loadComplete");
          break;

        case MSG_PLAY:
          // arg1 is the loop count passed to SoundPool. A negative value is clamped to 0, so the
          // sample plays once and no completion message is sent for it. play() and playDelay(long)
          // leave arg1 at 0, for a single play.
          int streamId = mSoundPool.play(mSoundId, 1, 1, 0, Math.max(0, msg.arg1), 1);
          mStreamIds.add(streamId);

          // 所有循环播放结束后发送回调
          if (msg.arg1 >= 0) {
            // The delay allows one duration per play: for an 800 ms sample with arg1 = 2, the
            // sample plays three times and completion is posted after 2400 ms.
            mHandler.sendEmptyMessageDelayed(MSG_COMPLETE, mSoundDuration * (msg.arg1 + 1));
          }
          break;

        case MSG_COMPLETE:
          if (mCompletionListener != null) {
            FELogger.d("SoundPlayer", "onCompletion");
            // The listener receives null in place of a MediaPlayer, because SoundPool plays the
            // sound here.
            mCompletionListener.onCompletion(null);
          }
          break;

        case MSG_STOP:
          for (Integer id : mStreamIds) {
            if (id != null) {
              mSoundPool.stop(id);
            }
          }
          mStreamIds.clear();
          break;

        default:
          break;
      }
    }
  }


  public SoundPlayer(String stickerResDir) {
    mHandlerThread = new HandlerThread(getClass().getSimpleName() + "@"
        + Integer.toHexString(hashCode()));
    mHandlerThread.start();
    mHandler = new SoundHandler(mHandlerThread.getLooper());

    String soundPath = stickerResDir;
    mHandler.sendMessage(Message.obtain(null, MSG_LOAD_SOUND, soundPath));

    mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        FELogger.d("SoundPlayer", "onLoadComplete");
        mSoundId = sampleId;
        mHasLoad.set(true);
        synchronized (mLoadLock) {
          mLoadLock.notify();
        }
      }
    });

    mSoundPool.load(soundPath, 1);
    FELogger.d("SoundPlayer", "mSoundId=" + mSoundId);
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    mCompletionListener = listener;
  }

  public void play() {

    FELogger.d("SoundPlayer", "play");
    mHandler.sendMessage(Message.obtain(null, MSG_PLAY, Integer.valueOf(0)));
  }

  public void play(int loop) {
    mHandler.sendMessage(Message.obtain(null, MSG_PLAY, loop, 0));
  }

  public void playDelay(long delayMillis) {
    mHandler.sendMessageDelayed(Message.obtain(null, MSG_PLAY, Integer.valueOf(0)), delayMillis);
  }

  public void playDelay(int loop, long delayMillis) {
    FELogger.d("SoundPlayer", "playDelay loop=" + loop + ", delay=" + delayMillis);
    mHandler.sendMessageDelayed(Message.obtain(null, MSG_PLAY, loop, 0), delayMillis);
  }

  /**
   * Pending plays and completion callbacks are dropped either way. Streams already playing are
   * stopped only when immediately is true; otherwise they run to their end.
   */
  public void stop(boolean immediately) {
    FELogger.d("SoundPlayer", "stop, immediately=" + immediately);

    mHandler.removeMessages(MSG_PLAY);
    mHandler.removeMessages(MSG_COMPLETE);

    if (immediately) {
      mHandler.sendEmptyMessage(MSG_STOP);
    }
  }

  public void release() {
    FELogger.d("SoundPlayer", "release");

    mHandlerThread.quit();
    mSoundPool.release();
  }

  /**
   * Returns the length in milliseconds. It tries MediaPlayer first, then the file's duration
   * metadata, and returns 0 if both fail.
   */
  public static int getSoundDuration(String path) {
    int duration = 0;
    try {
      MediaPlayer player = new MediaPlayer();
      try {
        player.setDataSource(path);
        player.prepare();
        duration = player.getDuration();
      } finally {
        player.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
      try {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationStr;
        try {
          retriever.setDataSource(path);
          durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
          retriever.release();
        }
        duration = Integer.parseInt(durationStr);
      } catch (Exception ex) {
        ex.printStackTrace();
        duration = 0;
      }
    }
    return duration;
  }
}
