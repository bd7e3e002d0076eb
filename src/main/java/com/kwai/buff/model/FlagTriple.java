/*
 * Bundles three boolean flags set once in the constructor; all three fields are final, so they
 * never change afterwards.
 */
package com.kwai.buff.model;

public class FlagTriple {
    public final boolean flagOne;
    public final boolean flagTwo;
    public final boolean flagThree;

    public FlagTriple(boolean flagOne, boolean flagTwo, boolean flagThree) {
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
    }
}
