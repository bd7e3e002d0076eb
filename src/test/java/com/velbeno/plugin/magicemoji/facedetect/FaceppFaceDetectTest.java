/*
 * Runs FaceppFaceDetect on blank NV21 frames while setting the faces the Facepp class reports
 * through Facepp.setDetectedFaces, and checks the FaceInfo array the callback receives. The first
 * frame has no faces and gives null. The second has one 101-point face that must come back turned
 * from camera to preview orientation. The @After hook clears the set faces so they do not carry
 * into other tests.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;

import com.megvii.facepp.sdk.Facepp;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FaceppFaceDetectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void noFaces() {
        Facepp.setDetectedFaces();
    }

    @Test
    public void frontCameraFacesAreTurnedToThePreview() throws IOException {
        File model = tmp.newFile("model");
        try (FileOutputStream out = new FileOutputStream(model)) {
            out.write(new byte[]{1, 2, 3});
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The detector is given the path of the three-byte model file written above.
        FaceppFaceDetect detect = new FaceppFaceDetect(activity, model.getPath());
        final List<FaceInfo[]> results = new ArrayList<>();
        detect.setCallback(new FacePointsListener() {
            @Override
            public void onFacePoints(byte[] frameData, FaceInfo[] faces) {
                results.add(faces);
            }
        });
        // An NV21 frame of 640x480 takes 640 * 480 * 3 / 2 = 460800 bytes, the size passed to
        // detect below.
        detect.setInputDataFormat(640, 480, ImageFormat.NV21);
        detect.setCameraFacing(true);
        detect.setCameraRotation(270);
        detect.resume();

        detect.detect(new byte[640 * 480 * 3 / 2], 640, 480);
        // With no faces the callback still runs, with null in place of an array.
        assertNull(results.get(0));

        Facepp.a face = new Facepp.a();
        face.h = new PointF[101];
        for (int i = 0; i < face.h.length; ++i) {
            face.h[i] = new PointF(i, 2 * i);
        }
        // Chin (9) straight below the nose (99) in the camera image.
        face.h[9] = new PointF(100, 300);
        face.h[99] = new PointF(100, 200);
        face.f = new Rect(10, 20, 110, 220);
        face.d = 0.1f;
        Facepp.setDetectedFaces(face);
        detect.detect(new byte[640 * 480 * 3 / 2], 640, 480);

        FaceInfo info = results.get(1)[0];
        // The front camera at 270 is detected at 90 degrees: x = height - x, y = y.
        assertEquals(480 - 5, info.points[5].x, 1e-4);
        // Point 5 was (5, 10): x becomes 480 - 5 = 475 and y stays 10.
        assertEquals(10, info.points[5].y, 1e-4);
        // The chin directly below the nose comes out as a rotation of -90.
        assertEquals(-90, info.rotation, 1e-4);
        assertEquals(0.1f, info.pitch, 1e-6);
        // Pitch and bounds are passed through untouched by the rotation.
        assertEquals(face.f, info.bounds);
        detect.destroy();
    }
}
