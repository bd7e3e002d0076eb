package com.velbeno.gifshow.magicemoji;

/**
 * An interface represents the resettable/reusable objects.
 */
public interface Resettable {

    /**
     * Reset the internal state of this object.
     */
    void reset();
}
