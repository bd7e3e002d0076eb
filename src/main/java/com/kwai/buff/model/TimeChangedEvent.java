package com.kwai.buff.model;

/**
 * Posted by TimeReceiver when the system time, date or time zone changes.
 */
public class TimeChangedEvent {
}
