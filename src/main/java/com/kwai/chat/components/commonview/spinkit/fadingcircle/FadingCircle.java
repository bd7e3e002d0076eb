/*
 * Draws a spinner of four sprites, each sized to the top-left quarter of the square area. Each
 * sprite is turned about the centre by its own canvas rotation, so together they fill the square.
 * onBoundsChange sizes every child and puts its pivot at the centre, and drawChildren rotates the
 * canvas once per child. Every child runs the same 2400 ms cycle, shifted by 300 ms per index.
 */
package com.kwai.chat.components.commonview.spinkit.fadingcircle;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.animation.LinearInterpolator;

import com.kwai.chat.components.commonview.spinkit.SpinKitAnimatorBuilder;
import com.kwai.chat.components.commonview.spinkit.sprite.Sprite;
import com.kwai.chat.components.commonview.spinkit.sprite.SpriteContainer;

public class FadingCircle extends SpriteContainer
{
	private boolean inscribed = false;

	@Override
	public Sprite[] createChildren()
	{
		FadingCircleItem[] spriteChildren = new FadingCircleItem[4];
		for (int i = 0; i < spriteChildren.length; i++) {
			spriteChildren[i] = new FadingCircleItem();
			if (Build.VERSION.SDK_INT >= 24) {
				// Delays are 0, 300, 600 and 900 ms here, and -1200, -900, -600 and -300 ms on
				// older versions; both keep the 300 ms step.
				spriteChildren[i].setAnimationDelay(i * 300);
			} else {
				spriteChildren[i].setAnimationDelay(i * 300 - 1200);
			}
		}
		return spriteChildren;
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		Rect rect = clipSquare(bounds);
		int size = Math.min(rect.width(), rect.height());
		if (inscribed) {
			// Shrinks the side to that of a square inscribed in a circle of the old side, e.g. 100
			// becomes 70, leaving gaps of 15 on each side.
			size = (int) Math.sqrt(size * size / 2);
			int gapX = (rect.width() - size) / 2;
			int gapY = (rect.height() - size) / 2;
			rect = new Rect(rect.left + gapX, rect.top + gapY, rect.right - gapX, rect.bottom - gapY);
		}
		int sizeOfChild = size / 2;
		// Each child covers the top-left quarter plus one pixel, so its bottom-right corner, used
		// as the pivot, sits at the centre of the square.
		int offsetX = rect.left + sizeOfChild + 1;
		int offsetY = rect.top + sizeOfChild + 1;
		for (int i = 0; i < getChildCount(); i++) {
			Sprite spriteChild = getChildAt(i);
			spriteChild.setDrawBounds(rect.left, rect.top, offsetX, offsetY);
			spriteChild.setPivotX((float) (spriteChild.getDrawBounds().right));
			spriteChild.setPivotY((float) (spriteChild.getDrawBounds().bottom));
		}
	}

	@Override
	public void drawChildren(Canvas canvas)
	{
		Rect rect = clipSquare(getBounds());
		for (int i = 0; i < getChildCount(); i++) {
			int count = canvas.save();
			// Child i is turned by 45, 135, 225 or 315 degrees; restoreToCount undoes each
			// rotation so they do not add up.
			canvas.rotate(90 * i + 45, rect.centerX(), rect.centerY());
			Sprite spriteChild = getChildAt(i);
			spriteChild.draw(canvas);
			canvas.restoreToCount(count);
		}
	}

	private class FadingCircleItem extends com.kwai.chat.components.commonview.spinkit.sprite.ShapeSprite
	{

		public FadingCircleItem()
		{
			setAlpha(0);
			setRotateX(-180);
		}

		@Override
		public ValueAnimator createAnimation()
		{
			// Over 2400 ms the child fades in from 240 to 600 ms while flipping on X from -180 to
			// 0, holds full alpha until 1800 ms, then flips on Y and is transparent by 2160 ms.
			float fractions[] = { 0f, 0.1f, 0.25f, 0.75f, 0.9f, 1f };
			return new SpinKitAnimatorBuilder(this).alpha(fractions, 0, 0, 255, 255, 0, 0)
					.rotateX(fractions, -180, -180, 0, 0, 0, 0).rotateY(fractions, 0, 0, 0, 0, 180, 180)
					.duration(2400L).interpolator(new LinearInterpolator()).build();
		}
	}
}
