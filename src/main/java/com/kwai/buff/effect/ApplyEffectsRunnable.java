/*
 * Carries a list read by reloadEffects to EffectFragment.applyEffects; it is posted to the
 * activity handler, so the adapter's items are replaced there and not on the pool thread.
 */
package com.kwai.buff.effect;

import java.util.List;

final class ApplyEffectsRunnable implements Runnable {

    private final EffectFragment fragment;
    private final List list;

    private ApplyEffectsRunnable(EffectFragment fragment, List list) {
        this.fragment = fragment;
        this.list = list;
    }

    public static Runnable create(EffectFragment fragment, List list) {
        return new ApplyEffectsRunnable(fragment, list);
    }

    @Override public void run() {
        fragment.applyEffects(list);
    }
}
