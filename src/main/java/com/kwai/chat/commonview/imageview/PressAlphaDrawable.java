/*
 * Bitmap drawable whose alpha follows the view state: pressed makes it translucent, while selected
 * or enabled makes it opaque.
 */
package com.kwai.chat.commonview.imageview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class PressAlphaDrawable extends BitmapDrawable {

	public PressAlphaDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		this.setState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_selected, android.R.attr.state_enabled });
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean result = true;
		// Each recognised state overwrites the alpha, so the last one in the array wins. 0x78 is
		// 120 of 255, about 47% opacity.
		for (int state : states) {
			if (state == android.R.attr.state_pressed) {
				setAlpha(0x78);
			} else if (state == android.R.attr.state_selected) {
				setAlpha(0xff);
			} else if (state == android.R.attr.state_enabled) {
				setAlpha(0xff);
			}
		}
		return result;
	}
}
