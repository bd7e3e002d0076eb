package com.kwai.buff.model;

/**
 * Posted by HomeActivity once its views are set up.
 */
public class HomeInitEvent {
}
