package com.kwai.buff.model;

/**
 * Posted by BasePreviewFragment when the first camera frame has been drawn.
 */
public class FirstFrameEvent {
}
