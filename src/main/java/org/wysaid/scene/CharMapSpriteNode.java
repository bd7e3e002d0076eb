/*
 * Lays out a string as a row of glyph nodes, each a sprite showing one cell of a grid texture. The
 * constructor reads the grid shape from the character map. setText frees all pooled glyph nodes,
 * then claims one per known character, sets its cell and places it in its slot. Pooled nodes live
 * across setText calls and are released with this node.
 */
package org.wysaid.scene;

import java.util.HashMap;
import java.util.Map;

import org.wysaid.animation.Animation2;
import org.wysaid.animation.AnimationTarget;
import org.wysaid.common.TextureSize;
import org.wysaid.logging.Logger;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.sprite.BlankSource;
import org.wysaid.sprite.TextureSprite;

/*
Description: CharMapSpriteNode renders text as sprites cut from a character map texture.
    Characters missing from the character map are skipped and not drawn.
*/
public class CharMapSpriteNode extends SceneNode {
    private TextureHolder renderer;
    // value true marks a node that is free for reuse
    private Map<SceneNode, Boolean> charNodes = new HashMap<SceneNode, Boolean>();
    private String charMap;
    private float charSpacing;
    private float lineHeight;
    private float cellWidth, cellHeight;
    private int columnCount = 0, rowCount = 1;
    private TextureSize texture;

    public CharMapSpriteNode(TextureHolder renderer, String charsmap, float charSpacing, float lineHeight, TextureSize texBmp) {
        super(new BlankSource(), 0, 0);
        this.charSpacing = charSpacing;
        this.lineHeight = lineHeight;
        // A null size is replaced so texture.first and texture.second can still be read when
        // sprites are built.
        this.texture = texBmp != null ? texBmp : new TextureSize(null, null);
        StringBuilder lines = new StringBuilder(charsmap.length());

        // Newlines start rows and are dropped, and only first-row characters count as columns, so
        // an index into charMap is a row-major cell; e.g., "ABC\nDEF" gives 3 columns and 2 rows,
        // with 'E' at index 4, in row 1, column 1.
        for (int i = 0, s = charsmap.length(); i < s; ++i) {
            if (charsmap.charAt(i) == '\n') {
                rowCount++;
            } else {
                if (rowCount == 1) columnCount++;
                lines.append(charsmap.charAt(i));
            }
        }

        charMap = lines.toString();

        this.renderer = renderer;

        this.cellWidth = this.renderer.textureWidth / columnCount;
        this.cellHeight = this.renderer.textureHeight / rowCount;
        setHeight(lineHeight);
    }

    public void setChannel(int textureId) {
        if (renderer != null) {
            renderer.textureId = textureId;
        }
    }

    /**
     * Claims a glyph node: the first free pooled node, resized and marked in use, or else a new
     * sprite node.
     */
    private SceneNode markDirty() {
        for (Map.Entry<SceneNode, Boolean> e : charNodes.entrySet()) {
            // HashMap iteration order is unspecified, so which free node gets reused is arbitrary.
            if (!e.getValue()) continue;
            SceneNode node = e.getKey();
            node.setWidth(this.charSpacing);
            node.setHeight(this.lineHeight);
            node.updateScale(this.cellWidth, this.cellHeight);
            e.setValue(false);
            return e.getKey();
        }

        // so we have to create

        TextureSprite sprite = TextureSprite.create(renderer, null, texture.first, texture.second, false);
        // The sprite shows the single cell chosen by setFrameIndex and does not step frames by
        // itself.
        sprite.setGrid(columnCount, rowCount, charMap.length());
        sprite.setAutoPlay(false);

        SceneNode node = new SceneNode(sprite, charSpacing, lineHeight);
        node.updateScale(cellWidth, cellHeight);
        // Glyphs hang from their top left corner, so each sits in its slot of the text box.
        node.setHotspot(-1.f, -1.f);
        charNodes.put(node, false);
        return node;
    }

    /**
     * Marks every pooled node free before setText claims nodes again.
     */
    private void updateTransform() {
        for (Map.Entry<SceneNode, Boolean> e : charNodes.entrySet()) {
            e.setValue(true);
        }
    }

    public void setText(String text) {
        updateTransform();
        removeAllChildren();

        int len = text.length();
        setWidth(len * charSpacing);

        for (int i = 0; i < len; ++i) {
            char c = text.charAt(i);
            int index = charMap.indexOf(c);
            if (index < 0) {
                //invalid char, skip
                Logger.error("libCGE_java", "CharMapSpriteNode invalid char: " + c + " ,charMap = " + charMap);
                continue;
            }

            SceneNode node = markDirty();
            TextureSprite sprite = (TextureSprite) node.getDrawable(); // reuse sprites
            sprite.setFrameIndex(index);
            // Slots follow the string index, so a skipped character leaves a gap; in "A?B" with
            // '?' missing, B sits at 2 * charSpacing.
            node.moveTo(charSpacing * i, 0);
            addChild(node, false);
        }
    }

    public void addAnimation(Animation2<AnimationTarget> animation) {
        setPlayback(animation);
    }

    @Override
    public void release() {
        super.release();
        // Every pooled node is released, whether or not it is currently a child.
        for (SceneNode node : charNodes.keySet()) {
            node.release();
        }
        charNodes.clear();
    }
}
