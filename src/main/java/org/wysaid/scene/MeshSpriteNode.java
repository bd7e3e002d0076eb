/*
 * Draws a mesh that maps a face region of the view onto a slot in this node, after the node's own
 * rendering. drawable2 holds either a mesh made by setRegion or the atlas made by setAtlas, and
 * switching from one to the other releases the old one. Setters store the face points, destination
 * rectangle, texture unit and view size; render uses them each frame to size and place the mesh.
 */
package org.wysaid.scene;

import android.opengl.GLES20;

import org.wysaid.geometry.TexCoords;
import org.wysaid.mesh.Atlas;
import org.wysaid.mesh.MeshMappingUtil;
import org.wysaid.sprite.BlankSource;

public class MeshSpriteNode extends SceneNode {
    /**
     * Holds the atlas itself when setAtlas made one, so comparing it with atlas tells which kind
     * is active.
     */
    private MeshMappingUtil drawable2;

    public MeshSpriteNode(float width, float height) {
        super(new BlankSource(), width, height);
    }

    public void setRegion(int textureId, float[] regionCoords, float width, float height) {
        // Switching away from the atlas releases it; a mesh from an earlier setRegion is reused.
        if(drawable2 == atlas || drawable2 == null) {
            if(atlas != null) {
                atlas.release();
                atlas = null;
            }

            drawable2 = MeshMappingUtil.create(32);
        }

        // Example: region (10, 20, 50, 80) on a 100 by 200 node gives a 40 by 60 mask centred at
        // (0.3, 0.25).
        float w = regionCoords[2] - regionCoords[0];
        float h = regionCoords[3] - regionCoords[1];
        float cx = (regionCoords[0] + regionCoords[2]) * 0.5f;
        float cy = (regionCoords[1] + regionCoords[3]) * 0.5f;

        drawable2.setMaskTexture(textureId, w, h, cx / width, cy / height, width, height);
        drawable2.setOwnsMaskTexture(false);
        drawable2.setSrcFaceStep(viewWidth, viewHeight);
        drawable2.setDstFaceStep(originX, originY);
    }

    private TexCoords[] frames;
    private Atlas atlas;
    private int viewWidth, viewHeight;
    private float[] regionCoords, texCoords;
    private int textureUnit;

    public void setAtlas(Atlas.AtlasEntry entry, TexCoords[] frames) {
        this.frames = frames;

        // The first call replaces any setRegion mesh with a new atlas; later calls only swap its
        // entry.
        if(this.atlas == null) {
            this.atlas = Atlas.createAtlas(32);

            if(drawable2 != null) {
                drawable2.release();
            }

            drawable2 = atlas;
        }

        atlas.setAtlasEntry(entry);
        atlas.setFrameIndex(0);

        drawable2.setOwnsMaskTexture(false);
        drawable2.setSrcFaceStep(viewWidth, viewHeight);
        drawable2.setDstFaceStep(originX, originY);
    }

    /**
     * atlas is used unchecked here, so setAtlas must have run first.
     */
    public void setFrameIndex(int index) {
        atlas.setFrameIndex(index);
    }

    @Override
    protected void seekToFrame(int frameIndex) {
        if(atlas == null || this.frames == null) {
            return;
        }

        setFrameIndex(frameIndex);

        // Allocated once, then overwritten in place, even when the array came from setTexCoords or
        // setRegionCoords.
        if (this.texCoords == null)
            this.texCoords = new float[4];

        this.texCoords[0] = this.frames[frameIndex].left;
        this.texCoords[1] = this.frames[frameIndex].top;
        this.texCoords[2] = this.frames[frameIndex].right;
        this.texCoords[3] = this.frames[frameIndex].bottom;
    }

    @Override
    public void setLayout(float centerX, float centerY, float width, float height) {
        super.setLayout(centerX, centerY, width, height);
        if(drawable2 != null) {
            drawable2.setDstFaceStep(centerX, centerY);
        }
    }

    public void setTexCoords(float[] texCoords) {
        this.texCoords = texCoords;
    }

    public void setRegionCoords(float[] coords) {
        // The face slot in node coordinates: the destination, as the atlas frames give it in
        // seekToFrame.
        this.texCoords = coords;
    }  // left, top, right, bottom

    /**
     * Two face points in view pixels as x, y pairs: the source. Null stops the mesh draw.
     */
    public void setFacePoints(float[] points) {
        this.regionCoords = points;
    }

    public void setTextureUnit(int textureUnit) {
        this.textureUnit = textureUnit;
    }

    /**
     * An existing mesh gets the new size as well, so this works before or after setRegion and
     * setAtlas.
     */
    public void setViewSize(int width, int height) {
        if(drawable2 != null) {
            drawable2.setSrcFaceStep(width, height);
        }

        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public void render() {
        super.render();
        markDirty();
        // With buffer 0 bound, later draws that use client-side vertex arrays read from memory,
        // not from a bound buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void markDirty() {
        if (regionCoords == null || texCoords == null || drawable2 == null) return;
        float[] r = regionCoords;
        float[] t = transformPoints(texCoords);
        float rw = r[2] - r[0], rh = r[3] - r[1];
        float tw = t[2] - t[0], th = t[3] - t[1];

        drawable2.setSrcUpDir(rw, rh);
        drawable2.setDstUpDir(-tw, th);
        // Centres are normalized, the source by view size and the destination by originX and
        // originY; e.g., points (100, 200, 300, 400) in a 1000 by 800 view give (0.2, 0.375).
        drawable2.render(textureUnit, (r[0] + r[2]) * 0.5f / viewWidth, (r[1] + r[3]) * 0.5f / viewHeight,
                (t[0] + t[2]) * 0.5f / originX, (t[1] + t[3]) * 0.5f / originY);
    }

    @Override
    public void release() {
        super.release();
        if (drawable2 != null) {
            drawable2.release();
        }
    }
}
