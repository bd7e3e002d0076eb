package com.kwai.buff.model;

/**
 * Finishes the profile-completion page.
 */
public class FinishPageEvent {
}
