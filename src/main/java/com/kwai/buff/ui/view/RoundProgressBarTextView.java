/*
 * Circular progress view drawn entirely in onDraw. It paints a background ring and an optional
 * centered percentage. The progress appears as a clockwise arc from the top in style 0, or as a
 * filled wedge in style 1. In style 0 an optional bitmap marks the arc's end. Styleable attributes
 * set the initial colors, sizes, maximum and style. setProgress clamps the value and redraws,
 * while most other setters only change fields read on the next draw.
 */
package com.kwai.buff.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.kwai.buff.AppResources;

public class RoundProgressBarTextView extends View {
    /**
     * 画笔对象
     */
    private Paint paint;
    /**
     * Optional marker drawn at the end of the arc; its larger side shrinks the ring radius so the
     * marker fits inside the view.
     */
    private Bitmap progressTailBitmap;

    /**
     * 圆环的颜色
     */
    private int cricleColor ;

    /**
     * 圆环进度的颜色
     */
    private int cricleProgressColor;

    /**
     * 中间百分比文字的颜色
     */
    private int textColor;

    /**
     * 文字的大小
     */
    private float textSize;

    /**
     * 圆环的宽度
     */
    private float roundWidth;

    /**
     * 最大进度
     */
    private int max;

    /**
     * 当前进度
     */
    private int progress;
    /**
     * 是否显示出中间的进度
     */
    private boolean showText;

    /**
     * 进度显示模式：
     * 0  圆环形进度
     * 1  实心进度
     */
    private int style;


    public RoundProgressBarTextView(Context context) {
        this(context,null);
    }

    public RoundProgressBarTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RoundProgressBarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();

        // Attributes are read by index. The defaults are a white ring, green progress, white text,
        // 15 px text, a 4 px ring, max 100, text shown and style 0.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.RoundProgressBarTv);

        //获取自定义属性和默认值
        cricleColor = mTypedArray.getColor(2, Color.WHITE);
        cricleProgressColor = mTypedArray.getColor(3, Color.GREEN);
        textColor = mTypedArray.getColor(7, Color.WHITE);
        textSize = mTypedArray.getDimensionPixelSize(8, 15);
        roundWidth = mTypedArray.getDimensionPixelSize(4, 4);
        max = mTypedArray.getInteger(1, 100);
        showText = mTypedArray.getBoolean(0, true);
        style = mTypedArray.getInt(6, 0);
        int resourceId = mTypedArray.getResourceId(5, 0);
        if(resourceId != 0){
            progressTailBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progressTailBitmapWidth = progressTailBitmap == null ? 0 :progressTailBitmap.getWidth();
        int progressTailBitmapHeight = progressTailBitmap == null ? 0 : progressTailBitmap.getHeight();
        // Both circle coordinates use half the width, so the ring is laid out for a view at least
        // as tall as it is wide.
        int centre = getWidth()/2; //获取圆心的x坐标
        // The radius leaves room for half the stroke and half the marker: a width of 200, a stroke
        // of 4 and a 20x20 bitmap give 100 - 2 - 10 = 88.
        int radius = (int) (centre - roundWidth / 2) - Math.max(progressTailBitmapWidth, progressTailBitmapHeight)/2; //圆环的半径
        paint.setColor(cricleColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        //画进度百分比
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
        // For progress 30 and max 120 this is 25; with max and progress both 0 the float result is
        // NaN, which the int cast turns into 0.
        int percent = (int)(((float)progress /(float)max) * 100); //中间的进度百分比，先转换成float在进行除法运算，不然都为0
        float textWidth = paint.measureText(percent + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        // The text appears only in ring style; the filled style hides it even when showText is
        // true.
        if(showText && style == 0){
            canvas.drawText(percent + "%", centre - textWidth / 2 + 3 , centre + textSize /2 - 4, paint); //画出进度百分比
        }

        //设置进度是实心还是空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(cricleProgressColor);  //设置进度的颜色
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限

        switch (style) {
            case 0:
            {
                paint.setStyle(Paint.Style.STROKE);
                // The sweep is 360*progress/max in integer math, so 30 of 120 gives 90 degrees,
                // starting at 270 (the top). The max == 0 check avoids an integer division by
                // zero.
                canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * progress / max, false, paint);  //根据进度画圆弧，从270度开始
                break;
            }
            case 1:
            {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Draws a wedge through the centre; nothing is drawn at zero progress.
                if(progress !=0)
                    canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * progress / max, true, paint);  //根据进度画圆弧
                break;
            }
            default:
                break;
        }

        // Centres the marker on the arc's end, with degree measured clockwise from the top. Every
        // branch works out to x = centre + r*sin(degree) and y = centre - r*cos(degree), so 90
        // gives (centre + r, centre) and 180 gives (centre, centre + r).
        if(style == 0 && progressTailBitmap != null){
            int degree = max == 0 ? 0 : 360 * progress / max;
            int progressTailX = 0;
            int progressTailY = 0;
            if (degree <= 90) {
                progressTailX = centre + (int) (radius * Math.sin(degree * Math.PI / 180));
                progressTailY = centre - (int) (radius * Math.cos(degree * Math.PI / 180));
            } else if (degree <= 180) {
                progressTailX = centre + (int) (radius * Math.sin((180 - degree) * Math.PI / 180));
                progressTailY = centre + (int) (radius * Math.cos((180 - degree) * Math.PI / 180));
            } else if (degree <= 270) {
                progressTailX = centre - (int) (radius * Math.cos((270 - degree) * Math.PI / 180));
                progressTailY = centre + (int) (radius * Math.sin((270 - degree) * Math.PI / 180));
            } else {
                progressTailX = centre - (int)(radius * Math.sin((360 - degree) * Math.PI / 180));
                progressTailY = centre - (int) (radius * Math.cos((360 - degree) * Math.PI / 180));
            }
            canvas.drawBitmap(progressTailBitmap, progressTailX - progressTailBitmapWidth / 2, progressTailY - progressTailBitmapHeight / 2, paint);
        }

    }

    public int getMax() {
        return max;
    }

    /**
     * Rejects negative values but neither clamps the current progress nor redraws.
     */
    public void setMax(int max) {
        if(max < 0){
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    // 实时更新进度
    public void setProgress(int progress) {
        // Values above max are clamped, so 150 with max 100 stores 100; the check that follows
        // then always passes, and the view redraws.
        if(progress < 0){
            throw new IllegalArgumentException("progress not less than 0");
        }
        if(progress > max){
            progress = max;
        }
        if(progress <= max){
            this.progress = progress;
            invalidate();
        }
    }

    public int getCricleColor() {
        return cricleColor;
    }

    /**
     * Like the other appearance setters that do not call invalidate(), this change shows only on
     * the next redraw.
     */
    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return cricleProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setShowText(boolean showText){
        this.showText = showText;
        invalidate();
    }

    /**
     * Decodes the resource immediately and does not redraw; if decoding fails, the marker becomes
     * null and is skipped.
     */
    public void setStrokeProgressTailDrawable(int resourceId){
        this.progressTailBitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
    }

}
