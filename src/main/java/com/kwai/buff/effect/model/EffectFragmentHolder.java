/*
 * Mutable wrapper around a single EffectFragment reference held in a public field.
 */
package com.kwai.buff.effect.model;

import com.kwai.buff.effect.EffectFragment;

public class EffectFragmentHolder {

    public EffectFragment fragment;

    public EffectFragmentHolder(EffectFragment fragment) {
        this.fragment = fragment;
    }
}
