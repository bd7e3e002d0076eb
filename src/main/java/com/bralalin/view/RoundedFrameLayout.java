/*
 * Clips any of a frame layout's four corners to a circular arc by drawing into an offscreen layer
 * and erasing the area outside each arc. Each corner method builds a closed path from the corner
 * point along two edges and back along the arc, then paints it with a DST_OUT paint, and restore
 * composites the layer. A corner whose radius is zero or less stays square.
 */
package com.bralalin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kwai.buff.Attrs;

public class RoundedFrameLayout extends FrameLayout {

    private float bottomLeftRadius = 0F;

    private float bottomRightRadius = 0F;

    private float topLeftRadius = 0F;

    private float topRightRadius = 0F;

    private Paint layerPaint;

    private Paint clearPaint;

    public RoundedFrameLayout(@NonNull Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.Styleable.RoundedFrameLayout);
        // shared radius, used for every corner that has no own value
        float radius = typedArray.getDimension(2, 0F);
        // Each corner falls back to the shared radius only when its own attribute is absent: a
        // shared 16 with only top-left set to 8 gives 8 at top-left and 16 at the others.
        bottomLeftRadius = typedArray.getDimension(0, radius);
        bottomRightRadius = typedArray.getDimension(1, radius);
        topLeftRadius = typedArray.getDimension(3, radius);
        topRightRadius = typedArray.getDimension(4, radius);
        typedArray.recycle();
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // DST_OUT clears the layer's pixels wherever the path paints, leaving those corners
        // transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        layerPaint = new Paint();
        // Needed so the overridden draw runs for a layout with no background.
        setWillNotDraw(false);
    }


    @Override
    public void draw(Canvas canvas) {

        // Without the layer, DST_OUT would erase through to whatever was drawn beneath this view.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
                layerPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        drawTopLeftCorner(canvas);
        drawTopRightCorner(canvas);
        drawBottomLeftCorner(canvas);
        drawBottomRightCorner(canvas);
        canvas.restore();
    }

    private void drawTopLeftCorner(Canvas canvas) {
        if (topLeftRadius <= 0) {
            return;
        }
        float radius = topLeftRadius;
        Path path = new Path();
        path.moveTo(0F, radius);
        path.lineTo(0F, 0F);
        path.lineTo(radius, 0F);
        // The arc runs from the top point (radius, 0) counter-clockwise to the left point (0,
        // radius).
        path.arcTo(new RectF(0F, 0F, radius * 2F, radius * 2F), -90F, -90F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        if (topRightRadius <= 0) {
            return;
        }
        float radius = topRightRadius;
        int width = getWidth();
        Path path = new Path();
        path.moveTo(width - radius, 0F);
        path.lineTo(width, 0F);
        path.lineTo(width, radius);
        // The arc runs from the right point (width, radius) counter-clockwise to the top point
        // (width − radius, 0).
        path.arcTo(new RectF(width - radius * 2F, 0F, width, radius * 2F), 0F, -90F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        if (bottomLeftRadius <= 0) {
            return;
        }
        float radius = bottomLeftRadius;
        int height = getHeight();

        Path path = new Path();
        path.moveTo(0F, height - radius);
        path.lineTo(0F, height);
        path.lineTo(radius, height);
        // The arc runs from the bottom point (radius, height) clockwise to the left point (0,
        // height − radius).
        path.arcTo(new RectF(0F, height - radius * 2F, radius * 2F, height), 90F, 90F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        if (bottomRightRadius <= 0) {
            return;
        }
        float radius = bottomRightRadius;
        int height = getHeight();
        int width = getWidth();

        Path path = new Path();
        path.moveTo(width - radius, height);
        path.lineTo(width, height);
        path.lineTo(width, height - radius);
        // The arc runs from the right point (width, height − radius) clockwise to the bottom point
        // (width − radius, height). Example: width 100, height 50 and radius 10 erase the part of
        // the 10-pixel square at (90, 40) that lies outside the circle.
        path.arcTo(new RectF(width - radius * 2F, height - radius * 2F, width, height), 0F, 90F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }
}
