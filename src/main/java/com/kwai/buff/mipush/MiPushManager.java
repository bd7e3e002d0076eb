/*
 * Wraps MiPushClient with static state. init registers the app and stores the context that every
 * later call uses, so it must run first. setAlias and setUserAccount remember the value they
 * register, so the matching unset call removes that same value.
 */
package com.kwai.buff.mipush;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushManager {
    private static Context context;
    private static String alias;
    private static String userAccount;

    public static void init(Context context) {
        MiPushManager.context = context;
        MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    public static void setAlias(String alias) {
        MiPushManager.alias = alias;
        MiPushClient.setAlias(context, alias, null);
    }

    /**
     * Removes the alias last passed to setAlias; before any setAlias call the stored alias is
     * null.
     */
    public static void unsetAlias() {
        MiPushClient.unsetAlias(context, alias, null);
    }

    public static void setUserAccount(String userAccount) {
        MiPushManager.userAccount = userAccount;
        MiPushClient.setUserAccount(context, userAccount, null);
    }

    public static void unsetUserAccount() {
        MiPushClient.unsetUserAccount(context, userAccount, null);
    }
}
