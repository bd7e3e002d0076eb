/*
 * Helpers for Android animators that check for null and current state, plus varargs helpers that
 * start, stop or poll several Sprite objects in one call.
 */
package com.kwai.chat.components.commonview.spinkit;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.kwai.chat.components.commonview.spinkit.sprite.Sprite;

/**
 * Animator相关工具方法
 *
 */
public class AnimatorUtils {

    /**
     * Skips null and already started animators, so repeated calls do not restart a running
     * animation.
     */
    public static void startAnimator(Animator animator) {
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    public static void start(Sprite... sprites) {
        for (Sprite sprite : sprites) {
            sprite.start();
        }
    }

    public static void stop(Sprite... sprites) {
        for (Sprite sprite : sprites) {
            sprite.stop();
        }
    }

    /**
     * True as soon as any sprite is running; false for an empty argument list.
     */
    public static boolean isRunning(Sprite... sprites) {
        boolean running = false;
        for (Sprite sprite : sprites) {
            if (sprite.isRunning()) {
                running = true;
                break;
            }
        }
        return running;
    }

    public static boolean isValueAnimatorRunning(ValueAnimator animator) {
        return animator != null && animator.isRunning();
    }

    public static boolean isValueAnimatorStarted(ValueAnimator animator) {
        return animator != null && animator.isStarted();
    }

}
