/*
 * Static helpers over one Prefs store named common_preferences, built from the app context when
 * the class loads. Each first-entry check passes true as its default, so it stays true until the
 * matching mark method writes false under the same key.
 */
package com.bralalin.prefs;

import com.kwai.chat.components.context.GlobalContext;
import com.bralalin.android.timer.Prefs;

public class PreferenceFlags {

    private static Prefs prefs = new Prefs(GlobalContext.getAppContext(), "common_preferences");

    public static void markMatchFragmentEntered() {
        prefs.putBoolean2("first_enter_match_fragment_flag", false);
    }

    public static boolean isFirstMatchFragmentEnter() {
        return prefs.getBoolean2("first_enter_match_fragment_flag", true);
    }

    public static void setSubscribers(boolean isSubscribers) {
        prefs.putBoolean2("is_subscribers", isSubscribers);
    }

    public static void markCallFragmentEntered() {
        prefs.putBoolean2("first_enter_call_fragment_flag", false);
    }

    public static boolean isFirstCallFragmentEnter() {
        return prefs.getBoolean2("first_enter_call_fragment_flag", true);
    }

    public static void setNewMagic(boolean ifNewMagic) {
        prefs.putBoolean2("new_magic", ifNewMagic);
    }

    /**
     * Passes true as the default, so the result is true until setNewMagic stores a value.
     */
    public static boolean isNewMagic() {
        return prefs.getBoolean2("new_magic", true);
    }


}
