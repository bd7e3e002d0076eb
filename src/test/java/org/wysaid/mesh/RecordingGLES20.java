/*
 * A Robolectric shadow over GLES20 that keeps, in static fields shared by all callers, the calls
 * the mesh tests read back: uniform locations by name, two-float uniform values by location,
 * texture names by unit, and draw calls in order. clear() resets all of it, and uniform(name)
 * joins the first two maps.
 */
package org.wysaid.mesh;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test shadow of GLES20 that keeps the uniforms, texture bindings and draws the code under test
 * asks for, so they can be read back by uniform name.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {

    /**
     * Locations are handed out as 1, 2, 3 in the order names are first asked for, whatever the
     * program, so one name in two programs shares a location and the later value wins.
     */
    static final Map<String, Integer> locations = new HashMap<>();
    static final Map<Integer, float[]> uniforms = new HashMap<>();
    static final Map<Integer, Integer> boundTextures = new HashMap<>();
    static final List<int[]> draws = new ArrayList<>();
    private static int activeUnit;

    static void clear() {
        locations.clear();
        uniforms.clear();
        boundTextures.clear();
        draws.clear();
        activeUnit = 0;
    }

    static float[] uniform(String name) {
        // A name never asked for looks up null, which finds no value, so the caller gets null.
        return uniforms.get(locations.get(name));
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        Integer location = locations.get(name);
        if (location == null) {
            location = locations.size() + 1;
            locations.put(name, location);
        }
        return location;
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        uniforms.put(location, new float[]{x, y});
    }

    @Implementation
    protected static void glActiveTexture(int unit) {
        // The unit is kept as an offset, so GL_TEXTURE1 becomes 1, the key that glBindTexture
        // uses.
        activeUnit = unit - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // The target is ignored; the last texture bound on a unit is the one kept.
        boundTextures.put(activeUnit, texture);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new int[]{mode, first, count});
    }
}
