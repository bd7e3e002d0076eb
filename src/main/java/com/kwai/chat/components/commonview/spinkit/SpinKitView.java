/*
 * Shows a Sprite as an indeterminate ProgressBar drawable and tints any Sprite it is given with
 * the colour read from spinKitColor.
 */
package com.kwai.chat.components.commonview.spinkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.kwai.chat.components.commonview.ResourceIds;
import com.kwai.chat.components.commonview.spinkit.sprite.Sprite;

/**
 * Indeterminate progress bar that shows a Sprite; the ProgressBar starts and stops the sprite as
 * the view shows and hides.
 */
public class SpinKitView extends ProgressBar {

    private int color = Color.WHITE;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets a theme's progressBarStyle supply spinKitColor; the attribute
        // falls back to white.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SpinKitView, defStyleAttr, 0);
        color = a.getColor(ResourceIds.Styleable.SpinKitView_spinKitColor, Color.WHITE);
        a.recycle();
        // Indeterminate mode is what makes ProgressBar show and animate the indeterminate
        // drawable.
        setIndeterminate(true);
    }

    /**
     * A sprite takes the view's spinKitColor.
     */
    @Override
    public void setIndeterminateDrawable(Drawable d) {
        // Only Sprite instances are recoloured; any other drawable is handed to ProgressBar
        // unchanged.
        if (d instanceof Sprite) {
            ((Sprite) d).setColor(color);
        }
        super.setIndeterminateDrawable(d);
    }
}
