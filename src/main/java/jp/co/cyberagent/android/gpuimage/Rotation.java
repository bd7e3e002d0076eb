package jp.co.cyberagent.android.gpuimage;

/**
 * Clockwise image rotation in steps of 90 degrees.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }

    /**
     * Takes degrees; 360 is the same as 0, and any value that is not a multiple of 90 throws.
     */
    public static Rotation fromInt(int rotation) {
        switch (rotation % 360) {
            case 0:
                return NORMAL;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                throw new IllegalStateException(rotation + " is an unknown rotation. Needs to be either 0, 90, 180 or 270!");
        }
    }
}
