/*
 * Holds the login fields p, a UserInfo user and an isNew flag.
 */
package com.bralalin.api.dto;

import com.bralalin.call.pojo.UserInfo;

public class LoginData {

    public String p;
    public UserInfo user;
    public boolean isNew;
}
