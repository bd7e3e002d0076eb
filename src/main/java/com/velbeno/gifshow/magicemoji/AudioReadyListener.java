package com.velbeno.gifshow.magicemoji;

import jp.co.cyberagent.android.gpuimage.a_2;

public interface AudioReadyListener {
    /**
     * Receives the audio object that has become ready.
     */
    void onAudioReady(a_2 bgm);
}
