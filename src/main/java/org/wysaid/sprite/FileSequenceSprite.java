package org.wysaid.sprite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

import org.wysaid.common.TextureUtils;
import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.TextureHolder;

/**
 * A sprite whose frames are image files, decoded into its texture when the frame is drawn and
 * drawn at the size given at creation. An order of file indices replaces the plain sequence; a
 * negative index draws nothing.
 */
public class FileSequenceSprite extends AnimatedSprite {

    private final float width;
    private final float height;
    private Vector<String> files = new Vector<>();
    private Vector<Integer> order;
    private int loadedFile = -1;

    protected FileSequenceSprite(float width, float height, TexCoords region, boolean flipY) {
        super(new TextureHolder(0, (int) width, (int) height, true), flipY);
        this.width = width;
        this.height = height;
        this.region = region;
    }

    /**
     * Create, with its own program and buffer. Returns null when the program fails to build.
     */
    public static FileSequenceSprite create(float width, float height, TexCoords region, boolean flipY) {
        FileSequenceSprite sprite = new FileSequenceSprite(width, height, region, flipY);
        return sprite.setup(null, null) ? sprite : null;
    }

    /**
     * The frame files, played in this order unless setFileOrder() gives another.
     */
    public void setFiles(Vector<String> files) {
        this.files = files;
        order = null;
        setFrameIndex(0);
    }

    /**
     * The play order as indices into the files.
     */
    public void setFileOrder(Vector<Integer> order) {
        this.order = order;
        setFrameIndex(0);
    }

    @Override
    public int getFrameCount() {
        return order != null ? order.size() : files.size();
    }

    private int currentFile() {
        if (frameIndex < 0 || frameIndex >= getFrameCount()) {
            return -1;
        }
        return order != null ? order.get(frameIndex) : frameIndex;
    }

    @Override
    public boolean hasFrame() {
        int file = currentFile();
        return file >= 0 && file < files.size();
    }

    @Override
    protected float getDrawWidth() {
        return width;
    }

    @Override
    protected float getDrawHeight() {
        return height;
    }

    @Override
    public void prepareToDraw() {
        int file = currentFile();
        if (file != loadedFile) {
            loadedFile = file;
            Bitmap bmp = BitmapFactory.decodeFile(files.get(file));
            if (bmp != null) {
                if (texture.textureId != 0) {
                    TextureUtils.deleteTexture(texture.textureId);
                }
                texture.textureId = TextureUtils.loadTexture(bmp);
                texture.textureWidth = bmp.getWidth();
                texture.textureHeight = bmp.getHeight();
                bmp.recycle();
            }
        }
        super.prepareToDraw();
    }

    @Override
    public void render() {
        if (hasFrame()) {
            super.render();
        }
    }
}
