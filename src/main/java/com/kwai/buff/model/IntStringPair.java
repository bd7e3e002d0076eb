/*
 * Holds a public, reassignable int code and String message set together.
 */
package com.kwai.buff.model;

public class IntStringPair {
    public int code;
    public String message;

    public IntStringPair(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
