package com.velbeno.gifshow.magicemoji;

import com.velbeno.gifshow.magicemoji.filter.CameraEventListener;

/**
 * Notified when a filter appears or disappears.
 */
public interface FilterListener {

    /**
     * The given effect appears
     */
    void onFilterAppear(CameraEventListener controller);

    /**
     * The given effect disappears
     */
    void onFilterDisappear(CameraEventListener controller);
}
