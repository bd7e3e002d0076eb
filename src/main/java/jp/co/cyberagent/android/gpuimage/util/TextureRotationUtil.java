/*
 * Builds and rewrites the eight-float texture coordinate arrays that go with the full-screen quad
 * in CUBE_VERTICES, and copies them into direct, native-order FloatBuffers for GL. applyRotation
 * rotates by quarter turns with rotate90 and then optionally mirrors with flipHorizontal and
 * flipVertical. It returns new arrays when any step applies and the input array itself when none
 * does. The buffer helpers wrap or unwrap that result.
 */
package jp.co.cyberagent.android.gpuimage.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class TextureRotationUtil {
    /**
     * Corners follow CUBE_VERTICES: bottom-left, bottom-right, top-left, top-right.
     * TEXTURE_FLIPPED has the same corners with v swapped between 0 and 1.
     */
    public static final float[] TEXTURE_NO_ROTATION = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
    public static final float[] TEXTURE_FLIPPED = new float[]{0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F};
    public static final float[] CUBE_VERTICES = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};

    public TextureRotationUtil() {
    }

    public static FloatBuffer createTextureBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotatedTex = applyRotation(TEXTURE_NO_ROTATION, rotation, flipHorizontal, flipVertical);
        // The buffer is direct memory with four bytes per float in native order, as GL buffer
        // arguments require. Its position is reset to 0 after the put so GL reads from the first
        // float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(rotatedTex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(rotatedTex)).position(0);
        return buffer;
    }

    public static FloatBuffer transformTextureBuffer(FloatBuffer buffer, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] float_buffer = toFloatArray(buffer);
        float[] rotatedTex = applyRotation(float_buffer, rotation, flipHorizontal, flipVertical);
        return toFloatBuffer(rotatedTex);
    }

    public static FloatBuffer toFloatBuffer(float[] floats) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(floats.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(floats)).position(0);
        return buffer;
    }

    /**
     * Always copies exactly eight floats from the current position, so a shorter buffer throws
     * BufferUnderflowException. The position is then rewound to 0.
     */
    public static float[] toFloatArray(FloatBuffer buffer) {
        float[] floats = new float[8];
        ((Buffer) buffer.get(floats, 0, floats.length)).position(0);
        return floats;
    }

    /**
     * clear resets the position, and the limit to capacity, before the put, so rotatedTex must fit
     * within the capacity.
     */
    public static void updateBuffer(FloatBuffer buffer, float[] rotatedTex) {
        ((Buffer) buffer).clear();
        ((Buffer) buffer.put(rotatedTex)).position(0);
    }

    public static float[] applyRotation(float[] texCoords, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // The cases fall through: ROTATION_270 applies rotate90 three times, ROTATION_180 twice,
        // ROTATION_90 once, and any other value not at all. The flips come after rotation,
        // horizontal first.
        switch(rotation) {
            case ROTATION_270:
                texCoords = rotate90(texCoords);
            case ROTATION_180:
                texCoords = rotate90(texCoords);
            case ROTATION_90:
                texCoords = rotate90(texCoords);
        }

        if(flipHorizontal) {
            texCoords = flipHorizontal(texCoords);
        }

        if(flipVertical) {
            texCoords = flipVertical(texCoords);
        }

        return texCoords;
    }

    /**
     * Moves each corner's coordinate one step around the quad. From TEXTURE_NO_ROTATION it yields
     * {0,1, 0,0, 1,1, 1,0}, so the bottom-left vertex now samples texture (0,1).
     */
    public static float[] rotate90(float[] texCoords) {
        float[] rotatedTex = new float[]{texCoords[4], texCoords[5], texCoords[0], texCoords[1], texCoords[6], texCoords[7], texCoords[2], texCoords[3]};
        return rotatedTex;
    }

    public static float[] flipHorizontal(float[] texCoords) {
        float[] rotatedTex = new float[]{invertCoordinate(texCoords[0]), texCoords[1], invertCoordinate(texCoords[2]), texCoords[3], invertCoordinate(texCoords[4]), texCoords[5], invertCoordinate(texCoords[6]), texCoords[7]};
        return rotatedTex;
    }

    public static float[] flipVertical(float[] texCoords) {
        float[] rotatedTex = new float[]{texCoords[0], invertCoordinate(texCoords[1]), texCoords[2], invertCoordinate(texCoords[3]), texCoords[4], invertCoordinate(texCoords[5]), texCoords[6], invertCoordinate(texCoords[7])};
        return rotatedTex;
    }

    /**
     * Maps exactly 0 to 1 and every other value to 0, so it only mirrors coordinates of 0 or 1;
     * 0.5 would become 0.
     */
    private static float invertCoordinate(float coordinate) {
        return coordinate == 0.0F?1.0F:0.0F;
    }
}
