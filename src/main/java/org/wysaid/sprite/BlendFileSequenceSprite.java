package org.wysaid.sprite;

import org.wysaid.common.ProgramObject;
import org.wysaid.nativePort.CGENativeLibrary;

/**
 * The file-sequence sprite drawn with a blend mode, as BlendMultiSheetSprite is for
 * MultiSheetSprite.
 */
public class BlendFileSequenceSprite extends FileSequenceSprite {

    private BlendFileSequenceSprite(float width, float height) {
        super(width, height, null, false);
    }

    /**
     * Create with the given blend mode. Returns null when the program fails to build.
     */
    public static FileSequenceSprite create(float width, float height, CGENativeLibrary.TextureBlendMode mode, boolean flipY) {
        BlendFileSequenceSprite sprite = new BlendFileSequenceSprite(width, height);
        if (flipY) {
            sprite.setFlipScale(1.0f, -1.0f);
        }
        ProgramObject program = BlendMultiSheetSprite.createBlendProgram(mode);
        if (program == null || !sprite.setup(program, null)) {
            return null;
        }
        sprite.ownsProgram = true;
        return sprite;
    }
}
