/*
 * Reports a color taken from the view's own background bitmap while it is touched. Each touch
 * event's y position is clamped to the view, scaled to the bitmap's height and sampled at the
 * bitmap's horizontal center, and the pixel goes to the registered listener.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }

    private Bitmap bitmap;
    private OnColorChangeListener onColorChangeListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    /**
     * Samples the background bitmap at its horizontal center for the given touch height.
     */
    private int pickColor(float y) {
        // The background must be a BitmapDrawable. Its bitmap is fetched on the first touch and
        // kept for later ones.
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) this.getBackground()).getBitmap();
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= getHeight()) {
            y = getHeight() - 1;
        }
        // Clamping to height - 1 keeps the row inside the bitmap. Rows scale proportionally: with
        // a 200-pixel view, a 100-pixel bitmap and y = 150, row 150 / 200 * 100 = 75 is read.
        return bitmap.getPixel(bitmap.getWidth() / 2, (int) (y / getHeight() * bitmap.getHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChanged(pickColor(event.getY()));
        }
        return true;
    }

    public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
    }
}
