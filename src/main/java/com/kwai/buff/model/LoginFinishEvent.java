package com.kwai.buff.model;

/**
 * Finishes the login page once the login is done.
 */
public class LoginFinishEvent {
}
