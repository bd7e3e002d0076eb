/*
 * Circular progress indicator drawn as a translucent full circle for the track, with an arc over
 * it. The arc's sweep is the progress fraction of 360 degrees, starting at the top and running
 * clockwise.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度
 */
public class RoundProgressView extends View {
    float strokeWidth = 4;
    Paint progressPaint,trackPaint;
    RectF bounds;
    float progress = 0;

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context){
        setWillNotDraw(false);
        // The width is given in dp and stored in pixels; at density 2, the default 4 becomes 8.
        strokeWidth = strokeWidth*getResources().getDisplayMetrics().density;
        progressPaint = new Paint();
        progressPaint.setColor(0xfffff840);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);

        trackPaint = new Paint();
        trackPaint.setColor(0xff000000);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        // Must come after setColor, which also sets alpha, leaving the track black at alpha 0x70.
        trackPaint.setAlpha(0x70);
        bounds = new RectF();
    }

    public void setProgressColor(int color){
        progressPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Insetting by half the stroke keeps the arc's stroke, which is centered on the oval's
        // edge, inside the view.
        bounds.left = strokeWidth*0.5f;
        bounds.top = strokeWidth*0.5f;
        bounds.right = getMeasuredWidth()-strokeWidth*0.5f;
        bounds.bottom = getMeasuredHeight()-strokeWidth*0.5f;
    }

    /**
     * Clamps to 0..1: a value of 1.4 draws a full ring and -0.2 draws none.
     */
    public void setProgress(float progress){
        if (progress>1){
            this.progress = 1;
        }else if(progress<0){
            this.progress = 0;
        }else{
            this.progress = progress;
        }
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth){
        this.strokeWidth = strokeWidth*getResources().getDisplayMetrics().density;
        progressPaint.setStrokeWidth(this.strokeWidth);
        trackPaint.setStrokeWidth(this.strokeWidth);
        // The relayout reruns onMeasure, which recomputes the inset bounds for the new width.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - strokeWidth * 0.5f, trackPaint);
        // 270 degrees is the top. A progress of 0.25 sweeps 90 degrees, from the top to the right
        // side.
        canvas.drawArc(bounds, 270, progress * 360, false, progressPaint);
    }
}
