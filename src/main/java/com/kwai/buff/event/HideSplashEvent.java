package com.kwai.buff.event;

/**
 * Takes the splash away: the launch screen once its permission page is shown, the face-score screen
 * once the first camera frame is drawn.
 */
public class HideSplashEvent {
}
