package com.kwai.buff.event;

/**
 * Posted sticky by AppHelper once the Face++ model file is in the app's files folder.
 */
public class FaceModelReadyEvent {
}
