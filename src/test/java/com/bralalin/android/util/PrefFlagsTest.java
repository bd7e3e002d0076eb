/*
 * Checks that PrefFlags.set turns one named flag on, leaves other names off, and writes it to the
 * "pref_flags" preferences, where Prefs.getBoolean2 reads it back.
 */
package com.bralalin.android.util;

import com.bralalin.android.timer.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefFlagsTest {

    @Test
    public void aFlagStaysSetOnceSet() {
        // Expects the flag to be unset when the test starts.
        assertFalse(PrefFlags.isSet("copy3d"));
        PrefFlags.set("copy3d");
        assertTrue(PrefFlags.isSet("copy3d"));
        assertFalse(PrefFlags.isSet("other"));
        assertTrue(new Prefs(RuntimeEnvironment.getApplication(), "pref_flags").getBoolean2("copy3d", false));
    }
}
