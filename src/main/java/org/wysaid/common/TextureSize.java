package org.wysaid.common;

/**
 * The program and vertex buffer pair that sprites of one class share. Either may be null, in which
 * case the sprite makes its own.
 */
public class TextureSize {

    public final ProgramObject first;
    public final VertexBufferObject second;

    public TextureSize(ProgramObject first, VertexBufferObject second) {
        this.first = first;
        this.second = second;
    }
}
