/*
 * Keeps a tree of scene nodes, each wrapping a BlankSource drawable and pushing its own alpha,
 * position, scale and rotation onto that drawable, combined with its parent's. Setters only store
 * values and mark the node and its whole subtree dirty. updateTransform re-sorts children when
 * needed and recomputes the drawable only while dirty; render, transformPoints, dispatchClick and
 * prepare each call it first. update(deltaMs) advances this node's animations and then each
 * child's. Each child carries an autorelease flag from addChild, which decides whether removing it
 * also releases it.
 */
package org.wysaid.scene;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.wysaid.common.TextureSize;
import org.wysaid.math.Vec2;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.animation.Animation2;
import org.wysaid.animation.AnimationTarget;
import org.wysaid.animation.NodeAnimation;
import org.wysaid.sprite.AnimatedSource;
import org.wysaid.sprite.AnimatedSprite;
import org.wysaid.sprite.BlankSource;
import org.wysaid.sprite.Sprite;

public class SceneNode extends BlankSource {

    public SceneNode(BlankSource drawable, float width, float height) {
        super();
        this.drawable = drawable;
        this.width = width;
        this.height = height;
        matrix = new Matrix();
    }

    /**
     * When resources is non-null the sprite is built with its first and second members, the shared
     * program and buffer that Scheduler.getOrCreateResources hands out. size then becomes the node
     * size over the texture size, so a 200-wide node on a 100-pixel texture gets size.x = 2.
     */
    public SceneNode(TextureHolder holder, float w, float h, TextureSize resources) {
        this.drawable = resources == null ?
                Sprite.create(holder, false) : Sprite.create(holder, resources.first, resources.second, false);
        this.width = w;
        this.height = h;
        matrix = new Matrix();
        updateScale(holder.textureWidth, holder.textureHeight);
    }

    public SceneNode(int texId, float w, float h, TextureSize resources) {
        // The texture holder gets w and h truncated to int, so updateScale gives a size near 1
        // that is slightly above 1 for fractional sizes.
        this(new TextureHolder(texId, (int)w, (int)h, false), w, h, resources);
    }

    /**
     * Copies layout, hotspot and depth onto the new drawable; setting dirty makes the next
     * updateTransform write position, scale, rotation and alpha to it. The old drawable is
     * returned and not released, so the caller owns it.
     */
    public BlankSource replaceDrawable(BlankSource drawable) {
        BlankSource oldSource = this.drawable;
        this.drawable = drawable;
        if (this.drawable instanceof Sprite) {
            ((Sprite) this.drawable).setCanvasSize(originX, originY);
            ((Sprite) this.drawable).setCanvasScale(sizeX, sizeY);
        }
        this.drawable.setHotspot(getHotspot().x, getHotspot().y);
        this.drawable.setDepth(getDepth());
        dirty = true;
        return oldSource;
    }

    /**
     * A zero image dimension gives an infinite or NaN factor, which then reaches the drawable's
     * scale.
     */
    public void updateScale(float imgWidth, float imgHeight) {
        size.x = width / imgWidth;
        size.y = height / imgHeight;
        dirty = true;
    }

    public void addChild(SceneNode node) {
        addChild(node, node.getOrder(), true);
    }

    public void addChild(SceneNode node, int order) {
        addChild(node, order, true);
    }

    public void addChild(SceneNode node, boolean autorelease) {
        addChild(node, node.getOrder(), autorelease);
    }

