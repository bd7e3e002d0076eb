/*
 * Freehand drawing surface that keeps every finger stroke as a colored path and redraws all of
 * them on each draw. A touch down opens a new Stroke in the current line color, and later move
 * events extend that last stroke with smoothed curves. onDraw paints the strokes in list order, so
 * newer strokes cover older ones. The shared Paint is recolored per stroke, while its width, caps
 * and style stay fixed.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 画板
 */
public class DrawingBoard extends View {
    private PointF lastPoint;
    private List<Stroke> strokes;
    private Paint paint;
    private boolean enabled = true;
    private int lineColor = 0xffff0000;

    public DrawingBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        lastPoint = new PointF();
        strokes = new ArrayList<>();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xffff0000);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void startStroke() {
        strokes.add(new Stroke(lineColor));
        // Clearing lastPoint makes the next move event begin the new path with moveTo instead of
        // curving on from the previous stroke's end.
        lastPoint = null;
    }

    private void addPoint(int strokeIndex, float x, float y) {
        Path path = strokes.get(strokeIndex).path;
        if (lastPoint == null) {
            lastPoint = new PointF(x, y);
            path.moveTo(x, y);
        } else {
            // smooth the line through the midpoint of the last two touches
            float mx = (lastPoint.x + x) / 2;
            float my = (lastPoint.y + y) / 2;
            // Each segment uses the previous touch as its control point and ends halfway to the
            // new touch. Going from (0,0) to (10,20) adds quadTo(0, 0, 5, 10).
            path.quadTo(lastPoint.x, lastPoint.y, mx, my);
            lastPoint.x = x;
            lastPoint.y = y;
        }
        invalidate();
    }

    private void addPointToCurrent(float x, float y) {
        // Relies on ACTION_DOWN having added a stroke first. The down position itself is never
        // added; the first move point starts the path.
        addPoint(strokes.size() - 1, x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            // Color is set per stroke because one Paint draws them all.
            paint.setColor(stroke.color);
            canvas.drawPath(stroke.path, paint);
        }
    }

    public void setLineColor(int lineColor) {
        // Only strokes started after this call take the new color; existing strokes keep theirs.
        this.lineColor = lineColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                addPointToCurrent(event.getX(), event.getY());
                break;
        }
        return true;
    }

    public class Stroke {
        int color = 0xffff0000;
        Path path;

        public Stroke() {
            path = new Path();
        }

        public Stroke(int lineColor) {
            this();
            this.color = lineColor;
        }
    }
}
