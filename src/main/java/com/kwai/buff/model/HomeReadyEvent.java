package com.kwai.buff.model;

/**
 * Posted by HomeActivity when it is ready for use.
 */
public class HomeReadyEvent {
}
