/*
 * Wraps a single UserInfo in a public user field.
 */
package com.bralalin.api.dto;

import com.bralalin.call.pojo.UserInfo;

public class UserData {

    public UserInfo user;
}
