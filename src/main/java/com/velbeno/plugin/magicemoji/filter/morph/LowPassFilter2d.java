package com.velbeno.plugin.magicemoji.filter.morph;

import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;

/**
 * Smooths a point over frames: each new value moves the output 1 - 1/ratio of the way towards it,
 * so ratio (at least 1) lets more jitter through the larger it is. The first value after clear is
 * taken as it is.
 */
public class LowPassFilter2d {
    private final float mShare;
    private Tuple2 mLast;

    public LowPassFilter2d(float ratio) {
        mShare = 1 - 1 / ratio;
    }

    public Tuple2 filter(Tuple2 value) {
        if (mLast == null) {
            mLast = value.clone();
        } else {
            mLast = new Tuple2(mLast.x + (value.x - mLast.x) * mShare, mLast.y + (value.y - mLast.y) * mShare);
        }
        return mLast.clone();
    }

    public void clear() {
        mLast = null;
    }
}