    /**
     * An order of 0 means append. With no children it becomes 1; otherwise it is the last child's
     * order plus one, so after orders 1, 2, 3 it becomes 4. An explicit order below the last
     * child's order only sets sortPending, and the sort waits for the next updateTransform. The
     * last list element need not hold the highest order while a sort is pending.
     */
    public void addChild(SceneNode node, int order, boolean autorelease) {
        if (children.isEmpty()) {
            node.order = order == 0 ? 1 : order;
        } else {
            int lastOrder = children.get(children.size() - 1).getOrder();
            if (order == 0) {
                node.order = ++lastOrder;
            } else {
                node.order = order;
                if (order < lastOrder) {
                    this.sortPending = true;
                }
            }
        }
        // The child inherits this node's layout and is marked dirty, so its next transform is
        // computed against this parent. A node added twice sits twice in children but has only one
        // autorelease entry.
        node.setLayout(this.originX, this.originY, this.sizeX, this.sizeY);
        node.parent = this;
        node.markDirty();
        this.children.add(node);
        this.autoRelease.put(node, autorelease);
    }

    public void removeChild(SceneNode node) {
        // Uses the flag recorded by addChild; a node that was never added counts as not
        // auto-released.
        Boolean toClear = this.autoRelease.get(node);
        removeChild(node, toClear == null ? false : toClear);
    }

    public void removeChild(SceneNode node, boolean autorelease) {
        // List.remove drops only the first occurrence, and nothing is released unless the node was
        // found.
        if (this.children.remove(node)) {
            if (autorelease) {
                node.release();
            }
            this.autoRelease.remove(node);
        }
    }

    public void removeAllChildren() {
        // The iterator lets nodes be removed while walking the list; each node is released only if
        // its recorded flag is true.
        Iterator<SceneNode> iterator = this.children.iterator();
        while (iterator.hasNext()) {
            SceneNode node = iterator.next();
            Boolean toClear = this.autoRelease.get(node);
            if (toClear != null && toClear) {
                node.release();
            }
            this.autoRelease.remove(node);
            iterator.remove();
        }
    }

    /**
     * Brings the drawable up to date with this node now rather than at the next render.
     */
    public void prepare() {
        updateTransform();
    }

    public void setPosition(float x, float y) {
        moveTo(x, y);
    }

    public void setOrigin(float x, float y) {
        setHotspot(x, y);
    }

    public void setRotation(float rad) {
        rotateTo(rad);
    }

