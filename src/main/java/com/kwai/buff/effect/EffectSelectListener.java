/*
 * Receives the chosen effect's local path, or an empty string for none.
 */
package com.kwai.buff.effect;

public interface EffectSelectListener {
    public void onEffectSelected(String path);
}
