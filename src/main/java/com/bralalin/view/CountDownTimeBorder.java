/*
 * Draws a border that fills clockwise as the level rises: down the right edge from the top, then
 * along the bottom from right to left, up the left edge, and along the top from left to right.
 * Each edge is a quarter of maxLevel. updateTimer sets the colour, the maximum and the level
 * together and requests a redraw.
 */
package com.bralalin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bralalin.android.util.DensityUtil;

public class CountDownTimeBorder extends FrameLayout {

    private Paint paint;

    private float level;

    private float maxLevel = 1F;

    /**
     * A quarter of maxLevel; the default 0.25 matches the default maximum of 1.
     */
    private double segmentLevel = 0.25;

    private int borderWidth = 0;

    private boolean blinkOn = false;

    private int urgentColor = Color.parseColor("#FF0000");

    private int urgentDimColor = Color.parseColor("#40FF0000");

    private int normalColor = Color.parseColor("#FFF200");

    public CountDownTimeBorder(@NonNull Context context) {
        super(context);
        // Set before initPaint, which reads it for the stroke width.
        borderWidth = DensityUtil.dp2px(6F);
        initPaint();
    }

    public CountDownTimeBorder(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        borderWidth = DensityUtil.dp2px(6F);
        initPaint();
    }

    public CountDownTimeBorder(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderWidth = DensityUtil.dp2px(6F);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each edge is drawn only once the level reaches its start, and earlier edges are clamped
        // to full length. Example: max 40 gives segments of 10, so level 25 draws the full right
        // and bottom edges and the left edge from the bottom up to half height, with no top edge.
        if (level >= segmentLevel * 3) {
            float endX = (float) ((level - segmentLevel * 3) * (getWidth() / segmentLevel));
            canvas.drawLine(0, 0, endX, 0, paint);
        }
        if (level >= segmentLevel * 2) {
            float startY = (float) getHeight() - (float) (Math.min(level - segmentLevel * 2, segmentLevel) * (getHeight() / segmentLevel));
            canvas.drawLine(0, getHeight(), 0, startY, paint);
        }
        if (level >= segmentLevel) {
            float endX = (float) getWidth() - (float) (Math.min(level - segmentLevel, segmentLevel) * (getWidth() / segmentLevel));
            canvas.drawLine(getWidth(), getHeight(), endX, getHeight(), paint);
        }
        // The first segment grows from the top down the right edge and reaches the bottom when
        // level equals segmentLevel.
        float endY = (float) (Math.min(level, segmentLevel) * (getHeight() / segmentLevel));
        canvas.drawLine(getWidth(), borderWidth / 2, getWidth(), endY, paint);
    }

    private void initPaint() {
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMaxLevel(float maxLevel) {
        this.maxLevel = maxLevel;
        this.segmentLevel = this.maxLevel / 4.0;
    }

    public void setLevel(float level) {
        this.level = level;
        // postInvalidate allows calls from threads other than the UI thread.
        postInvalidate();
    }

    public void updateTimer(float max, float level) {
        // The colour depends on the level passed to this call. Below 10, it alternates between
        // the two red shades on each call.
        paint.setColor(level < 10 ? (blinkOn ? urgentColor : urgentDimColor) : normalColor);
        blinkOn = !blinkOn;
        setMaxLevel(max);
        setLevel(level);
    }

    /**
     * The paint colour changes only in updateTimer, so a new colour shows from its next call.
     */
    public void setUrgentColor(int color) {
        this.urgentColor = color;
        postInvalidate();
    }

    public void setNormalColor(int color) {
        this.normalColor = color;
        postInvalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }
}
