package org.wysaid.sprite;

import org.wysaid.common.ProgramObject;
import org.wysaid.common.VertexBufferObject;
import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.TextureHolder;

/**
 * A sprite sheet: the texture (or its region) is a grid of columns x rows cells holding count
 * frames in row-major order, and one cell is drawn at its pixel size.
 */
public class TextureSprite extends AnimatedSprite {

    protected int columns = 1;
    protected int rows = 1;
    protected int count = 1;

    protected TextureSprite(TextureHolder texture, TexCoords region, boolean flipY) {
        super(texture, flipY);
        this.region = region;
    }

    public static TextureSprite create(TextureHolder texture, TexCoords region, boolean flipY) {
        return create(texture, region, null, null, flipY);
    }

    /**
     * Returns null when the program fails to build.
     */
    public static TextureSprite create(TextureHolder texture, TexCoords region, ProgramObject program, VertexBufferObject buffer, boolean flipY) {
        TextureSprite sprite = new TextureSprite(texture, region, flipY);
        return sprite.setup(program, buffer) ? sprite : null;
    }

    public void setGrid(int columns, int rows, int count) {
        this.columns = columns;
        this.rows = rows;
        this.count = count;
    }

    public void setStartFrame(int index) {
        setFrameIndex(index);
    }

    @Override
    public int getFrameCount() {
        return count;
    }

    /**
     * The grid cell of the current frame.
     */
    protected int currentCell() {
        return frameIndex;
    }

    @Override
    protected float getDrawWidth() {
        return super.getDrawWidth() / columns;
    }

    @Override
    protected float getDrawHeight() {
        return super.getDrawHeight() / rows;
    }

    @Override
    protected float[] getTexRect() {
        float[] rect = super.getTexRect();
        int cell = currentCell();
        float cellW = rect[2] / columns;
        float cellH = rect[3] / rows;
        return new float[]{rect[0] + (cell % columns) * cellW, rect[1] + (cell / columns) * cellH, cellW, cellH};
    }
}
