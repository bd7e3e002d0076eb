/*
 * Stand-in for the Xiaomi push SDK's push message (com.xiaomi.mipush.sdk.MiPushMessage): the type the
 * app's receiver callbacks take, with its content. No push service runs here, so none is delivered.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
