package org.wysaid.mesh;

import org.wysaid.geometry.TexCoords;

/**
 * Mesh mapping whose mask is one frame of an atlas: a texture cut into a grid, with two reference
 * points per frame (left, top) and (right, bottom) in the pixels of the frame's cell.
 */
public class Atlas extends MeshMappingUtil {

    public static class AtlasEntry {
        int texture;
        int width;
        int height;
        int columns = 1;
        int rows = 1;
        TexCoords[] frames = new TexCoords[1];

        public AtlasEntry setTexture(int texture, int width, int height) {
            this.texture = texture;
            this.width = width;
            this.height = height;
            return this;
        }

        public AtlasEntry setGrid(int columns, int rows, int count) {
            this.columns = columns;
            this.rows = rows;
            frames = new TexCoords[count];
            return this;
        }

        public AtlasEntry setFrame(int index, TexCoords coords) {
            frames[index] = coords;
            return this;
        }
    }

    private AtlasEntry entry;

    protected Atlas() {
    }

    /**
     * Returns null when the shader fails to build.
     */
    public static Atlas createAtlas(int kpSize) {
        Atlas atlas = new Atlas();
        if (!atlas.init(kpSize)) {
            atlas.release();
            return null;
        }
        return atlas;
    }

    public static AtlasEntry create() {
        return new AtlasEntry();
    }

    public void setAtlasEntry(AtlasEntry entry) {
        this.entry = entry;
    }

    /**
     * Makes frame index the mask: its reference points give the mask's up direction and center,
     * which are normalized by the atlas size like the region of a single mask.
     */
    public void setFrameIndex(int index) {
        TexCoords coords = entry.frames[index];
        float cellW = (float) entry.width / entry.columns;
        float cellH = (float) entry.height / entry.rows;
        float cx = (index % entry.columns) * cellW + (coords.left + coords.right) * 0.5f;
        float cy = (index / entry.columns) * cellH + (coords.top + coords.bottom) * 0.5f;
        setMaskTexture(entry.texture, coords.right - coords.left, coords.bottom - coords.top,
                cx / entry.width, cy / entry.height, entry.width, entry.height);
    }
}
