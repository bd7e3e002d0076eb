/*
 * Gives a frame layout rounded top corners and a curved bottom edge by drawing it into an
 * offscreen layer and erasing shapes from it with a DST_OUT paint. Radii and overhangs come from
 * styled attributes, and a radius of zero or less leaves its edge square.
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

public class BuffPageTitleFrameLayout extends FrameLayout {


    private float bottomRadius = 0F;
    private float topLeftRadius = 0F;
    private float topRightRadius = 0F;
    /**
     * How far the bottom ellipse reaches past the left and right sides; see drawBottomCorner.
     */
    private float leftOverhang = 0F;
    private float rightOverhang = 0F;

    private Paint layerPaint;
    private Paint clearPaint;

    public BuffPageTitleFrameLayout(@NonNull Context context) {
        super(context);
        initAttributes(context, null);
    }

    public BuffPageTitleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public BuffPageTitleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Indices are positions in the styleable array; an absent attribute reads as 0, which
        // turns its shape off.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.Styleable.BuffPageTitleFrameLayout);
        topLeftRadius = typedArray.getDimension(3, 0F);
        topRightRadius = typedArray.getDimension(4, 0F);
        leftOverhang = typedArray.getDimension(1, 0F);
        rightOverhang = typedArray.getDimension(2, 0F);
        bottomRadius = typedArray.getDimension(0, 0F);
        typedArray.recycle();
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        layerPaint = new Paint();
        // Without this, a FrameLayout with no background can skip draw, and the corner cuts would
        // never run.
        setWillNotDraw(false);
    }


    @Override
    public void draw(Canvas canvas) {

        // The layer keeps the erasing confined to this view's pixels; drawn straight to the
        // canvas, DST_OUT would also clear what lies beneath.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
                layerPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        drawTopLeftCorner(canvas);
        drawTopRightCorner(canvas);
        drawBottomCorner(canvas);
        canvas.restore();
    }

    //左上角圆弧
    private void drawTopLeftCorner(Canvas canvas) {
        if (topLeftRadius <= 0) {
            return;
        }
        float radius = topLeftRadius;
        Path path = new Path();
        path.moveTo(0F, radius);
        path.lineTo(0F, 0F);
        path.lineTo(radius, 0F);
        // The arc starts at the top point (radius, 0) and sweeps counter-clockwise to the left
        // point (0, radius), so the closed shape is the corner outside the circle.
        path.arcTo(new RectF(0F, 0F, radius * 2F, radius * 2F), -90F, -90F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    //右上角圆弧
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
        path.arcTo(new RectF(width - radius * 2F, 0F, width, radius * 2F), 0F, -90F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }


    //底部圆弧
    private void drawBottomCorner(Canvas canvas) {
        if (bottomRadius <= 0) {
            return;
        }
        float radius = bottomRadius;
        int width = getWidth();
        // The extra pixel puts the bottom of the cut one pixel below the view.
        int height = getHeight() + 1;

        Path path = new Path();
        path.moveTo(-leftOverhang, height - radius);
        path.lineTo(0F, height);
        path.lineTo(width, height);
        path.lineTo(width + rightOverhang, height - radius);
        // The lower half of an ellipse, from its right point to its left point. Example: width
        // 100, radius 20 and an overhang of 50 on each side give an ellipse 200 wide centred at x
        // 50. At x 0 the curve lies about 17 pixels below height − 20, so only about 3 pixels of
        // the corner are cut, against 20 with no overhang.
        path.arcTo(new RectF(-leftOverhang, height - 2F * radius, width + rightOverhang, height), 0F, 180F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }
}
