package com.kwai.buff.model;

/**
 * Posted when a login has finished, so that the login screens still open close.
 */
public class LoginFinishEvent {
}
