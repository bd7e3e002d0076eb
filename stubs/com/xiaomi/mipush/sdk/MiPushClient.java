/*
 * Stand-in for the Xiaomi push SDK's client (com.xiaomi.mipush.sdk.MiPushClient), written from the
 * app's calls. registerPush answers through the app's receiver: a broadcast (action
 * com.xiaomi.mipush.RECEIVE_MESSAGE, to this package) carrying a "register" command message with
 * result code 0 and a new registration id. Alias and user account calls are accepted.
 * deliverPassThrough is the test hook standing in for the push service: it sends a pass-through
 * message with the given content to the app's receiver in the same way.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    /**
     * The intent extra that carries a MiPushCommandMessage to PushMessageReceiver.
     */
    static final String EXTRA_MESSAGE = "com.xiaomi.mipush.sdk.MESSAGE";

    public static void registerPush(Context context, String appId, String appKey) {
        List<String> arguments = new ArrayList<>();
        arguments.add(UUID.randomUUID().toString());
        MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER, arguments, 0L);
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, result);
        context.sendBroadcast(intent);
    }

    public static void deliverPassThrough(Context context, String content) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, new MiPushMessage(content));
        context.sendBroadcast(intent);
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void unsetAlias(Context context, String alias, String category) {
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
    }
}
