/*
 * Base drawable of the loading spinner. Subclasses supply an animator and drawSelf, and start
 * creates the animator on first use. The three Property constants let that animator write alpha
 * and the X and Y rotations, and every write or animation frame invalidates the drawable. draw
 * then rotates the canvas about the pivot with a Camera before drawSelf paints inside the draw
 * bounds.
 */
package com.kwai.chat.components.commonview.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Property;

import com.kwai.chat.components.commonview.spinkit.AnimatorUtils;

/**
 * An animated drawable of the loading spinner. Its animator (from createAnimation) drives alpha
 * and the 3D rotations about the X and Y axes through the three properties below; draw applies
 * the rotations about the pivot and then draws the sprite itself in its draw bounds.
 */
public abstract class Sprite extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable {

    /**
     * Int property whose setter applies the animated value to a sprite.
     */
    private abstract static class IntProperty extends Property<Sprite, Integer> {
        IntProperty(String name) {
            super(Integer.class, name);
        }

        /**
         * Unboxes the animated Integer and hands it to setValue, so each property only writes an
         * int.
         */
        @Override
        public void set(Sprite sprite, Integer value) {
            setValue(sprite, value);
        }

        abstract void setValue(Sprite sprite, int value);
    }

    public static final Property<Sprite, Integer> FIRST_PROPERTY = new IntProperty("alpha") {
        @Override
        void setValue(Sprite sprite, int value) {
            sprite.setAlpha(value);
        }

        @Override
        public Integer get(Sprite sprite) {
            return sprite.getAlpha();
        }
    };

    /**
     * Rotation in degrees about the X axis, applied by draw through the Camera.
     */
    public static final Property<Sprite, Integer> SECOND_PROPERTY = new IntProperty("rotateX") {
        @Override
        void setValue(Sprite sprite, int value) {
            sprite.setRotateX(value);
        }

        @Override
        public Integer get(Sprite sprite) {
            return sprite.rotateX;
        }
    };

    public static final Property<Sprite, Integer> THIRD_PROPERTY = new IntProperty("rotateY") {
        @Override
        void setValue(Sprite sprite, int value) {
            sprite.setRotateY(value);
        }

        @Override
        public Integer get(Sprite sprite) {
            return sprite.rotateY;
        }
    };

    /**
     * Alpha from 0 to 255; drawSelf implementations combine it with the colour's own alpha.
     */
    private int alpha = 255;
    private int rotateX;
    private int rotateY;
    /**
     * Absolute pivot of the rotations; NaN means the centre of the draw bounds.
     */
    private float pivotX = Float.NaN;
    private float pivotY = Float.NaN;
    private int animationDelay;
    private int color = Color.WHITE;
    private ValueAnimator animator;
    /**
     * Copied from the bounds in onBoundsChange, but setDrawBounds can later narrow it without
     * changing the bounds.
     */
    private final Rect drawBounds = new Rect();
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();

    /**
     * The animator that drives this sprite, or null when it has none of its own.
     */
    public abstract ValueAnimator createAnimation();

    /**
     * Draws the sprite in its draw bounds, after the rotations are applied.
     */
    protected abstract void drawSelf(Canvas canvas);

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public void setRotateX(int rotateX) {
        this.rotateX = rotateX;
        invalidateSelf();
    }

    public void setRotateY(int rotateY) {
        this.rotateY = rotateY;
        invalidateSelf();
    }

    /**
     * No invalidate here, so a new pivot shows on the next draw.
     */
    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    /**
     * Milliseconds the animation waits after start; a negative delay starts it that far in.
     */
    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    public void setDrawBounds(int left, int top, int right, int bottom) {
        drawBounds.set(left, top, right, bottom);
    }

    public Rect getDrawBounds() {
        return drawBounds;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        setDrawBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * The largest square centred in rect.
     */
    protected Rect clipSquare(Rect rect) {
        // Example: for 0,0,100,60 the size is 60, the centre 50,30 and half 30, giving 20,0,80,60.
        // An odd size loses a pixel, as half is rounded down.
        int size = Math.min(rect.width(), rect.height());
        int cx = rect.centerX();
        int cy = rect.centerY();
        int half = size / 2;
        return new Rect(cx - half, cy - half, cx + half, cy + half);
    }

    @Override
    public void draw(Canvas canvas) {
        int count = canvas.save();
        // With no rotation the camera work is skipped and drawSelf draws straight on the canvas.
        if (rotateX != 0 || rotateY != 0) {
            float px = Float.isNaN(pivotX) ? drawBounds.exactCenterX() : pivotX;
            float py = Float.isNaN(pivotY) ? drawBounds.exactCenterY() : pivotY;
            // save and restore keep the camera's rotations from piling up over frames; only the
            // matrix keeps them.
            camera.save();
            camera.rotateX(rotateX);
            camera.rotateY(rotateY);
            camera.getMatrix(matrix);
            camera.restore();
            // preTranslate moves the pivot to the origin before the rotation and postTranslate
            // moves it back after. The sprite therefore turns about the pivot instead of the
            // canvas corner.
            matrix.preTranslate(-px, -py);
            matrix.postTranslate(px, py);
            canvas.concat(matrix);
        }
        drawSelf(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public void start() {
        // Calling start while already started leaves the animation alone instead of restarting it.
        if (AnimatorUtils.isValueAnimatorStarted(animator)) {
            return;
        }
        if (animator == null) {
            animator = createAnimation();
            // A sprite without its own animator, such as a container, stays static here.
            if (animator == null) {
                return;
            }
            // The update listener is added only when the animator is created, so repeated starts
            // do not add it twice.
            animator.addUpdateListener(this);
        }
        // Example: a delay of -300 gives start delay 0 and then a seek to 300 ms below. Sprites
        // with staggered negative delays thus start at once but out of phase.
        animator.setStartDelay(Math.max(0, animationDelay));
        AnimatorUtils.startAnimator(animator);
        if (animationDelay < 0) {
            animator.setCurrentPlayTime(-animationDelay);
        }
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.end();
        }
    }

    @Override
    public boolean isRunning() {
        return AnimatorUtils.isValueAnimatorRunning(animator);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame invalidates, so the view redraws with the values the properties just wrote.
        invalidateSelf();
    }
}
