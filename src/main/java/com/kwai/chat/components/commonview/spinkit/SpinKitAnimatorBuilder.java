/*
 * Collects keyframe fractions and integer values for Sprite properties, then builds one
 * ObjectAnimator that animates all of them on the target sprite. Each alpha, rotateX or rotateY
 * call checks array lengths and stores an IntValues entry keyed by property name. build turns each
 * entry into a PropertyValuesHolder of keyframes, then applies the duration, an infinite repeat
 * count and the interpolator. The chained setters take effect only if called before build.
 */
package com.kwai.chat.components.commonview.spinkit;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.util.Property;
import android.view.animation.Interpolator;

import com.kwai.chat.components.commonview.spinkit.sprite.Sprite;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sprite ObjectAnimatro Builder
 *
 */
public class SpinKitAnimatorBuilder {
    private Sprite target;
    private Interpolator interpolator;
    /**
     * -1 equals the animator's infinite repeat value.
     */
    private int repeatCount = -1; // forever
    private long duration = 2000;
    /**
     * Offset into fractions and values used for the first keyframe; with 0, the keyframes follow
     * the arrays in order.
     */
    private int startIndex = 0;// start index of values

    public SpinKitAnimatorBuilder(Sprite target) {
        this.target = target;
    }

    /**
     * Keyed by property name, so a second call for the same property replaces the first.
     */
    private Map<String, KeyframeValues> valueHolders = new HashMap<>();

    public SpinKitAnimatorBuilder alpha(float[] fraction, Integer... value) {
        addValues(fraction, Sprite.FIRST_PROPERTY, value);
        return this;
    }

    public SpinKitAnimatorBuilder rotateX(float[] fraction, Integer... value) {
        addValues(fraction, Sprite.SECOND_PROPERTY, value);
        return this;
    }

    public SpinKitAnimatorBuilder rotateY(float[] fraction, Integer... value) {
        addValues(fraction, Sprite.THIRD_PROPERTY, value);
        return this;
    }

    private void addValues(float[] fractions, Property property, Integer[] values) {
        checkLengths(fractions.length, values.length);
        valueHolders.put(property.getName(), new IntValues(fractions, property, values));
    }

    /**
     * Throws before anything is stored. Mismatched arrays therefore never reach build, which sizes
     * the keyframe array by fractions but loops over values.
     */
    private void checkLengths(int allLens, int valuesLens) {
        if (allLens != valuesLens) {
            throw new IllegalStateException(String.format(Locale.getDefault(), "The fractions.length must equal values.length, fraction.length[%d], values.length[%d]", allLens, valuesLens));
        }
    }

    class KeyframeValues<T> {
        Property property;
        T values[];
        float fractions[];

        public KeyframeValues(float[] fractions, Property property, T[] values) {
            this.fractions = fractions;
            this.property = property;
            this.values = values;
        }
    }

    class FloatValues extends KeyframeValues<Float> {
        protected FloatValues() {
            super(null, null, null);
        }
    }

    class IntValues extends KeyframeValues<Integer> {
        public IntValues(float[] fractions, Property property, Integer[] values) {
            super(fractions, property, values);
        }
    }


    public SpinKitAnimatorBuilder interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }


    public SpinKitAnimatorBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    @SuppressLint("WrongConstant")
    public ObjectAnimator build() {

        // One holder per stored property; HashMap order decides the holder order, which does not
        // matter because each holder drives a different property.
        PropertyValuesHolder[] holders = new PropertyValuesHolder[valueHolders.size()];
        int holderIndex = 0;
        for (Map.Entry<String, KeyframeValues> entry : valueHolders.entrySet()) {
            KeyframeValues value = entry.getValue();
            Keyframe keyframes[] = new Keyframe[value.fractions.length];
            float startFraction = value.fractions[startIndex];
            // Each fraction is shifted by the start fraction, and a negative result is wrapped by
            // adding the last fraction. Example with startIndex 0, fractions {0, 0.5, 1} and alpha
            // values {0, 255, 0}: the keyframes are (0, 0), (0.5, 255) and (1, 0).
            for (int i = startIndex; i < startIndex + value.values.length; i++) {
                int kFIndex = i - startIndex;
                int valueIndex = i % value.values.length;
                //first is always 0
                float fraction = value.fractions[valueIndex] - startFraction;
                if (fraction < 0) {
                    fraction += value.fractions[value.fractions.length - 1];
                }

                // The builder methods create only IntValues entries, so the int keyframe branch is
                // the one they reach.
                if (value instanceof IntValues) {
                    keyframes[kFIndex] = Keyframe.ofInt(fraction, ((Integer) value.values[valueIndex]).intValue());
                } else if (value instanceof FloatValues) {
                    keyframes[kFIndex] = Keyframe.ofFloat(fraction, ((Float) value.values[valueIndex]).floatValue());
                } else {
                    keyframes[kFIndex] = Keyframe.ofObject(fraction, value.values[valueIndex]);
                }

            }

            holders[holderIndex] = PropertyValuesHolder.ofKeyframe(value.property, keyframes);
            holderIndex++;
        }

        // The animator writes each frame's values into the target sprite through the stored
        // properties' set methods.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, holders);

        animator.setDuration(duration);
        animator.setRepeatCount(repeatCount);
        animator.setInterpolator(interpolator);

        return animator;
    }

}
