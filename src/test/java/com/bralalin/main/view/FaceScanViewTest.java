package com.bralalin.main.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceScanViewTest {

    /**
     * Once a face area is shown, the scan band moves down into it as time passes.
     */
    @Test
    public void scanBandSweepsIntoTheFaceArea() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FaceScanView view = new FaceScanView(screen);
        screen.setContentView(view);
        view.setFaceArea(new RectF(0, 0, 300, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        final float[] bandTop = new float[1];
        view.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                bandTop[0] = dy;
            }
        });
        // At the start the band (half the area's height) lies wholly above the area, at -150.
        assertTrue("band top " + bandTop[0], bandTop[0] > -150);
    }
}
