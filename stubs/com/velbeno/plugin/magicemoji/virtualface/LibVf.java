// Stand-in for the native 3D face library libvf (VirtualFace's native methods), which can't be had
// here. It keeps what each slot (the int the callers pass first) was set up with, renders nothing
// and tracks nothing: step() draws no 3D face and reports 0, or -1 for a slot not set up.
package com.velbeno.plugin.magicemoji.virtualface;

import java.util.HashMap;
import java.util.Map;

public class LibVf {

    private static class Slot {
        int width;
        int height;
        String[] paths;
        final Map<Integer, String> faces2d = new HashMap<>();
        final Map<Integer, String> faces3d = new HashMap<>();
        float[] deviceRotation;
        String decoration;
        String fakeARConfigFile;
    }

    private static final Map<Integer, Slot> slots = new HashMap<>();

    /**
     * Nothing to load: the library is this class.
     */
    public static void load() {
    }

    static synchronized boolean init(int width, int height, int slot, String path1, String path2, String path3, String path4) {
        Slot s = new Slot();
        s.width = width;
        s.height = height;
        s.paths = new String[]{path1, path2, path3, path4};
        slots.put(slot, s);
        return true;
    }

    static synchronized void release(int slot) {
        slots.remove(slot);
    }

    static synchronized void setDeviceRotation(int slot, float ox, float oy, float oz) {
        if (slots.containsKey(slot)) {
            slots.get(slot).deviceRotation = new float[]{ox, oy, oz};
        }
    }

    static synchronized void setDecoration(int slot, String decoration) {
        if (slots.containsKey(slot)) {
            slots.get(slot).decoration = decoration;
        }
    }

    static synchronized void set2DFace(int slot, int face, String imgPath) {
        if (slots.containsKey(slot)) {
            slots.get(slot).faces2d.put(face, imgPath);
        }
    }

    static synchronized void set3DFace(int slot, int face, String file3D) {
        if (slots.containsKey(slot)) {
            slots.get(slot).faces3d.put(face, file3D);
        }
    }

    static synchronized int step(int width, int height, boolean flipHorizontal, int format, int slot) {
        return slots.containsKey(slot) ? 0 : -1;
    }

    static synchronized void setFakeARConfigFile(int slot, String filePath) {
        if (slots.containsKey(slot)) {
            slots.get(slot).fakeARConfigFile = filePath;
        }
    }
}
