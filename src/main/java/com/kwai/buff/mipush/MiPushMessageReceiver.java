/*
 * Receives Mi Push callbacks. Pass-through messages carry JSON that is parsed into PushInfo. A
 * message of type ReceivedQQ with a non-empty qq value is reposted on the event bus as a
 * PushEvent, and messages of other types are dropped. A successful register result binds push to
 * the logged-in user by setting both the user account and the alias to the user id. The remaining
 * callbacks only log.
 */
package com.kwai.buff.mipush;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.kwai.buff.account.AccountManager;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.bralalin.android.service.ServiceManager;
import com.bralalin.android.service.json.JsonParser;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
        Tracer.verbose("onReceivePassThroughMessage, message = " + message.toString());

        String content = message.getContent();
        if (!TextUtils.isEmpty(content)) {
            // Malformed JSON is logged and leaves pushInfo null, so the checks below drop the
            // message instead of throwing.
            PushInfo pushInfo = null;
            try {
                pushInfo = ServiceManager.get(JsonParser.class).fromJson(content, PushInfo.class);
            } catch (Exception e) {
                Tracer.errorException(e);
            }

            // Every message needs a data object with a non-empty qq, whatever its type. The type
            // must also be non-empty, since a switch on a null string would throw.
            if (pushInfo != null && pushInfo.getData() != null && !TextUtils.isEmpty(pushInfo.getType()) && !TextUtils.isEmpty(pushInfo.getData().getQq())) {
                switch (pushInfo.getType()) {
                    case "ReceivedQQ":
                        sendReceiveQQEvent(pushInfo.getData().getQq());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The event type string is the same literal as the case label that leads here, so subscribers
     * can match on it.
     */
    private void sendReceiveQQEvent(@Nullable String data) {
        EventBusHelper.post(new PushEvent("ReceivedQQ", data));
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        Tracer.verbose("onNotificationMessageClicked, message = " + message.toString());
    }

    @Override
    public void onNotificationMessageArrived(final Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        Tracer.verbose("onNotificationMessageArrived, message = " + message.toString());
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
        Tracer.verbose("onReceiveMessage, message = " + message.toString());
    }

    @Override
    public void onReceiveRegisterResult(final Context context, MiPushCommandMessage message) {
        Tracer.verbose("onReceiveRegisterResult, message = " + message.toString());

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // First command argument, or null when the list is missing or empty; for a register
        // command it is logged as the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if ("register".equals(command)) {
            // Only a result code of 0 is treated as success; any other code, and any other
            // command, is ignored.
            if (message.getResultCode() == 0L) {
                Tracer.verbose("mipush register success. registerId=" + cmdArg1);
                // With nobody logged in, no account or alias is bound here. The account is set
                // before the alias, both to the same user id.
                if (AccountManager.getInstance().isLoggedIn()) {
                    MiPushManager.setUserAccount(AccountManager.getInstance().getUserId());
                    MiPushManager.setAlias(AccountManager.getInstance().getUserId());
                }
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
        Tracer.verbose("onCommandResult, message = " + message.toString());
    }
}
