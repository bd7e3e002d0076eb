/*
 * Draws the crop box frame: a thin white rectangle with a handle image centred on each of its four
 * corners. setBounds takes the crop rectangle and pads it by half a handle on every side. As a
 * result getBounds, which CropImageView uses for hit-testing, covers the handles too, and draw
 * works from those padded bounds.
 */
package com.bralalin.view.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.kwai.buff.R;

public class CropOverlayDrawable extends Drawable {
    private Paint borderPaint;
    private Drawable pointDrawable;
    private Context context;

    public CropOverlayDrawable(Context context) {
        this.borderPaint = new Paint();
        borderPaint.setARGB(200, 50, 50, 50);
        borderPaint.setStrokeWidth(1f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        this.context = context;
        loadPointDrawable();
    }

    private void loadPointDrawable() {
        pointDrawable = context.getResources().getDrawable(R.drawable.clip_point);
    }

    /**
     * The handle size in pixels is the drawable's intrinsic size; CropImageView.getEdgeAt uses the
     * same size for its hit areas.
     */
    public int getPointWidth() {
        return pointDrawable.getIntrinsicWidth();
    }

    public int getPointHeight() {
        return pointDrawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        int left = getBounds().left;
        int top = getBounds().top;
        int right = getBounds().right;
        int bottom = getBounds().bottom;

        // Insetting by half a handle undoes the padding from setBounds, so the border lies on the
        // crop rectangle itself and passes through each handle's centre.
        canvas.drawRect(new Rect(left + pointDrawable.getIntrinsicWidth() / 2, top + pointDrawable.getIntrinsicHeight() / 2, right - pointDrawable.getIntrinsicWidth() / 2, bottom - pointDrawable.getIntrinsicHeight() / 2), borderPaint);

        // One drawable is reused for all four corners by moving its bounds before each draw.
        pointDrawable.setBounds(left, top, left + pointDrawable.getIntrinsicWidth(), top + pointDrawable.getIntrinsicHeight());
        pointDrawable.draw(canvas);

        pointDrawable.setBounds(right - pointDrawable.getIntrinsicWidth(), top, right, top + pointDrawable.getIntrinsicHeight());
        pointDrawable.draw(canvas);

        pointDrawable.setBounds(left, bottom - pointDrawable.getIntrinsicHeight(), left + pointDrawable.getIntrinsicWidth(), bottom);
        pointDrawable.draw(canvas);

        pointDrawable.setBounds(right - pointDrawable.getIntrinsicWidth(), bottom - pointDrawable.getIntrinsicHeight(), right, bottom);
        pointDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Must be PixelFormat.UNKNOWN, TRANSLUCENT, TRANSPARENT, or OPAQUE
        return PixelFormat.UNKNOWN;
    }


    @Override
    public void setBounds(Rect bounds) {
        // Example: with a 40 by 40 handle, a crop rect from 100,100 to 400,400 becomes bounds from
        // 80,80 to 420,420.
        super.setBounds(new Rect(bounds.left - pointDrawable.getIntrinsicWidth() / 2, bounds.top - pointDrawable.getIntrinsicHeight() / 2, bounds.right + pointDrawable.getIntrinsicWidth() / 2, bounds.bottom + pointDrawable.getIntrinsicHeight() / 2));
    }
}
