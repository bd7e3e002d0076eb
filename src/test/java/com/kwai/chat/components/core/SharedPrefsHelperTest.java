/*
 * Covers the two prefs wrappers and the release channel. The first test writes through
 * SharedPrefsHelper's put methods, reads back with defaults, and opens the file named "buff_" plus
 * the package name with MODE_PRIVATE to show where values land. The second checks that the channel
 * with no marker is DEBUG and non-release, and that PrefsStore round-trips a string and an int.
 */
package com.kwai.chat.components.core;

import android.content.Context;

import com.kwai.chat.components.channel.ReleaseChannel;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsHelperTest {

    /**
     * Values go to the prefixed file the application set up, and read back with their defaults.
     */
    @Test
    public void storesValuesInThePrefixedFile() {
        SharedPrefsHelper.putString2("pref_current_effect", "{\"id\":3}");
        SharedPrefsHelper.putInt2("pref_qq_count", 4);

        assertEquals("{\"id\":3}", SharedPrefsHelper.getString2("pref_current_effect", null));
        assertEquals(4, SharedPrefsHelper.getInt2("pref_qq_count", 0));
        // A key never written returns the caller's default, here 7.
        assertEquals(7, SharedPrefsHelper.getInt2("missing", 7));
        Context app = GlobalContext.getAppContext();
        // Reading the file directly proves the prefix and the package name form its name.
        assertEquals(4, app.getSharedPreferences("buff_" + app.getPackageName(), Context.MODE_PRIVATE)
                .getInt("pref_qq_count", 0));
    }

    /**
     * With no channel entry in the package the channel is DEBUG; PrefsStore keeps values in the
     * default prefs.
     */
    @Test
    public void releaseChannelWithoutMarkerIsDebug() {
        // No channel entry is packaged under test, so this is the value the code falls back to.
        assertEquals("DEBUG", ReleaseChannel.getChannel());
        assertTrue(ReleaseChannel.isNonRelease());

        PrefsStore.putString(GlobalContext.getAppContext(), "PREF_KEY_META_INFO", "{}");
        assertEquals("{}", PrefsStore.getString(GlobalContext.getAppContext(), "PREF_KEY_META_INFO", null));
        PrefsStore.putInt(GlobalContext.getAppContext(), "pref_version_key_version_code", 12);
        assertEquals(12, PrefsStore.getInt(GlobalContext.getAppContext(), "pref_version_key_version_code", 0));
    }
}
