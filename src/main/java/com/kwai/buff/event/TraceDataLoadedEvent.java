package com.kwai.buff.event;

/**
 * Posted sticky once the face tracker has loaded its data; until then FaceGradeActivity ignores
 * the detected faces.
 */
public class TraceDataLoadedEvent {
}
