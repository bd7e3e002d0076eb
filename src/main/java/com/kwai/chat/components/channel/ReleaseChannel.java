/*
 * Resolves which release channel the app runs under, such as DEBUG, BETA or STAGING, and caches it
 * in a static field. getChannel combines a channel stored under "pref_release_channel" with one
 * found from a preference key prefixed "channel_". The is* predicates compare that cached name
 * case-insensitively.
 */
package com.kwai.chat.components.channel;

import android.text.TextUtils;

import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.kwai.chat.components.utils.PrefsStore;

/**
 * 发包的频道
 */
public class ReleaseChannel {
    /**
     * The channel is cached after the first lookup. While it is empty, each getChannel call
     * resolves it again.
     */
    private static String channelName = "";
    private static boolean forceStaging = false;

    public static String getChannel() {
        if (TextUtils.isEmpty(channelName)) {
            String defaultChannel = PrefsStore.getString(GlobalContext.getAppContext(), "pref_release_channel", "DEBUG");
            String channelSettingName = readChannelFromPrefs();
            // Any name but "DEFAULT" wins and is stored when it differs. Example: key
            // "channel_BETA" with stored "DEBUG" gives "BETA", and "BETA" is written back.
            // "DEFAULT" falls back to the stored value.
            if (!"DEFAULT".equalsIgnoreCase(channelSettingName)) {
                channelName = channelSettingName;
                if (!defaultChannel.equalsIgnoreCase(channelName)) {
                    PrefsStore.putString(GlobalContext.getAppContext(), "pref_release_channel", channelName);
                }
            } else {
                channelName = defaultChannel;
            }
        }
        return channelName;
    }

    /**
     * Returns true when forceStaging is set, even if the channel is not STAGING.
     */
    public static final boolean isStagingOrForced() {
        return forceStaging || "STAGING".equalsIgnoreCase(getChannel());
    }

    public static final boolean isDaily() {
        return "DAILY".equalsIgnoreCase(getChannel());
    }

    public static final boolean isDebug() {
        return "DEBUG".equalsIgnoreCase(getChannel());
    }

    public static final boolean isAlpha() {
        return "ALPHA".equalsIgnoreCase(getChannel());
    }

    public static final boolean isBeta() {
        return "BETA".equalsIgnoreCase(getChannel());
    }

    public static final boolean isRc() {
        return "RC".equalsIgnoreCase(getChannel());
    }

    public static final boolean isDebugBuild() {
        return isDebug();
    }

    public static final boolean isNonRelease() {
        // Returns true for any of the six named channels, and false for every other channel name.
        return isDaily() || isDebug() || isStagingOrForced() || isAlpha() || isBeta() || isRc();
    }

    private static String readChannelFromPrefs() {
        String channel = PreferenceUtils.findByPrefix(GlobalContext.getAppContext(), "channel_");
        if (!TextUtils.isEmpty(channel)) {
            // replace removes every occurrence of "channel_" in the string that findByPrefix
            // returns, not just the leading one.
            return channel.replace("channel_", "");
        } else {
            // With no prefixed preference found, DEBUG is returned.
            return "DEBUG";
        }
    }
}
