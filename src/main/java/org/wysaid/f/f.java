package org.wysaid.f;

import java.util.Vector;

import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.sprite.TextureSprite;

/**
 * A sprite sheet spread over several textures: each sheet (a) holds its own grid, and the frames
 * of all sheets play in one sequence, or in an order of the caller's (where a null entry draws
 * nothing). The holder given at creation tracks the sheet of the current frame. The name is the
 * one its callers use; the tree has no other.
 */
public class f extends TextureSprite {

    /**
     * A sheet: texture a of b x c pixels, a grid of d columns and e rows, holding f frames.
     */
    public static class a {
        public int a;
        public int b;
        public int c;
        public int d;
        public int e;
        public int f;
        /**
         * The grid cell of a frame entry (see q()).
         */
        int cell;
    }

    private Vector<a> sheets = new Vector<>();
    private Vector<a> frames = new Vector<>();
    private Vector<a> order = frames;

    protected f(TextureHolder holder, TexCoords region, boolean flipY) {
        super(holder, region, flipY);
    }

    /**
     * Create, with its own program and buffer. Returns null when the program fails to build.
     */
    public static f a(TextureHolder holder, TexCoords region, boolean flipY) {
        f sprite = new f(holder, region, flipY);
        return sprite.setup(null, null) ? sprite : null;
    }

    /**
     * Sets the sheets; the frames become every cell of every sheet in turn, played in that order.
     */
    public void b(Vector<a> sheets) {
        this.sheets = sheets;
        frames = new Vector<>();
        for (a sheet : sheets) {
            for (int i = 0; i < sheet.f; ++i) {
                a frame = new a();
                frame.a = sheet.a;
                frame.b = sheet.b;
                frame.c = sheet.c;
                frame.d = sheet.d;
                frame.e = sheet.e;
                frame.f = sheet.f;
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
    public Vector<a> q() {
        return frames;
    }

    /**
     * The sheets.
     */
    public Vector<a> r() {
        return sheets;
    }

    /**
     * The play order: entries of q(), or null for a frame with nothing drawn.
     */
    public void a(Vector<a> order) {
        this.order = order;
        setFrameIndex(0);
    }

    @Override
    public int getFrameCount() {
        return order.size();
    }

    private a currentFrame() {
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
        a frame = currentFrame();
        texture.textureId = frame.a;
        texture.textureWidth = frame.b;
        texture.textureHeight = frame.c;
        columns = frame.d;
        rows = frame.e;
        super.prepareToDraw();
    }

    @Override
    public void render() {
        if (hasFrame()) {
            super.render();
        }
    }
}
