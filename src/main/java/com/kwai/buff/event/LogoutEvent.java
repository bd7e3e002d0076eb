package com.kwai.buff.event;

/**
 * Posted by AppHelper when the user logs out, before the app restarts.
 */
public class LogoutEvent {
}
