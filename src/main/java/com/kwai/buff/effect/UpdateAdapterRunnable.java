/*
 * Carries a list read by loadEffects to EffectFragment.updateAdapter; it is posted to the activity
 * handler, so the adapter's items are replaced there and not on the pool thread.
 */
package com.kwai.buff.effect;

import java.util.List;

final class UpdateAdapterRunnable implements Runnable {

    private final EffectFragment fragment;
    private final List list;

    private UpdateAdapterRunnable(EffectFragment fragment, List list) {
        this.fragment = fragment;
        this.list = list;
    }

    public static Runnable create(EffectFragment fragment, List list) {
        return new UpdateAdapterRunnable(fragment, list);
    }

    @Override public void run() {
        fragment.updateAdapter(list);
    }
}
