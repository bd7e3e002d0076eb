package com.bralalin.view.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.bralalin.android.widget.NavigationBar;
import com.kwai.buff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    /**
     * A corner dragged past the view's edge: on lift the box comes back inside and stays square,
     * so the avatar can still be cut out.
     */
    @Test
    public void boxDraggedPastTheEdgeIsCutOutSquare() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 800);
        view.setImage(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), 300, 300);
        view.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
        // the 300 x 300 box lies at 50..350 x 250..550; its bottom-right handle is dragged 300 on
        touch(view, MotionEvent.ACTION_DOWN, 349, 549);
        touch(view, MotionEvent.ACTION_MOVE, 649, 849);
        touch(view, MotionEvent.ACTION_UP, 649, 849);

        Bitmap avatar = view.getCropImage();
        assertEquals(400, avatar.getWidth());
        assertEquals(400, avatar.getHeight());
    }

    /**
     * The picker was left without a choice and "done" tapped: the page ends with no avatar.
     */
    @Test
    public void doneWithoutAPickedImageEndsWithoutAnAvatar() {
        CropImageActivity page = Robolectric.buildActivity(CropImageActivity.class).setup().get();
        ((NavigationBar) page.findViewById(R.id.navi_bar)).getRightTextView().performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    private static void touch(CropImageView view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }
}
