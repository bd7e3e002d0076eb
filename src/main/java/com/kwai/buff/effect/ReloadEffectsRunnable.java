/*
 * Runs EffectFragment.reloadEffects, the first list load that initViews submits to the IO pool
 * once the adapter exists.
 */
package com.kwai.buff.effect;

final class ReloadEffectsRunnable implements Runnable {

    private final EffectFragment fragment;

    private ReloadEffectsRunnable(EffectFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(EffectFragment fragment) {
        return new ReloadEffectsRunnable(fragment);
    }

    @Override public void run() {
        fragment.reloadEffects();
    }
}
