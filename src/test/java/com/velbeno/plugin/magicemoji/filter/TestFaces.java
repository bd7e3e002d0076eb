/*
 * Builds the fake detector faces and the solid red PNG files that the filter tests share. face()
 * starts all 101 points at the preview center and then moves the points the filters read. Only
 * point 93 depends on mouthOpen.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An upright face on a 720x1280 preview, as the detector reports it: eyes open, mouth shut or
 * open, points 46/62 under the eyes for stickers.
 */
final class TestFaces {
    private TestFaces() {
    }

    /**
     * Opening the mouth moves point 93 from y 765 to 800, widening its gap below point 89 (y 755)
     * from 10 to 45 px, while lip corners 75 and 81 stay 80 px apart.
     */
    static FaceInfo face(boolean mouthOpen) {
        FaceInfo face = new FaceInfo();
        face.points = new PointF[101];
        for (int i = 0; i < face.points.length; ++i) {
            // Every index gets a point, so filters reading any landmark never meet null.
            face.points[i] = new PointF(360, 640);
        }
        set(face, 22, 315, 575);
        set(face, 31, 405, 575);
        set(face, 39, 300, 600);
        set(face, 45, 330, 600);
        set(face, 42, 315, 590);
        set(face, 48, 315, 610);
        set(face, 46, 300, 610);
        set(face, 51, 390, 600);
        set(face, 57, 420, 600);
        set(face, 54, 405, 590);
        set(face, 60, 405, 610);
        set(face, 62, 420, 610);
        set(face, 75, 320, 760);
        set(face, 81, 400, 760);
        set(face, 89, 360, 755);
        set(face, 93, 360, mouthOpen ? 800 : 765);
        face.rotation = 90;
        return face;
    }

    private static void set(FaceInfo face, int index, float x, float y) {
        face.points[index] = new PointF(x, y);
    }

    static void writePng(File file, int width, int height) throws IOException {
        // Creates parent folders so nested names such as heart/heart_000.png can be written; the
        // mkdirs result is not checked.
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the file holds a plain
            // red image of the given size.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
