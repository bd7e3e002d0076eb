/*
 * Calls EffectFragment.refreshAdapter; onEvent posts it to the activity handler after changing
 * item statuses, so rows redraw with the new state.
 */
package com.kwai.buff.effect;

final class RefreshAdapterRunnable implements Runnable {

    private final EffectFragment fragment;

    private RefreshAdapterRunnable(EffectFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(EffectFragment fragment) {
        return new RefreshAdapterRunnable(fragment);
    }

    @Override public void run() {
        fragment.refreshAdapter();
    }
}
