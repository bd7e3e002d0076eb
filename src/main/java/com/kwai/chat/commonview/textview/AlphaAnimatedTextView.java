package com.kwai.chat.commonview.textview;

import android.content.Context;
import android.util.AttributeSet;

import com.kwai.chat.commonview.baseview.BaseTextView;

/**
 * Text view that turns translucent while pressed, like AlphaAnimatedImageView.
 */
public class AlphaAnimatedTextView extends BaseTextView {

    /**
     * 0x78 of 0xff, the pressed alpha of PressAlphaDrawable.
     */
    private static final float PRESSED_ALPHA = 0x78 / 255f;

    public AlphaAnimatedTextView(Context context) {
        super(context);
    }

    public AlphaAnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
