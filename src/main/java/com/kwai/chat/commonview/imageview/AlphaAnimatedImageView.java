/*
 * Image view whose image and background, given as layout attributes or resource ids, are wrapped
 * as PressAlphaDrawable so they fade while the view is pressed.
 */
package com.kwai.chat.commonview.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.kwai.chat.commonview.CommonViewResources;
import com.kwai.chat.commonview.baseview.BaseImageView;

/**
 * Image view with press and release anim.The while image be alpha when
 * pressed.
 * 
 * 
 */
public class AlphaAnimatedImageView extends BaseImageView {

	private int backgroundResId = 0;
	private int imageResId = 0;

	public AlphaAnimatedImageView(Context context) {
		super(context);
	}

	public AlphaAnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		TypedArray a = context.obtainStyledAttributes(attrs, CommonViewResources.Styleable.AlphaAnimatedImageView);
		
		int resId = a.getResourceId(CommonViewResources.Styleable.AlphaAnimatedImageView_src, 0);
		int backgroundId = a.getResourceId(CommonViewResources.Styleable.AlphaAnimatedImageView_bg, 0);
		a.recycle();
		
		// A zero id, returned when an attribute is absent, leaves the image or background unset.
		setImageResource(resId);
		setBackgroundResource(backgroundId);
		
	}

	/**
	 * The while image be alpha when pressed.
	 */
	@Override
	public void setImageResource(int resId) {
		// Loads only a positive id that differs from the last one, so repeating an id keeps the
		// current drawable. The resource is cast to BitmapDrawable and its bitmap rewrapped.
		if (resId > 0 && imageResId != resId) {
			BitmapDrawable drawable = (BitmapDrawable) getResources()
					.getDrawable(resId);
			setImageDrawable(new PressAlphaDrawable(getResources(), drawable
					.getBitmap()));	
		}
		
		// The id is recorded even when nothing was loaded, so zero resets the cached id but leaves
		// the shown drawable in place.
		imageResId = resId;
		
	}

	/**
	 * The image of the background is alpha when pressed.
	 */
	@Override
	public void setBackgroundResource(int resId) {
		if (resId > 0 && backgroundResId != resId) {
			BitmapDrawable drawable = (BitmapDrawable) getResources()
					.getDrawable(resId);
			setBackgroundDrawable(new PressAlphaDrawable(getResources(),
					drawable.getBitmap()));
		}
		
		backgroundResId = resId;
	}
	
}
