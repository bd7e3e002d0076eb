/*
 * Stand-in for the Xiaomi push SDK's push message (com.xiaomi.mipush.sdk.MiPushMessage): the type the
 * app's receiver callbacks take, with its content. No push service runs here; MiPushClient's test
 * hook delivers one.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
