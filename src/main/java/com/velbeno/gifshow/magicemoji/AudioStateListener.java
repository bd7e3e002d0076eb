/*
 * Declares start and stop callbacks, each receiving a GPUImageFilter.
 */
package com.velbeno.gifshow.magicemoji;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public interface AudioStateListener {
    void onAudioStart(GPUImageFilter bgm);
    void onAudioStop(GPUImageFilter bgm);
}
