/*
 * Wraps the view's background in a ripple once, at construction, and puts a pressed-state colour
 * layer beneath the ripple.
 */
package com.kwai.chat.commonview.rippleview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.components.commonview.ResourceIds;

/**
 * Text view whose background shows a ripple from the touch point (rippleColor) and turns
 * pressedBackgroudColor while pressed, over its own background.
 */
public class RippleTextView extends BaseTextView {

    public RippleTextView(Context context) {
        this(context, null);
    }

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RippleTextView);
        int pressedColor = a.getColor(ResourceIds.Styleable.RippleTextView_pressedBackgroudColor, Color.TRANSPARENT);
        int rippleColor = a.getColor(ResourceIds.Styleable.RippleTextView_rippleColor, 0x33000000);
        a.recycle();

        StateListDrawable content = new StateListDrawable();
        // The pressed state goes in before the empty state set. StateListDrawable uses the first
        // entry that matches, and an empty set matches every state.
        content.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
        // This is read after super, so a background from the layout attributes is kept as the
        // resting layer. With none, a transparent one stands in so the list still has a default.
        Drawable background = getBackground();
        content.addState(new int[0], background != null ? background : new ColorDrawable(Color.TRANSPARENT));
        setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null));
        // Clickable so touches reach the pressed state and start the ripple even without a click
        // listener.
        setClickable(true);
    }
}
