package com.velbeno.plugin.magicemoji.filter;

import com.velbeno.gifshow.magicemoji.FilterListener;
import com.velbeno.gifshow.magicemoji.filter.CameraEventListener;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.util.SoundPlayer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A sound effect tied to the entry's trigger: it plays each time the entry appears and stops when
 * it disappears. The frame passes through unchanged.
 */
public class SoundFilter extends GPUImageFilter implements FilterListener {
    private final String mSoundPath;
    private final int mLoop;
    private SoundPlayer mPlayer;

    public SoundFilter(String soundPath, int loop) {
        mSoundPath = soundPath;
        mLoop = loop;
    }

    /**
     * The sound is dir/name/<config sound>; null without a config.
     */
    public static SoundFilter create(String dir, String name, MagicEmojiConfig.SoundConfig config) {
        if (config == null) {
            return null;
        }
        return new SoundFilter(dir + "/" + name + "/" + config.mSoundName, config.mLoop);
    }

    @Override
    public void onInit() {
        super.onInit();
        if (mPlayer == null) {
            mPlayer = new SoundPlayer(mSoundPath);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onFilterAppear(CameraEventListener controller) {
        if (mPlayer != null) {
            mPlayer.play(mLoop);
        }
    }

    @Override
    public void onFilterDisappear(CameraEventListener controller) {
        if (mPlayer != null) {
            mPlayer.stop(true);
        }
    }
}
