package com.velbeno.gifshow.magicemoji;

import jp.co.cyberagent.android.gpuimage.a_2;

/**
 * Start and stop each receive the audio object they concern.
 */
public interface AudioStateListener {
    void onAudioStart(a_2 bgm);
    void onAudioStop(a_2 bgm);
}
