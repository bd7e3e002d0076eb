package com.kwai.buff.qq;

import com.bralalin.call.pojo.UserInfo;

/**
 * One received QQ number (GET /qqReceived): who sent it, the number, and when (ms).
 */
public class QQData {

    public UserInfo user;
    public String qq;
    public long time;
}
