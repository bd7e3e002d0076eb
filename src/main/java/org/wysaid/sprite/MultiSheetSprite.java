package org.wysaid.sprite;

import java.util.Vector;

import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.TextureHolder;

/**
 * A sprite sheet spread over several textures: each Sheet holds its own grid, and the frames
 * of all sheets play in one sequence, or in an order of the caller's (where a null entry draws
 * nothing). The holder given at creation tracks the sheet of the current frame.
 */
public class MultiSheetSprite extends TextureSprite {

    /**
     * A sheet: texture textureId of textureWidth x textureHeight pixels, a grid of columns by rows,
     * holding frameCount frames.
     */
    public static class Sheet {
        public int textureId;
        public int textureWidth;
        public int textureHeight;
        public int columns;
        public int rows;
        public int frameCount;
        /**
         * The grid cell of a frame entry (see getFrames()).
         */
        int cell;
    }

    private Vector<Sheet> sheets = new Vector<>();
    private Vector<Sheet> frames = new Vector<>();
    private Vector<Sheet> order = frames;

    protected MultiSheetSprite(TextureHolder holder, TexCoords region, boolean flipY) {
        super(holder, region, flipY);
    }

    /**
     * Create, with its own program and buffer. Returns null when the program fails to build.
     */
    public static MultiSheetSprite create(TextureHolder holder, TexCoords region, boolean flipY) {
        MultiSheetSprite sprite = new MultiSheetSprite(holder, region, flipY);
        return sprite.setup(null, null) ? sprite : null;
    }

    /**
     * Sets the sheets; the frames become every cell of every sheet in turn, played in that order.
     */
    public void setSheets(Vector<Sheet> sheets) {
        this.sheets = sheets;
        frames = new Vector<>();
        for (Sheet sheet : sheets) {
            for (int i = 0; i < sheet.frameCount; ++i) {
                Sheet frame = new Sheet();
                frame.textureId = sheet.textureId;
                frame.textureWidth = sheet.textureWidth;
                frame.textureHeight = sheet.textureHeight;
                frame.columns = sheet.columns;
                frame.rows = sheet.rows;
                frame.frameCount = sheet.frameCount;
                frame.cell = i;
                frames.add(frame);
            }
        }
        order = frames;
        setFrameIndex(0);
    }

    /**
     * One entry per frame of the sheets, in sheet order.
     */
    public Vector<Sheet> getFrames() {
        return frames;
    }

    /**
     * The sheets.
     */
    public Vector<Sheet> getSheets() {
        return sheets;
    }

    /**
     * The play order: entries of getFrames(), or null for a frame with nothing drawn.
     */
    public void setFrameOrder(Vector<Sheet> order) {
        this.order = order;
        setFrameIndex(0);
    }

    @Override
    public int getFrameCount() {
        return order.size();
    }

    private Sheet currentFrame() {
        return frameIndex >= 0 && frameIndex < order.size() ? order.get(frameIndex) : null;
    }

    @Override
    public boolean hasFrame() {
        return currentFrame() != null;
    }

    @Override
    protected int currentCell() {
        return currentFrame().cell;
    }

    @Override
    public void prepareToDraw() {
        Sheet frame = currentFrame();
        texture.textureId = frame.textureId;
        texture.textureWidth = frame.textureWidth;
        texture.textureHeight = frame.textureHeight;
        columns = frame.columns;
        rows = frame.rows;
        super.prepareToDraw();
    }

    @Override
    public void render() {
        if (hasFrame()) {
            super.render();
        }
    }
}
