package com.kwai.buff.event;

/**
 * Posted by FaceGradeActivity once its preview is set up: asks the face detector to load its
 * face-tracking data.
 */
public class LoadTraceDataEvent {
}
