/*
 * Plain pair of an int effect id and a string name, both public and mutable.
 */
package com.kwai.buff.effect.model;

public class EffectInfo {
    public int effectId;
    public String effectName;


    public EffectInfo(int effectId, String effectName) {
        this.effectId = effectId;
        this.effectName = effectName;
    }
}
