package com.kwai.buff.event;

/**
 * Ends the face-score screen: FaceGradeActivity finishes on it once the user goes on from the result.
 */
public class FinishFaceGradeEvent {
}
