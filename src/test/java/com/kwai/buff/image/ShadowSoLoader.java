package com.kwai.buff.image;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco's native-library loader under Robolectric: the JVM has no app .so files to load (and
 * Robolectric's ApplicationInfo has no nativeLibraryDir), so Fresco.initialize's SoLoader.init
 * does nothing here. Registered for every test in robolectric.properties.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }
}
