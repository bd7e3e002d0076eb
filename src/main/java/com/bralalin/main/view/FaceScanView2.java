/*
 * Draws a face mesh from landmark points: setFaceData walks a fixed index table to build a path of
 * connected segments and collects the points used, and onDraw strokes the path and draws each
 * point as a dot. Three extra points, numbered 101 to 103, are extrapolated from existing
 * landmarks. Each call also starts a pulsing alpha animation on the whole view.
 */
package com.bralalin.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bralalin.android.util.DensityUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 用于在人脸上进行轮廓加点显示
 */

public class FaceScanView2 extends View {
  //人脸轮廓点序号，101~103 为拟合出的额外点, -1表示空断点
  private static final int[] faceContourIndices = {
          -1,
          0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
          10, 11, 12, 13, 14, 15, 16, 17, 18, 101,
          102, 103, 0, -1,
          0, 21, 23, 24, 63, 74, 29, 30, 31, 32,
          18, -1,
          0, 39, 41, 43, 45, 47, 49, 39, -1,
          18, 57, 55, 53, 51, 61, 59, 57, -1,
          45, 63, -1,
          74, 51, -1,
          1, 39, 66, 1, -1,
          3, 39, -1,
          3, 63, -1,
          4, 66, 67, 4, -1,
          67, 75, 6, 85, 84, 8, -1,
          17, 57, 71, 17, -1,
          15, 57, -1,
          15, 74, -1,
          14, 71, 70, 14, -1,
          70, 81, 12, 83, 84, 10, -1, 75,
          77, 78, 79, 81, 83, 84, 85, 75,
          88, 90, 81, -1,
          67, 100, 70, 99, 67, -1,
          71, 72, 73, 97, 64, 65, 66, -1,
          65, 98, 72, 99, 65, -1,
          45, 64, 73, 51,
          -1, 101, 57, -1,
          101, 30, -1,
          101, 39, -1,
          102, 57, -1,
          102, 97, -1,
          102, 39, -1,
          103, 39, -1,
          103, 57, -1,
          103, 23
  };
  private static final int lineWidth = DensityUtil.dp2px(1);
  private static final int pointRadius = DensityUtil.dp2px(2);

  private Paint paint;
  private Path contourPath;
  /**
   * A landmark listed several times in the table is the same object each time, so the set holds it
   * once and it is drawn once.
   */
  private Set<PointF> landmarkPoints;

  public FaceScanView2(Context context) {
    super(context);
    init();
  }

  public FaceScanView2(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FaceScanView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    setWillNotDraw(false);
  }

  public void setFaceData(PointF[] boundaryPoints) {
    // The table reads indices up to 100 and computeLandmark reads 0, 18, 97 and 99, so fewer than
    // 101 points clears the mesh.
    if (boundaryPoints == null || boundaryPoints.length < 101) {
      contourPath = null;
      landmarkPoints = null;
    } else {
      contourPath = new Path();
      buildContour(boundaryPoints);
    }
    invalidate();

    // A new animation starts on every call, even when the mesh was cleared; it fades between full
    // and half opacity, 800 ms each way.
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
    anim.setDuration(800);
    anim.setRepeatMode(Animation.REVERSE);
    anim.setRepeatCount(Animation.INFINITE);
    startAnimation(anim);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (contourPath != null) {
      paint.setStrokeWidth(lineWidth);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0x33ffffff);
      canvas.drawPath(contourPath, paint);
    }
    if (landmarkPoints != null) {
      for (PointF point : landmarkPoints) {
        paint.setStrokeWidth(pointRadius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawCircle(point.x, point.y, pointRadius, paint);
      }
    }
  }

  private void buildContour(PointF[] p) {
    contourPath = new Path();
    landmarkPoints = new HashSet<>(faceContourIndices.length);
    boolean moveTo = false;
    // The extra points are computed once before the walk, since the table names each of them
    // several times.
    PointF index101 = computeLandmark(p, 101);
    PointF index103 = computeLandmark(p, 103);
    PointF index102 = computeLandmark(p, 102);
    for (int i = 0; i < faceContourIndices.length; i++) {
      // -1 only marks that the next point starts a new segment with moveTo; the table begins with
      // -1, so the first point never joins the path origin.
      if (faceContourIndices[i] == -1) {
        moveTo = true;
        continue;
      }
      PointF point;
      switch (faceContourIndices[i]) {
        case 101:
          point = index101;
          break;
        case 102:
          point = index102;
          break;
        case 103:
          point = index103;
          break;
        default:
          point = p[faceContourIndices[i]];
          break;
      }
      if (moveTo) {
        contourPath.moveTo(point.x, point.y);
        moveTo = false;
      } else {
        contourPath.lineTo(point.x, point.y);
      }
      landmarkPoints.add(point);
    }
  }

  /**
   * 根据已有坐标点，拟合出 101,102,103 对应的额外三个点
   */
  private PointF computeLandmark(PointF[] p, int i) {
    // Point 102 lies on the line from p[99] through p[97], at 3.2 times their distance from p[99].
    PointF point = new PointF();
    point.x = (p[97].x - p[99].x) * 3.2f + p[99].x;
    point.y = (p[97].y - p[99].y) * 3.2f + p[99].y;
    if (i == 102) { //102的特殊点
      return point;
    }
    PointF temp = new PointF();
    temp.x = (p[97].x - p[99].x) * 2.8f + p[99].x;
    temp.y = (p[97].y - p[99].y) * 2.8f + p[99].y;
    // For 101 and 103, a point 15% or 85% of the way from p[18] to p[0] is shifted by the offset
    // from the midpoint of p[0] and p[18] to the point at 2.8 times along that same line.
    PointF center = new PointF();
    center.x = (p[0].x + p[18].x) / 2.0f;
    center.y = (p[0].y + p[18].y) / 2.0f;
    PointF distance = new PointF(temp.x - center.x, temp.y - center.y);
    point = new PointF();
    // Example: p[0] = (0,100), p[18] = (100,100), p[99] = (50,60), p[97] = (50,50). Then 102 =
    // (50,28), the 2.8 point is (50,32), the offset is (0,-68), so 101 = (85,32) and 103 =
    // (15,32).
    if (i == 101) {
      point.x = (p[0].x - p[18].x) * 0.15f + p[18].x;
      point.y = (p[0].y - p[18].y) * 0.15f + p[18].y;
    } else if (i == 103) {
      point.x = (p[0].x - p[18].x) * 0.85f + p[18].x;
      point.y = (p[0].y - p[18].y) * 0.85f + p[18].y;
    }
    point.x += distance.x;
    point.y += distance.y;

    return point;
  }
}
