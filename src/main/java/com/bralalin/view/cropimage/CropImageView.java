/*
 * Shows an image fitted and centred in the view, with a square crop box that the user can drag or
 * resize, and cuts the boxed pixels out as a bitmap. setImage marks the layout stale. onDraw then
 * runs layoutImage, which computes imageRect and cropRect, then draws the image, darkens
 * everything outside cropRect and draws the CropOverlayDrawable. onTouchEvent edits cropRect in
 * place and invalidates, and on the final lift keepCropInBounds pulls the box back into the view.
 */
package com.bralalin.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    protected Drawable image;
    protected CropOverlayDrawable cropOverlay;
    protected Context context;

    /**
     * A second finger moves the state from idle to pinch and, on the next event, to pinch-move;
     * while the state is not idle, moves leave the box alone.
     */
    private final int stateIdle = 1;
    private final int statePinch = 2;
    private final int statePinchMove = 3;
    private int touchState = stateIdle;

    private final int minWidth = 300;
    private final int minHeight = 300;
    private int targetWidth = 300;
    private int targetHeight = 300;

    private final int edgeTopLeft = 1;
    private final int edgeTopRight = 2;
    private final int edgeBottomLeft = 3;
    private final int edgeBottomRight = 4;
    private final int areaInside = 5;
    private final int areaOutside = 6;
    private final int areaNone = 7;
    public int currentEdge = areaNone;
    private float lastX = 0, lastY = 0;

    public CropImageView(Context context) {
        super(context);
        initOverlay(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverlay(context);

    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOverlay(context);
    }

    private void initOverlay(Context context) {
        this.context = context;
        cropOverlay = new CropOverlayDrawable(context);
    }

    public void setImage(Drawable image, int targetWidth, int targetHeight) {
        this.image = image;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        // This makes layoutImage recompute both rects on the next draw, which also resets any box
        // the user has moved.
        needsLayout = true;
        invalidate();
    }

    protected float aspectRatio = 0.0f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int pointerCount = event.getPointerCount();

        if (pointerCount > 1) {
            if (touchState == stateIdle) {
                touchState = statePinch;
            } else if (touchState == statePinch) {
                touchState = statePinchMove;
            }
        } else {
            // On return from a pinch, the remaining finger's position becomes the new reference,
            // so the first move does not jump by the distance between the fingers.
            if (touchState == statePinch || touchState == statePinchMove) {
                lastX = event.getX();
                lastY = event.getY();
            }
            touchState = stateIdle;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();

                // Hit-testing uses the overlay bounds, which reach half a handle past cropRect,
                // while insideCrop tests cropRect itself. A press on a handle's outer half
                // therefore counts as a corner but not as inside.
                currentEdge = getEdgeAt((int) lastX, (int) lastY);
                insideCrop = cropRect.contains((int) event.getX(), (int) event.getY());


                Log.v("currentEdge：" + currentEdge, "-------");

                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                if (touchState == statePinchMove) {

                } else if (touchState == stateIdle) {
                    int diffX = (int) (x - lastX);
                    int diffY = (int) (y - lastY);

                    lastX = event.getX();
                    lastY = event.getY();

                    // Moves under one pixel truncate to zero; lastX and lastY have already
                    // advanced, so such fractions are not carried over.
                    if (diffX == 0 && diffY == 0) return true;

                    // The axis with the larger move decides, and a tie picks diffX. Example: a
                    // drag of (+10, -4) gives toMove 10.
                    int toMove = Math.abs(diffX) < Math.abs(diffY) ? diffY : diffX;

                    Log.v("Help", "toMove " + toMove);

                    Rect tempRect = new Rect(cropRect);

                    switch (currentEdge) {
                        // Each corner moves both of its edges by toMove, so the box stays square.
                        // At top-left, a drag right or down by 10 shifts left and top by 10, so
                        // each side shrinks by 10.
                        case edgeTopLeft:
                            //放大缩小
                            cropRect.set(cropRect.left + toMove, cropRect.top + toMove, cropRect.right, cropRect.bottom);
                            break;
                        // Top-right grows when dragged up or right. A drag up of 10 (toMove -10
                        // from Y) and a drag right of 10 (toMove 10 from X) both raise top by 10
                        // and push right out by 10.
                        case edgeTopRight:
                            //放大缩小
                            if (toMove == diffY) {
                                cropRect.set(cropRect.left, cropRect.top + toMove, cropRect.right - toMove, cropRect.bottom);
                            } else {
                                cropRect.set(cropRect.left, cropRect.top - toMove, cropRect.right + toMove, cropRect.bottom);
                            }
                            break;
                        // Bottom-left mirrors top-right: a drag left of 10 from X or a drag down
                        // of 10 from Y both move left out by 10 and bottom down by 10.
                        case edgeBottomLeft:
                            //放大缩小
                            if (toMove == diffX) {
                                cropRect.set(cropRect.left + toMove, cropRect.top, cropRect.right, cropRect.bottom - toMove);
                            } else {
                                cropRect.set(cropRect.left - toMove, cropRect.top, cropRect.right, cropRect.bottom + toMove);
                            }
                            break;
                        case edgeBottomRight:
                            //放大缩小
                            cropRect.set(cropRect.left, cropRect.top, cropRect.right + toMove, cropRect.bottom + toMove);
                            break;
                        // The box only moves when the press started inside cropRect itself, not
                        // just inside the handle-padded overlay bounds.
                        case areaInside:
                            //移动裁剪区域
                            if (insideCrop) {
                                cropRect.offset(diffX, diffY);
                            }
                            break;
                        case areaNone:
                            break;
                    }

                    // This undoes a step that takes the width below minWidth, which is in pixels,
                    // but only when the width was at least minWidth before. Example: width 310
                    // with toMove 20 at top-left gives 290, which is reverted.
                    if (cropRect.width() < minWidth && tempRect.width() >= minWidth) {
                        cropRect.set(tempRect);
                    }


                    cropRect.sort();
                    invalidate();
                }

                break;
            // Lifting an extra finger ends the gesture, so the remaining finger does not resize or
            // move the box until a new press.
            case MotionEvent.ACTION_POINTER_UP:
                currentEdge = areaNone;

                break;

            case MotionEvent.ACTION_UP:

                keepCropInBounds();

                break;

        }
        return true;
    }

    /**
     * Tests the four handle squares in the order top-left, top-right, bottom-left, bottom-right,
     * each the handle's intrinsic size at a corner of the overlay bounds, then the rest of the
     * bounds. Example: bounds left 100 and a 40-pixel handle give a top-left x range of 100 to
     * 139.
     */
    public int getEdgeAt(int xPos, int yPos) {
        if (cropOverlay.getBounds().left <= xPos && xPos < (cropOverlay.getBounds().left + cropOverlay.getPointWidth())
                && cropOverlay.getBounds().top <= yPos && yPos < (cropOverlay.getBounds().top + cropOverlay.getPointHeight())) {
            return edgeTopLeft;
        } else if (cropOverlay.getBounds().right - cropOverlay.getPointWidth() <= xPos && xPos < cropOverlay.getBounds().right
                && cropOverlay.getBounds().top <= yPos && yPos < (cropOverlay.getBounds().top + cropOverlay.getPointHeight())) {
            return edgeTopRight;
        } else if (cropOverlay.getBounds().left <= xPos && xPos < (cropOverlay.getBounds().left + cropOverlay.getPointWidth())
                && cropOverlay.getBounds().bottom - cropOverlay.getPointHeight() <= yPos && yPos < cropOverlay.getBounds().bottom) {
            return edgeBottomLeft;
        } else if (cropOverlay.getBounds().right - cropOverlay.getPointWidth() <= xPos && xPos < cropOverlay.getBounds().right
                && cropOverlay.getBounds().bottom - cropOverlay.getPointHeight() <= yPos && yPos < cropOverlay.getBounds().bottom) {
            return edgeBottomRight;
        } else if (cropOverlay.getBounds().contains(xPos, yPos)) {
            return areaInside;
        } else {
            return areaOutside;
        }


    }

    protected final float touchThreshold = 5.0f;

    protected final float defaultRatio = 0.333333f;

    protected Rect displayRect = new Rect(); // rect for layout drawable or cropping in.. this is the base reference rect
    protected Rect imageRect = new Rect(); // rect for image
    protected Rect cropRect = new Rect(); // rect for cropbox

    protected boolean needsLayout = true;
    private boolean insideCrop = true;

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return; // nothing to do!
        if (image.getIntrinsicWidth() == 0 || image.getIntrinsicHeight() == 0) {
            return;
        }
        layoutImage();

        // Draw image layer (the layer that is being cropped).
        image.draw(canvas);

        // Darken the portion outside of the crop region in the draw area.
        canvas.save();
        // DIFFERENCE clips to everything except cropRect, so only the outside gets the translucent
        // black wash.
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        canvas.drawColor(0xA0000000);
        canvas.restore();

        // Draw the crop overlay.
        cropOverlay.draw(canvas);
    }

    protected void layoutImage() {
        if (needsLayout) {
            // The width is the smaller of the view width and the image's intrinsic width times
            // density; the height follows from the aspect ratio, and the result is centred.
            // Example: a 400 by 300 image at density 3 in a 1080-wide view draws at 1080 by 810.
            float imageAR = aspectRatio = (float) image.getIntrinsicWidth() / (float) image.getIntrinsicHeight();

            final float mDensity = context.getResources().getDisplayMetrics().density;

            int drawWidth = Math.min(this.getWidth(), (int) (mDensity * image.getIntrinsicWidth() + 0.5f));

            int drawHeight = (int) (drawWidth / imageAR);

            int imgOx = (this.getWidth() - drawWidth) / 2;
            int imgOy = (this.getHeight() - drawHeight) / 2;

            // populate the image rect (the aspect-correct rect for showing whole image)
            displayRect.set(imgOx, imgOy, imgOx + drawWidth, imgOy + drawHeight);
            imageRect.set(displayRect);

            int cropWidth;
            int cropHeight;

            // The dp target is turned into pixels, then shrunk to fit the view while keeping the
            // target ratio. Example: 300 dp at density 3 is 900 pixels; in a 1080 by 800 view the
            // height is cut to 800 and the width follows to 800.
            cropWidth = dpToPx(context, targetWidth);
            cropHeight = dpToPx(context, targetHeight);


            if (cropWidth > this.getWidth()) {
                cropWidth = this.getWidth();
                cropHeight = cropWidth * targetHeight / targetWidth;
            }

            if (cropHeight > this.getHeight()) {
                cropHeight = this.getHeight();
                cropWidth = cropHeight * targetWidth / targetHeight;
            }

            int cropOx = (this.getWidth() - cropWidth) / 2;
            int cropOy = (this.getHeight() - cropHeight) / 2;

            // set rect for crop area
            cropRect.set(cropOx, cropOy, cropOx + cropWidth, cropOy + cropHeight);

            needsLayout = false;
        }
        // This runs on every draw, not only after a layout pass, so the overlay follows cropRect
        // as touches change it.
        image.setBounds(imageRect);
        cropOverlay.setBounds(cropRect);
    }

    /**
     * Moves the box back inside the view. A box larger than the view is trimmed by the same amount
     * on both sides, so it stays square.
     */
    protected void keepCropInBounds() {
        int cropLeft = cropRect.left;
        int cropTop = cropRect.top;

        boolean changed = false;
        if (cropRect.left < 0) {
            changed = true;
            cropLeft = 0;
        }
        if (cropRect.top < 0) {
            changed = true;
            cropTop = 0;
        }
        if (cropRect.right > this.getWidth()) {
            changed = true;
            cropLeft = Math.max(0, this.getWidth() - cropRect.width());
        }
        if (cropRect.bottom > this.getHeight()) {
            changed = true;
            cropTop = Math.max(0, this.getHeight() - cropRect.height());
        }

        cropRect.offsetTo(cropLeft, cropTop);
        // Example: a 900 by 1000 box in a 1080 by 800 view, once placed at 0,0, has an overhang of
        // 200 and ends up 700 by 800.
        int over = Math.max(cropRect.right - this.getWidth(), cropRect.bottom - this.getHeight());
        if (over > 0) {
            cropRect.right -= over;
            cropRect.bottom -= over;
        }

        if (changed) {
            invalidate();
        }

    }

    public Bitmap getCropImage() {
        // Renders the whole view over white, including the image only, then cuts out cropRect.
        // cropRect must lie inside the view or createBitmap throws. Without an image there is
        // nothing to cut out, and the result is null.
        if (image == null) return null;
        Bitmap output_bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(output_bitmap);
        canvas.drawColor(0xffffffff);
        image.draw(canvas);

        Matrix matrix = new Matrix();
        // layoutImage sets imageRect equal to displayRect, so with those rects the scale is 1 and
        // the crop keeps its on-screen pixel size.
        float scale = displayRect.width() / (float) imageRect.width();
        matrix.postScale(scale, scale);
        Bitmap croped_bitmap = Bitmap.createBitmap(output_bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), matrix, true);
        output_bitmap.recycle();

        return croped_bitmap;
    }

    /**
     * Rounds to the nearest pixel: 300 dp at density 2.625 is 787.5, and adding 0.5 before
     * truncation gives 788.
     */
    public int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
