package org.wysaid.sprite;

import org.wysaid.mesh.TextureHolder;

/**
 * A sprite that steps through getFrameCount() frames, one per frame duration. Without a duration
 * it holds its frame.
 */
public abstract class AnimatedSprite extends Sprite implements AnimatedSource {

    protected int frameIndex = 0;
    protected double frameDuration = 0.0;
    protected double elapsed = 0.0;
    protected boolean autoPlay = true;
    protected boolean loop = true;
    protected boolean finished = false;

    protected AnimatedSprite(TextureHolder texture, boolean flipY) {
        super(texture, flipY);
    }

    public abstract int getFrameCount();

    /**
     * Leftover time carries into the next frame. Past the last frame a looping sprite starts over
     * at 0; otherwise it stops on the last frame and is finished.
     */
    @Override
    public void update(double delta) {
        int count = getFrameCount();
        if (!autoPlay || frameDuration <= 0.0 || count <= 0) {
            return;
        }
        elapsed += delta;
        while (elapsed >= frameDuration) {
            elapsed -= frameDuration;
            if (frameIndex + 1 < count) {
                ++frameIndex;
            } else if (loop) {
                frameIndex = 0;
            } else {
                autoPlay = false;
                finished = true;
                elapsed = 0.0;
                break;
            }
        }
    }

    @Override
    public void setFrameIndex(int index) {
        frameIndex = index;
        elapsed = 0.0;
        finished = false;
    }

    @Override
    public int getFrameIndex() {
        return frameIndex;
    }

    @Override
    public void setFrameDuration(double duration) {
        frameDuration = duration;
    }

    /**
     * Plays at fps frames per second; update is then fed seconds if inSeconds, else milliseconds.
     */
    public void play(double fps, boolean inSeconds) {
        frameDuration = (inSeconds ? 1.0 : 1000.0) / fps;
        setAutoPlay(true);
    }

    @Override
    public void setAutoPlay(boolean play) {
        autoPlay = play;
        if (play) {
            finished = false;
        }
    }

    @Override
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public boolean isPlaying() {
        return autoPlay;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean hasFrame() {
        return true;
    }
}