    /**
     * setAnimation, setRotation, setOrigin and setPosition forward to setPlayback, rotateTo,
     * setHotspot and moveTo.
     */
    public void setAnimation(Animation2<AnimationTarget> animation) {
        setPlayback(animation);
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void removeFromParent(boolean autorelease) {
        if (parent != null) {
            parent.removeChild(this, autorelease);
        }
    }

    /**
     * Recurses through the whole subtree, so every descendant shares the root's layout; Scheduler
     * calls this on the root with its width, height and scale.
     */
    public void setLayout(float originX, float originY, float sizeX, float sizeY) {
        this.originX = originX;
        this.originY = originY;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        if (drawable instanceof Sprite) {
            ((Sprite) drawable).setCanvasSize(this.originX, this.originY);
            ((Sprite) drawable).setCanvasScale(this.sizeX, this.sizeY);
        }
        for (SceneNode child : this.children) {
            child.setLayout(originX, originY, sizeX, sizeY);
        }
    }

    @Override
    public void setHotspot(float x, float y) {
        // The hotspot goes straight to the drawable as well, because getPosition and the hit tests
        // read the drawable's hotspot.
        super.setHotspot(x, y);
        this.drawable.setHotspot(x, y);
        markDirty();
    }

    @Override
    public void resetHotspot() {
        super.resetHotspot();
        this.drawable.resetHotspot();
        markDirty();
    }

    @Override
    public void setDepth(float angle) {
        // Depth goes straight to the drawable and is not part of updateTransform, so nothing is
        // marked dirty.
        super.setDepth(angle);
        this.drawable.setDepth(angle);
    }

    @Override
    public void moveTo(float x, float y) {
        // These transform setters store values on the node only; updateTransform copies them onto
        // the drawable later.
        super.moveTo(x, y);
        markDirty();
    }

    @Override
    public void scale(float x, float y) {
        super.scale(x, y);
        markDirty();
    }

    @Override
    public void scaleTo(float x, float y) {
        super.scaleTo(x, y);
        markDirty();
    }

    @Override
    public void rotate(float z) {
        super.rotate(z);
        markDirty();
    }

    @Override
    public void rotateTo(float z) {
        super.rotateTo(z);
        markDirty();
    }

    @Override
    public void setAlpha(float z) {
        super.setAlpha(z);
        markDirty();
    }

    @Override
    public void render() {
        // The parent is drawn before its children, and children in list order, so a higher order
        // draws later.
        updateTransform();
        drawable.render();
        for(SceneNode child : children) {
            child.render();
        }
    }

    @Override
    public void release() {
        super.release();
        drawable.release();
        removeAllChildren();
    }

    public void update(long deltaMs) {
        // The playback animation feeds values through playbackCallback into this node's setters.
        // The frame timer, when animate has created it, takes over frame selection; otherwise an
        // animated drawable advances itself.
        if (playback != null) {
            playback.advance(deltaMs, playbackCallback);
        }
        if (timer != null) {
            timer.advance(deltaMs, null);
        } else {
            if (drawable instanceof AnimatedSprite) {
                ((AnimatedSprite) drawable).update((double) deltaMs);
            } else if (drawable instanceof AnimatedSource) {
                ((AnimatedSource) drawable).update((double) deltaMs);
            }
        }
        // Iterating over an array copy lets a child add or remove nodes during its update without
        // breaking this loop.
        SceneNode[] childArray = children.toArray(new SceneNode[children.size()]);
        for(SceneNode child : childArray) {
            child.update(deltaMs);
        }
    }

    /**
     * The timer is created once and reused; each call only resets its duration to frameCount /
     * expectedFps seconds, so 24 frames at 12 fps give 2000 ms. The frameCount captured by the
     * first call stays in the frame mapping.
     */
    public NodeAnimation animate(float expectedFps, final int frameCount) {
        if (this.timer == null) {
            this.timer = new NodeAnimation() {
                @Override
                protected void applyValue(float progress, long millis, AnimationTarget callback) {
                    // Progress 0.5 with 24 frames gives frame 12; progress 1.0 gives 24, which is
                    // clamped to 23.
                    int currentFrame = (int)(progress * frameCount);
                    currentFrame = Math.max(Math.min(frameCount - 1, currentFrame), 0);
                    seekToFrame(currentFrame);
                }
            };
        }
        this.timer.setDuration((long) (frameCount / expectedFps * 1000.0F));
        return this.timer;
    }

    protected void seekToFrame(int targetFrameIndex) {
        if (drawable instanceof AnimatedSprite) {
            ((AnimatedSprite) drawable).setFrameIndex(targetFrameIndex);
        } else if (drawable instanceof AnimatedSource) {
            ((AnimatedSource) drawable).setFrameIndex(targetFrameIndex);
        }
    }

    public void stopAnimation() {
        if (this.timer != null) {
            this.timer.restart();
        }
    }

    /**
     * Cancels any current playback before starting the new one; passing null just clears it.
     */
    public void setPlayback(Animation2<AnimationTarget> animation) {
        if (this.playback != null) {
            clearPlayback();
        }
        this.playback = animation;
        if (playback != null) {
            playback.restart();
        }
    }

    public void clearPlayback() {
        if (this.playback != null) {
            this.playback.cancel();
        }
        this.playback = null;
    }

    /**
     * Receives values from the playback animation and routes them through this node's own setters,
     * so each change marks the subtree dirty.
     */
    private AnimationTarget playbackCallback = new AnimationTarget() {
        @Override
        public void setRotation(float angle) {
            setAlpha(angle);
        }
        @Override
        public void setPosition(float x, float y) {
            moveTo(x, y);
        }
        @Override
        public void setScale(float sx, float sy) {
            scaleTo(sx, sy);
        }
        @Override
        public void applyAnimation(Animation2<AnimationTarget> animation, float progress, long progressMs) {

        }
    };

    public BlankSource getDrawable() {
        return this.drawable;
    }

    /**
     * Updates the parent's transform before returning it, so values read from it are current; this
     * recurses up to the root.
     */
    protected SceneNode getParentNode() {
        if (parent != null) {
            parent.updateTransform();
        }
        return parent;
    }

    public void setWidth(float w) {
        this.width = w;
        markDirty();
    }

    public void setHeight(float h) {
        this.height = h;
        markDirty();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getOrder() {
        return order;
    }

    public Object getTag() {
        return getTag(0);
    }

    public Object getTag(int id) {
        return tags == null ? null : tags.get(id);
    }

    public void setTag(Object object) {
        setTag(0, object);
    }

    /**
     * The tag array is allocated on first use; id 0 is the default tag slot.
     */
    public void setTag(int id, Object object) {
        if (tags == null) {
            tags = new SparseArray<>(2);
        }
        tags.put(id, object);
    }

    /**
     * Recurses because every descendant's drawable is derived from this node's values.
     */
    private void markDirty() {
        this.dirty = true;
        for (SceneNode node : children) {
            node.markDirty();
        }
    }

    /**
     * Collections.sort is stable, so children with equal order keep insertion order.
     */
    private void updateTransform() {
        if (sortPending) {
            sortPending = false;
            Collections.sort(children, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareOrder((SceneNode) lhs, (SceneNode) rhs);
                }
                public int compareOrder(SceneNode lhs, SceneNode rhs) {
                    return lhs.getOrder() - rhs.getOrder();
                }
            });
        }
        if (!dirty) return;
        dirty = false;
        // Own values are written first; with a parent, alpha, position and scale are overwritten
        // or extended below.
        drawable.setAlpha(alpha);
        drawable.moveTo(position.x, position.y);

        drawable.scaleTo(scaling.x * size.x, scaling.y * size.y);
        drawable.rotateTo(rotation);

        SceneNode node = getParentNode();
        if (node != null) {
            BlankSource source = node.getDrawable();

            // alpha
            float combinedAlpha = source.getAlpha() * alpha;
            drawable.setAlpha(combinedAlpha);
            // position
            PointF pos = node.getPosition();
            // The child's position is relative to the parent's top-left from getPosition: a parent
            // drawable at x = 100, 50 wide, hotspot x 0, gives a left of 75, so a child at x = 10
            // lands at 85.
            float newX = pos.x + position.x;
            float newY = pos.y + position.y;
            drawable.moveTo(newX, newY);
            // scale

            float scaleX = source.getScaling().x / node.size.x;
            float scaleY = source.getScaling().y / node.size.y;

            drawable.scale(scaleX, scaleY);

            //rotate around the parent's position
            drawable.rotate(source.getRotation());
            // The child's translation is scaled and rotated about the parent's translation, so the
            // child follows the parent's scale and orbits its anchor; rotation is converted
            // because Matrix takes degrees.
            matrix.reset();
            matrix.postScale(scaleX, scaleY, source.getTranslation().x, source.getTranslation().y);
            matrix.postRotate((float)Math.toDegrees(source.getRotation()), source.getTranslation().x, source.getTranslation().y);
            float[] dst=new float[2];
            matrix.mapPoints(dst, new float[]{ drawable.getTranslation().x, drawable.getTranslation().y });
            drawable.moveTo(dst[0], dst[1]);
        }
    }

