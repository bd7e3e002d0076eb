package org.wysaid.f;

import org.wysaid.common.ProgramObject;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.sprite.FileSequenceSprite;

/**
 * The file-sequence sprite drawn with a blend mode, as g is for f. The name is the one its
 * callers use; the tree has no other.
 */
public class i extends FileSequenceSprite {

    private i(float width, float height) {
        super(width, height, null, false);
    }

    /**
     * Create with the given blend mode. Returns null when the program fails to build.
     */
    public static FileSequenceSprite b(float width, float height, CGENativeLibrary.TextureBlendMode mode, boolean flipY) {
        i sprite = new i(width, height);
        if (flipY) {
            sprite.setFlipScale(1.0f, -1.0f);
        }
        ProgramObject program = g.createBlendProgram(mode);
        if (program == null || !sprite.setup(program, null)) {
            return null;
        }
        sprite.ownsProgram = true;
        return sprite;
    }
}
