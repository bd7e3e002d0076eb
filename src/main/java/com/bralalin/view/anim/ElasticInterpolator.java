/*
 * Turns animation progress into a decaying wobble around 1: input 0 gives 0, input 1 gives about
 * 0.999.
 */
package com.bralalin.view.anim;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return
                (float) (Math.pow(2, -10 * input)
                        * Math.sin((input - 0.5f / 4) * (2 * Math.PI) / 0.5f) + 1);
    }

}
