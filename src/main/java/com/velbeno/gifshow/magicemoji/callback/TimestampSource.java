/*
 * Declares a getter and setter pair for one long timestamp.
 */
package com.velbeno.gifshow.magicemoji.callback;

public interface TimestampSource {

    long getTimestamp();
    void setTimestamp(long timestamp);
}