    public PointF getPosition() {
        // Hotspot -1 puts the translation on the left edge, 0 on the centre and 1 on the right.
        // Width 100 at translation 200 with hotspot 0 gives left 150; the unscaled node size is
        // used.
        float left = drawable.getTranslation().x - getWidth() * (drawable.getHotspot().x + 1.f) / 2.f;
        float top = drawable.getTranslation().y - getHeight() * (drawable.getHotspot().y + 1.f) / 2.f;
        return new PointF(left, top);
    }

    /**
     * src holds x,y pairs; the points are shifted by the top-left, then scaled and rotated about
     * the drawable's translation, and a new array of the same length is returned.
     */
    public float[] transformPoints(float[] src) {
        updateTransform();
        matrix.reset();
        PointF pos = getPosition();
        matrix.postTranslate(pos.x, pos.y);
        matrix.postScale(drawable.getScaling().x, drawable.getScaling().y, drawable.getTranslation().x, drawable.getTranslation().y);
        matrix.postRotate((float)Math.toDegrees(drawable.getRotation()), drawable.getTranslation().x, drawable.getTranslation().y);
        float[] dst=new float[src.length];
        matrix.mapPoints(dst, src);
        return dst;
    }


    public void setClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Undoes the drawable's scale and rotation about its translation, then tests the point against
     * the unscaled rectangle. The bounds are strict, so points on an edge miss. No transform
     * update is made here; dispatchClick makes one first.
     */
    public boolean containsPoint(PointF point) {
        PointF position = getPosition();
        float left = position.x;
        float top = position.y;
        float right = left + getWidth();
        float bottom = top + getHeight();

        matrix.reset();
        matrix.postScale(1f / drawable.getScaling().x, 1f / drawable.getScaling().y, drawable.getTranslation().x, drawable.getTranslation().y);
        matrix.postRotate(-(float)Math.toDegrees(drawable.getRotation()), drawable.getTranslation().x, drawable.getTranslation().y);
        float[] dst=new float[2];
        matrix.mapPoints(dst, new float[]{ point.x, point.y });

        return dst[0] > left && dst[0] < right && dst[1] > top && dst[1] < bottom;
    }

