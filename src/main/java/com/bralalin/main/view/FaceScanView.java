/*
 * Draws a scanning overlay on a face rectangle: a grid, a gradient band sweeping downward, and a
 * rounded gradient border. setFaceArea marks the gradients stale and requests a redraw, and onDraw
 * rebuilds them before drawing the three layers in that order. The animator runs only while
 * attached and only triggers redraws.
 */
package com.bralalin.main.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.bralalin.android.util.DensityUtil;

public class FaceScanView extends View {
  /**
   * Sizes are converted from dp once, when the class loads.
   */
  private static final int strokeWidth = DensityUtil.dp2px(2.5f);
  private static final int cornerRadius = DensityUtil.dp2px(5);
  private static final int gridSpacing = DensityUtil.dp2px(12);
  private static final int gridStrokeWidth = DensityUtil.dp2px(0.5f);

  private RectF faceArea;
  private Paint borderPaint;
  private Paint scanPaint;
  private Paint gridPaint;
  private ValueAnimator scanAnimator;
  /**
   * Set when the area changes; the gradients depend only on the area's height, so they are rebuilt
   * only then.
   */
  private boolean gradientDirty;

  public FaceScanView(Context context) {
    super(context);
    init();
  }

  public FaceScanView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FaceScanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(strokeWidth);
    scanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    scanPaint.setStyle(Paint.Style.FILL);
    gridPaint = new Paint();
    gridPaint.setStrokeWidth(gridStrokeWidth);
    gridPaint.setColor(0x4cffffff);
    // Runs from 0 to 1.5 over 2 s, restarting for as long as the view is attached. Each frame only
    // invalidates, and onDraw reads the current value.
    scanAnimator = ValueAnimator.ofFloat(0f, 1.5f);
    scanAnimator.setDuration(2000);
    scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
      }
    });
    scanAnimator.setRepeatMode(ValueAnimator.RESTART);
    scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
    // A plain View skips onDraw unless this flag is cleared.
    setWillNotDraw(false);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    scanAnimator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancelling ends the infinite repeat, so a detached view stops invalidating every frame.
    scanAnimator.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * The reference is kept, not copied. postInvalidate allows calls from any thread, and the lock
   * keeps a draw from seeing the area change halfway.
   */
  public synchronized void setFaceArea(RectF faceArea) {
    this.faceArea = faceArea;
    gradientDirty = true;
    postInvalidate();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With no area or a zero-size one, nothing is drawn, not even the border.
    if (faceArea == null || faceArea.isEmpty()) {
      return;
    }
    updateShaders();
    drawGrid(canvas);
    drawScanLine(canvas);
    drawBorder(canvas);
  }

  private void updateShaders() {
    if (gradientDirty) {
      // Gradients run from y 0 in canvas coordinates and clamp beyond their end; the scan gradient
      // spans half the height, the same as the band.
      LinearGradient laser = new LinearGradient(0, 0, 0, faceArea.height(),
              0xffff553a, 0xffff2a68, Shader.TileMode.CLAMP);
      borderPaint.setShader(laser);
      LinearGradient scan = new LinearGradient(0, 0, 0, faceArea.height() * 0.5f,
              0x00ff553a, 0xccff553a, Shader.TileMode.CLAMP);
      scanPaint.setShader(scan);
      gradientDirty = false;
    }
  }

  private void drawGrid(Canvas canvas) {
    // Counts round to the nearest number of spacings and the offsets center the lines. Example,
    // width 200 and spacing 36: columns = (int)(5.56 + 0.5) = 6, xOffset = (200 - 5*36)/2 = 10, so
    // lines fall at 10, 46, up to 190.
    int columns = (int) (faceArea.width() / gridSpacing + 0.5);
    int rows = (int) (faceArea.height() / gridSpacing + 0.5);
    int xOffset = (int) ((faceArea.width() - (columns - 1) * gridSpacing) / 2.f);
    int yOffset = (int) ((faceArea.height() - (rows - 1) * gridSpacing) / 2.f);
    int xStart = Math.abs(xOffset);
    int yStart = Math.abs(yOffset);
    canvas.save();
    canvas.translate(faceArea.left, faceArea.top);
    for (int i = 0; i < columns; i++) {
      canvas.drawLine(xStart + i * gridSpacing, 0, xStart + i * gridSpacing,
              faceArea.height(), gridPaint);
    }
    for (int i = 0; i < rows; i++) {
      canvas.drawLine(0, yStart + i * gridSpacing, faceArea.width(),
              yStart + i * gridSpacing, gridPaint);
    }
    canvas.restore();
  }

  private void drawScanLine(Canvas canvas) {
    canvas.save();
    float scanHeight = faceArea.height() * 0.5f;
    float minY = faceArea.top;
    float height = faceArea.height();
    // The band's top is top + v*h - h/2 for animated value v. At v = 0 it ends at the area's top
    // and at v = 1.5 it starts at the bottom, so each cycle enters and leaves fully.
    float scanY = (float) scanAnimator.getAnimatedValue() * height + minY - scanHeight;
    // Clipping before the translate keeps the clip in view coordinates, hiding band parts outside
    // the area.
    canvas.clipRect(faceArea);
    // Translating moves the scan gradient with the band, so its fade stays fixed to the band.
    canvas.translate(faceArea.left, scanY);
    canvas.drawRect(0, 0, faceArea.width(), scanHeight, scanPaint);
    canvas.restore();
  }

  private void drawBorder(Canvas canvas) {
    canvas.drawRoundRect(faceArea, cornerRadius, cornerRadius, borderPaint);
  }
}
