/*
 * Builds common animations whose start values are read from the node when the animation is
 * created, not when it plays.
 */
package org.wysaid.scene;

import org.wysaid.animation.PositionAnimation;
import org.wysaid.animation.ScalarAnimation;

public class AnimationFactory {

    public static PositionAnimation moveTo(SceneNode node, float selfAnchorX, float selfAnchorY, long duration) {
        return new PositionAnimation(node.getPosition().x, node.getPosition().y, selfAnchorX, selfAnchorY, duration);
    }

    public static PositionAnimation moveBy(SceneNode node, float selfAnchorX, float selfAnchorY, long duration) {
        // The end point is the current position plus the offset; e.g., (10, 20) plus (5, -5) ends
        // at (15, 15).
        return new PositionAnimation(node.getPosition().x, node.getPosition().y, node.getPosition().x + selfAnchorX, node.getPosition().y + selfAnchorY, duration);
    }


    /**
     * Starts from the node's alpha at the moment of this call.
     */
    public static ScalarAnimation scalarTo(SceneNode node, float scalar, long duration) {
        return new ScalarAnimation(node.getAlpha(), scalar, duration);
    }

    public static ScalarAnimation fadeIn(long duration) {
        return new ScalarAnimation(0.0f, 1.0f, duration);
    }

    public static ScalarAnimation fadeOut(long duration) {
        return new ScalarAnimation(1.0f, 0.0f, duration);
    }
}
