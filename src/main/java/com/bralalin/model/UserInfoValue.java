/*
 * Bus event that carries one UserInfo object in a public field.
 */
package com.bralalin.model;

import com.bralalin.android.event.BusEvent;
import com.bralalin.call.pojo.UserInfo;

public class UserInfoValue implements BusEvent {
    public UserInfo userInfo;

    public UserInfoValue(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
