package com.kwai.buff.model;

/**
 * Posted when the profile has been completed, so that the profile completion screen closes.
 */
public class FinishPageEvent {
}
