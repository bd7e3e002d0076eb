package org.wysaid.sprite;

import org.wysaid.common.ProgramObject;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.nativePort.CGENativeLibrary;

/**
 * The multi-sheet sprite drawn with a blend mode against the texture bound on unit 1, which holds
 * what is under the sprite at the same viewport position.
 */
public class BlendMultiSheetSprite extends MultiSheetSprite {

    /**
     * Blend functions in the order of CGENativeLibrary.TextureBlendMode. The sprite colour is
     * un-premultiplied, blended, then mixed over the background by its alpha.
     */
    private static final String BLEND_FSH = "" +
            "precision mediump float;\n" +
            "varying vec2 texCoord;\n" +
            "varying vec2 bgCoord;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D blendTexture;\n" +
            "uniform float alpha;\n" +
            "uniform int blendMode;\n" +
            "vec3 screen(vec3 d, vec3 s) { return 1.0 - (1.0 - d) * (1.0 - s); }\n" +
            "vec3 blend(vec3 d, vec3 s)\n" +
            "{\n" +
            "   if (blendMode == 0) return s;\n" +
            "   if (blendMode == 1) return d * s;\n" +
            "   if (blendMode == 2) return min(d, s);\n" +
            "   if (blendMode == 3) return 1.0 - min((1.0 - d) / max(s, 0.001), 1.0);\n" +
            "   if (blendMode == 4) return max(d + s - 1.0, 0.0);\n" +
            "   if (blendMode == 5) return max(d, s);\n" +
            "   if (blendMode == 6) return screen(d, s);\n" +
            "   if (blendMode == 7) return min(d / max(1.0 - s, 0.001), 1.0);\n" +
            "   if (blendMode == 8) return mix(2.0 * d * s, screen(d, 2.0 * s - 1.0), step(0.5, d));\n" +
            "   if (blendMode == 9) return (1.0 - 2.0 * s) * d * d + 2.0 * s * d;\n" +
            "   return mix(2.0 * d * s, screen(d, 2.0 * s - 1.0), step(0.5, s));\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "   vec4 src = texture2D(inputImageTexture, texCoord);\n" +
            "   vec3 dst = texture2D(blendTexture, bgCoord).rgb;\n" +
            "   vec3 s = src.a > 0.0 ? src.rgb / src.a : vec3(0.0);\n" +
            "   gl_FragColor = vec4(mix(dst, blend(dst, s), src.a * alpha), 1.0);\n" +
            "}";

    private BlendMultiSheetSprite(TextureHolder holder, boolean flipY) {
        super(holder, null, flipY);
    }

    /**
     * Create with the given blend mode. Returns null when the program fails to build.
     */
    public static MultiSheetSprite create(TextureHolder holder, CGENativeLibrary.TextureBlendMode mode, boolean flipY) {
        BlendMultiSheetSprite sprite = new BlendMultiSheetSprite(holder, flipY);
        ProgramObject program = createBlendProgram(mode);
        if (program == null || !sprite.setup(program, null)) {
            return null;
        }
        sprite.ownsProgram = true;
        return sprite;
    }

    static ProgramObject createBlendProgram(CGENativeLibrary.TextureBlendMode mode) {
        ProgramObject program = createProgram(BLEND_FSH);
        if (program != null) {
            program.bind();
            program.setUniform1i("blendTexture", 1);
            program.setUniform1i("blendMode", mode.ordinal());
        }
        return program;
    }
}
