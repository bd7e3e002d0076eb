/*
 * Stand-in for the Face++ (Megvii) face landmark SDK (com.megvii.facepp.sdk.Facepp), written from the
 * app's calls (the one-letter members are the names the app calls). The detector finds no face
 * unless given faces through setDetectedFaces: every detection then returns those faces as they were
 * given (points in h, angles in d and e, confidence in g), and the landmark and pose calls leave them
 * as they are. Without faces it returns an empty array. Its model is the app's asset
 * megviifacepp_0_4_7_model, a one-line text file: any non-empty model loads.
 */
package com.megvii.facepp.sdk;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

public class Facepp {

    /**
     * One detected face: d pitch, e yaw, f bounds, g confidence, h landmark points.
     */
    public static class a {
        public float d;
        public float e;
        public Rect f;
        public float g;
        public PointF[] h;
    }

    /**
     * Detector settings: a minimum face size, b rotation, c detection interval, d mode, e/f/g/h the
     * region of interest (left, top, right, bottom).
     */
    public static class b {
        public int a;
        public int b;
        public int c;
        public int d;
        public int e;
        public int f;
        public int g;
        public int h;
    }

    private static volatile a[] detectedFaces = new a[0];

    private b config = new b();

    /**
     * The faces every Facepp detection returns from now on; none (or null) for no face.
     */
    public static void setDetectedFaces(a... faces) {
        detectedFaces = faces == null ? new a[0] : faces.clone();
    }

    /**
     * Loads the model; returns an error text, or null when loaded. An empty model is an error.
     */
    public String a(Context context, byte[] model) {
        return model == null || model.length == 0 ? "empty model" : null;
    }

    public b a() {
        return config;
    }

    public void a(b config) {
        this.config = config;
    }

    /**
     * Detects faces in one image; never null.
     */
    public a[] a(byte[] image, int width, int height, int imageMode) {
        return detectedFaces.clone();
    }

    /**
     * Landmarks of a face (the app asks for 101 points); a given face already carries them.
     */
    public void a(a face, int pointCount) {
    }

    /**
     * Head pose of a face; a given face already carries it.
     */
    public void a(a face) {
    }

    public void b() {
    }
}
