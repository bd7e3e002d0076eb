// Stand-in for the native 3D face library libvf (VirtualFace's native methods), which can't be had
// here. It keeps what each slot (the int the callers pass first) was set up with, renders nothing
// and tracks nothing: step() draws no 3D face and reports 0, or -1 for a slot not set up.
package com.velbeno.plugin.magicemoji.virtualface;

import java.util.HashMap;
import java.util.Map;

public class LibVf {

    public static class Slot {
        public int width;
        public int height;
        public String[] paths;
        public final Map<Integer, String> faces2d = new HashMap<>();
        public final Map<Integer, String> faces3d = new HashMap<>();
        public float[] deviceRotation;
        public String decoration;
        public String fakeARConfigFile;
        public int steps;
    }

    private static boolean loaded;
    private static final Map<Integer, Slot> slots = new HashMap<>();

    public static void load() {
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static synchronized Slot getSlot(int slot) {
        return slots.get(slot);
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
        Slot s = slots.get(slot);
        if (s == null) {
            return -1;
        }
        s.steps++;
        return 0;
    }

    static synchronized void setFakeARConfigFile(int slot, String filePath) {
        if (slots.containsKey(slot)) {
            slots.get(slot).fakeARConfigFile = filePath;
        }
    }
}
