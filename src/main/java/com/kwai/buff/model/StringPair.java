/*
 * Pairs a name and value string, both final; the constructor accepts null.
 */
package com.kwai.buff.model;

public class StringPair {
    public final String name;
    public final String value;

    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
