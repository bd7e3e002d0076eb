package com.kwai.buff.model;

/**
 * Tells the home screen that new magic effects are available.
 */
public class NewMagicResourceEvent {
}
