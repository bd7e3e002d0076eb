/*
 * Declares a single callback that receives a GPUImageFilter instance.
 */
package com.velbeno.gifshow.magicemoji;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public interface AudioReadyListener {
    void onAudioReady(GPUImageFilter bgm);
}
