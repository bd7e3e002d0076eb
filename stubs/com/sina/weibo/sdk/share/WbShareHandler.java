/*
 * Stand-in for the Weibo SDK 4.x share handler (com.sina.weibo.sdk.share.WbShareHandler), written
 * from the app's calls. There is no Weibo app here, so shareMessage hands a "no Weibo client" result
 * back to the sharing activity as a new intent (the activity on top receives it in onNewIntent), and
 * doResultIntent reports that result to the callback as a failure.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    static final String EXTRA_NO_CLIENT = "com.sina.weibo.sdk.share.NO_CLIENT";

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent result = new Intent(activity, activity.getClass());
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra(EXTRA_NO_CLIENT, true);
        activity.startActivity(result);
    }

    /**
     * An intent that carries no share result is ignored.
     */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent != null && intent.getBooleanExtra(EXTRA_NO_CLIENT, false)) {
            callback.onWbShareFail();
        }
    }
}
