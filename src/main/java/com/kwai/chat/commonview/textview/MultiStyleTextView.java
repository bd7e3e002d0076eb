/*
 * Swaps a text view's background between two drawables read from XML, one shown at rest and one
 * while a touch is held. The constructor reads both and applies the normal one. onTouchEvent
 * switches between them and then hands the event to the base class.
 */
package com.kwai.chat.commonview.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.kwai.chat.commonview.CommonViewResources;
import com.kwai.chat.commonview.baseview.BaseTextView;

/**
 * 添加属性，用于指定TextView的两种状态背景:
 * <p>
 * normalBg 默认情况下的背景
 * pressedBg 按下后的背景
 */
public class MultiStyleTextView extends BaseTextView {

    /**
     * The normalBg and pressedBg attributes are read once in the constructor. Either may be null
     * when it is absent from the XML, and setting it then clears the background.
     */
    private Drawable normalBackground;
    private Drawable pressedBackground;

    /**
     * This is the only constructor, so every instance loads its backgrounds here, and the view can
     * only be built with an AttributeSet.
     */
    public MultiStyleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBackgrounds(context, attrs);
    }

    private void loadBackgrounds(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, CommonViewResources.Styleable.MultiStyleTextView);
        normalBackground = a.getDrawable(CommonViewResources.Styleable.MultiStyleTextView_normalBg);
        pressedBackground = a.getDrawable(CommonViewResources.Styleable.MultiStyleTextView_pressedBg);
        // The TypedArray is recycled only after both drawables are read. Reading from it after
        // recycle is not allowed.
        a.recycle();
        setBackground(normalBackground);
    }

    /**
     * Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change the background. Every other action leaves it as it is.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setBackground(pressedBackground);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackground(normalBackground);
                break;
        }

        // The background is swapped before the base handler runs, and its return value is passed
        // through, so click handling in the base class still applies.
        return super.onTouchEvent(event);
    }
}
