/*
 * Draws a switch by hand in onDraw from the checked and pressed state, with no animation between
 * states. A click goes through performClick to toggle. setChecked redraws only on a real change,
 * and pressed-state changes also trigger a redraw so the darker colour shows while held.
 */
package com.kwai.chat.commonview.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.kwai.chat.commonview.CommonViewResources;

/**
 * On/off switch: a rounded track (primaryColor when on, grey when off) with a white thumb that
 * sits right when on. A click toggles it. hasShadow draws a soft shadow under the thumb.
 */
public class SwitchButton extends View implements Checkable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    private boolean hasShadow;
    private int primaryColor;
    private int primaryColorDark;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, CommonViewResources.Styleable.SwitchButton);
        hasShadow = a.getBoolean(CommonViewResources.Styleable.SwitchButton_hasShadow, true);
        checked = a.getBoolean(CommonViewResources.Styleable.SwitchButton_isChecked, false);
        primaryColor = a.getColor(CommonViewResources.Styleable.SwitchButton_primaryColor, 0xFFFF5A5F);
        primaryColorDark = a.getColor(CommonViewResources.Styleable.SwitchButton_primaryColorDark, 0xFFCC484C);
        a.recycle();
        if (hasShadow) {
            // Shadow layers on plain shapes are drawn only in software on hardware-accelerated
            // views before API 28, so the view uses a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Toggles before super.performClick so a click listener already sees the new state;
        // setChecked fires no callback of its own.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 3 dp inset leaves room for the thumb shadow. For example, a 52 by 32 px view with no
        // padding at density 2 gets pad 6 and a track 40 by 20 with radius 10. A checked thumb is
        // then centred at x 36 with radius 8.
        float pad = hasShadow ? 3 * getResources().getDisplayMetrics().density : 0;
        rect.set(getPaddingLeft() + pad, getPaddingTop() + pad, getWidth() - getPaddingRight() - pad,
                getHeight() - getPaddingBottom() - pad);
        float radius = rect.height() / 2;
        // The paint is shared with the thumb, so the shadow set for the previous frame's thumb is
        // cleared before the track is drawn.
        paint.clearShadowLayer();
        paint.setColor(checked ? (isPressed() ? primaryColorDark : primaryColor) : 0xFFDDDDDD);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float cx = checked ? rect.right - radius : rect.left + radius;
        paint.setColor(Color.WHITE);
        if (hasShadow) {
            paint.setShadowLayer(pad, 0, pad / 2, 0x40000000);
        }
        canvas.drawCircle(cx, rect.centerY(), radius - 2, paint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
