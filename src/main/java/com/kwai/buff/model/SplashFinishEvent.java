package com.kwai.buff.model;

/**
 * Takes the splash away from the home screen.
 */
public class SplashFinishEvent {
}
