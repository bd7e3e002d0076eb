/*
 * Marker event with no data, posted when a valid account is set or restored.
 */
package com.kwai.buff.account.event;

public class UserLoginEvent {

    public UserLoginEvent() {
    }
}
