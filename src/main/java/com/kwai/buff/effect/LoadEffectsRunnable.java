/*
 * Runs EffectFragment.loadEffects, which onHiddenChanged submits to the IO pool each time the
 * fragment's visibility changes.
 */
package com.kwai.buff.effect;

final class LoadEffectsRunnable implements Runnable {

    private final EffectFragment fragment;

    private LoadEffectsRunnable(EffectFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(EffectFragment fragment) {
        return new LoadEffectsRunnable(fragment);
    }

    @Override public void run() {
        fragment.loadEffects();
    }
}
