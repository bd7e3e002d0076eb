package org.wysaid.a;

/**
 * A mutable four-component vector. The name is the one its callers use; the tree has no other.
 */
public class d {

    public float a;
    public float b;
    public float c;
    public float d;

    public d(float a, float b, float c, float d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
