/*
 * Forwards each click to EffectFragment.onActionClick; the fragment attaches it to its root view,
 * where a click posts an EffectFragmentHolder event.
 */
package com.kwai.buff.effect;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {

    private final EffectFragment fragment;

    private ActionClickListener(EffectFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(EffectFragment fragment) {
        return new ActionClickListener(fragment);
    }

    @Override public void onClick(View view) {
        fragment.onActionClick(view);
    }
}
