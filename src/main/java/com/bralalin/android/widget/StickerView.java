/*
 * Touch-driven layer of bitmap stickers that can be dragged with one finger and scaled, rotated
 * and moved with two. A down event picks the topmost sticker under the finger, and move events
 * post their transforms onto that sticker's matrix. A release within the tap timeout counts as a
 * click, and the default click listener removes the tapped sticker. Drawing walks the list in
 * order, so later stickers sit on top, matching the reverse search used for hit tests.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends View {
    private static final int MODE_MOVE = 0;
    private static final int MODE_PINCH = 1;
    private static final int MODE_NONE = -1;
    /**
     * Set to MODE_MOVE after a down, MODE_PINCH after a second finger and MODE_NONE once an extra
     * finger lifts. Move events act only in the first two modes.
     */
    private int touchMode;
    private Sticker currentSticker;
    private float lastSpacing;
    private float lastRotation;
    private PointF lastTouch = new PointF();
    private boolean enabled = true;
    private List<Sticker> stickers = new ArrayList<>();
    private Paint paint;
    public interface OnStickerClickListener{
        void onStickerClick(Sticker sticker);
    }
    private OnStickerClickListener stickerClickListener;
    private boolean showBorders = false;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10);
        paint.setColor(0xff00ff00);
        paint.setStyle(Paint.Style.STROKE);
        setOnStickerClickListener(new OnStickerClickListener() {
            @Override
            public void onStickerClick(Sticker sticker) {
                Log.d("canvas","sticker:"+sticker);
                removeSticker(sticker);
            }
        });
    }

    /**
     * Holds one sticker's bitmap and transform. draw, contains and the pinch code dereference its
     * fields, so bitmap, matrix, matrixInvert, bounds, transformedRect, view, boundPaint and the
     * two-element srcPoints and touchPoint arrays must be set before the sticker is used.
     */
    public class Sticker{
        boolean hidden;
        Bitmap bitmap;
        Matrix matrix;
        RectF bounds;
        Matrix matrixInvert;
        RectF transformedRect;
        StickerView view;
        float[] srcPoints;
        Paint boundPaint;
        float[] touchPoint;
        public void draw(Canvas canvas) {
            if (!hidden) {
                canvas.drawBitmap(bitmap, matrix, view.paint);
            }
            if (view.showBorders) {
                // With borders on, draws the transformed bounds, the untransformed bounds, and the
                // last point tested by contains as left in sticker space.
                matrix.mapRect(transformedRect, bounds);
                canvas.drawRect(transformedRect.left, transformedRect.top, transformedRect.right, transformedRect.bottom, boundPaint);
                canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, boundPaint);
                canvas.drawPoint(touchPoint[0], touchPoint[1], boundPaint);
            }
        }
        /**
         * Maps the point back into the sticker's untransformed space and tests it against its bounds.
         */
        public boolean contains(float x,float y){
            touchPoint[0] = x;
            touchPoint[1] = y;
            // Inverting maps view coordinates into the bitmap's own space, so a rotated or scaled
            // sticker is hit only on its visible area.
            matrix.invert(matrixInvert);
            matrixInvert.mapPoints(touchPoint);
            return bounds.contains(touchPoint[0], touchPoint[1]);
        }
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    private Sticker findStickerAt(float x,float y){
        // Searching from the end returns the sticker drawn last, the one on top.
        for (int i=stickers.size()-1;i>=0;i--) {
            if (stickers.get(i).contains(x,y)){
                return stickers.get(i);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStickers(canvas);
    }

    private void drawStickers(Canvas canvas) {
        for (Sticker sticker:stickers) {
            sticker.draw(canvas);
        }
    }
    private boolean tapPending = false;
    private void scheduleTap(){
        tapPending = true;
        // Clears tapPending after the system tap timeout; releasing before then makes finishTap
        // report a click.
        postDelayed(tapTimeoutRunnable, ViewConfiguration.getTapTimeout());
    }
    private void finishTap(){
        if (tapPending){
            removeCallbacks(tapTimeoutRunnable);
            // Fires only when the down event landed on a sticker.
            if (currentSticker!=null&&stickerClickListener!=null){
                stickerClickListener.onStickerClick(currentSticker);
                invalidate();
            }
        }
    }
    private Runnable tapTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            tapPending = false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        // Masking drops the pointer index bits, so second-finger down and up events match their
        // cases.
        switch (event.getAction()&MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                lastTouch.x = event.getX();
                lastTouch.y = event.getY();
                touchMode = MODE_MOVE;
                currentSticker = findStickerAt(event.getX(),event.getY());
                scheduleTap();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = MODE_PINCH;
                // Records the baselines that pinch moves are measured against.
                lastSpacing = spacing(event);
                lastRotation = rotation(event);
                lastTouch.x = midX(event);
                lastTouch.y = midY(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentSticker != null) {
                    if (touchMode==MODE_MOVE){
                        // Adds the finger's step in view coordinates, on top of any earlier scale
                        // and rotation.
                        currentSticker.matrix.postTranslate(event.getX()-lastTouch.x,event.getY()-lastTouch.y);
                        lastTouch.x = event.getX();
                        lastTouch.y = event.getY();
                    }else if(touchMode==MODE_PINCH){
                        float midX = midX(event);
                        float midY = midY(event);
                        currentSticker.matrix.postTranslate(midX-lastTouch.x, midY-lastTouch.y);
                        lastTouch.x = midX;
                        lastTouch.y = midY;
                        float spacing = spacing(event);
                        // Scale is relative to the last move: fingers going from 100 to 150 pixels
                        // apart scale by 1.5.
                        float scale = spacing/lastSpacing;
                        float[] points = new float[2];
                        // srcPoints is a point in the sticker's own coordinates. Mapping it gives
                        // its current view position, used as the pivot for scaling and rotation.
                        currentSticker.matrix.mapPoints(points, currentSticker.srcPoints);
                        currentSticker.matrix.postScale(scale, scale, points[0], points[1]);
                        lastSpacing = spacing;
                        float rotation = rotation(event);
                        float deltaAngle = rotation-lastRotation;
                        // unwrap jumps across the 0/360 boundary
                        if (deltaAngle>300){
                            deltaAngle = deltaAngle-360;
                        }else if(deltaAngle<-300){
                            deltaAngle = deltaAngle+360;
                        }
                        currentSticker.matrix.postRotate(deltaAngle, points[0], points[1]);
                        lastRotation = rotation;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Moves are then ignored until the next down event.
                touchMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_UP:
                finishTap();
                Log.d("monster","target:"+ currentSticker);
                break;
        }
        return true;
    }

    public void setOnStickerClickListener(OnStickerClickListener listener){
        this.stickerClickListener = listener;
    }
    public void removeSticker(Sticker sticker){
        stickers.remove(sticker);
        invalidate();
    }
    private float midX(MotionEvent event){
       // Uses pointers 0 and 1 only; any further fingers are ignored.
       return 0.5f*(event.getX(0)+event.getX(1));
    }
    private float midY(MotionEvent event){
        return 0.5f*(event.getY(0)+event.getY(1));
    }
    private float spacing(MotionEvent event){
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }
    private float rotation(MotionEvent event){
        float spacing = spacing(event);
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        // asin gives -90 to 90, which is mirrored to 90..270 when dx is negative and then shifted
        // by 90 into 0..360. For example, dx = 10, dy = 0 gives 90; dx = 0, dy = 10 gives 180; and
        // dx = -10, dy = 0 gives 270.
        double angle = Math.toDegrees(Math.asin(deltaY/spacing));
        if (deltaX<0){
            angle = 180-angle;
        }
        return (float) angle+90;
    }
}