    /**
     * Children are tried from last to first, so the one drawn on top gets the touch first, and the
     * first that returns true stops the search. This node's listener is asked only when no child
     * consumed the point.
     */
    boolean dispatchClick(PointF point) {
        updateTransform();
        for (int i = children.size() - 1; i >= 0; --i) {
            SceneNode child = children.get(i);
            if (child.dispatchClick(point)) {
                return true;
            }
        }
        return (clickListener != null && containsPoint(point)) ? clickListener.onClick(this) : false;
    }

    /**
     * Depth-first with each node before its children, so the list follows drawing order.
     */
    public List<SceneNode> collectNodes(boolean withSelf) {
        List<SceneNode> nodes = new LinkedList<>();
        if (withSelf) {
            nodes.add(this);
        }
        for (SceneNode child : children) {
            nodes.addAll(child.collectNodes(true));
        }
        return nodes;
    }

    /**
     * Layout from setLayout, passed to Sprite drawables as canvas size and scale.
     */
    protected float originX;
    protected float originY;
    protected float sizeX;
    protected float sizeY;
    /**
     * Node size used for the size ratio, getPosition and hit tests.
     */
    protected float width;
    protected float height;

    private NodeAnimation timer;
    private Animation2<AnimationTarget> playback;
    protected BlankSource drawable;

    /**
     * Scratch matrix shared by updateTransform, transformPoints and containsPoint; each resets it
     * before use.
     */
    private Matrix matrix;
    protected SceneNode parent = null;
    protected List<SceneNode> children = new ArrayList<>();
    /**
     * Records, per child, whether removing it should also release it.
     */
    protected Map<SceneNode, Boolean> autoRelease = new HashMap<>();
    protected boolean dirty = false;
    protected boolean sortPending = false;
    protected int order = 0;
    /**
     * Ratio of node size to texture size from updateScale, multiplied into the drawable's scale.
     */
    protected Vec2 size = new Vec2(1.f, 1.f);
    private SparseArray<Object> tags;
    protected OnClickListener clickListener;

    public interface OnClickListener {
        boolean onClick(SceneNode node);
    }

}
