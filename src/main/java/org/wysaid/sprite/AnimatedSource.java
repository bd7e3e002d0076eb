package org.wysaid.sprite;

/**
 * A source that plays frames: update advances by the elapsed time, in the unit the frame duration
 * was given in.
 */
public interface AnimatedSource {

    void update(double delta);

    void setFrameIndex(int index);

    int getFrameIndex();

    void setFrameDuration(double duration);

    /**
     * false holds the current frame; true plays on from it.
     */
    void setAutoPlay(boolean play);

    void setLoop(boolean loop);

    boolean isPlaying();

    /**
     * True once a non-looping play has passed its last frame.
     */
    boolean isFinished();

    /**
     * False when the current frame has nothing to draw.
     */
    boolean hasFrame();
}
