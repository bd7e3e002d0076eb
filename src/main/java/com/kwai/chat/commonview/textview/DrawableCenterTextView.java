/*
 * Centers a text view's left or right compound drawable together with its text by shifting the
 * canvas before the normal text drawing runs. On each draw it measures the text with the view's
 * paint and adds the drawable's intrinsic width and the compound padding to get a body width. It
 * then translates by half of the leftover view width. When a right drawable is present, it also
 * sets the right padding so that the body fits.
 */
package com.kwai.chat.commonview.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.logger.MyLog;

/**
 * 居中显示 DrawableLeft 和 DrawableText
 */
public class DrawableCenterTextView extends BaseTextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // getCompoundDrawables returns the drawables in left, top, right, bottom order, so
            // index 0 is the left drawable and index 2 is the right one.
            Drawable[] drawables = getCompoundDrawables();
            if (null != drawables) {
                // draw left
                Drawable drawableLeft = drawables[0];
                // This branch only runs when there is no right drawable; that case is handled
                // below. Example: view width 300, text 100, drawable 40, padding 10 gives body 150
                // and a shift of 75.
                if (drawableLeft != null && drawables[2] == null && null != getText()) {

                    float textWidth = getPaint().measureText(getText().toString());

                    int drawablePadding = getCompoundDrawablePadding();

                    float bodyWidth = textWidth + drawableLeft.getIntrinsicWidth() + drawablePadding;
                    canvas.translate((getWidth() - bodyWidth) / 2, 0);
                }
                // draw right
                Drawable drawableRight = drawables[2];
                // With both a left and a right drawable set, a single shift is applied here,
                // with both drawables counted in the body width.
                if (drawableRight != null && null != getText()) {

                    float textWidth = getPaint().measureText(getText().toString());

                    int drawablePadding = getCompoundDrawablePadding();

                    float bodyWidth = textWidth + drawableRight.getIntrinsicWidth() + drawablePadding;
                    if (drawableLeft != null) {
                        bodyWidth += drawableLeft.getIntrinsicWidth() + drawablePadding;
                    }
                    // The right padding shrinks the text area to exactly the body width, for
                    // example 300 - 150 = 150. The translate of 75 below then moves that block to
                    // the middle.
                    setPadding(0, 0, (int) (getWidth() - bodyWidth), 0);
                    canvas.translate((getWidth() - bodyWidth) / 2, 0);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any exception is only logged, so super.onDraw still runs, and it draws without a
            // shift if the failure happened before translate.
            MyLog.e(e);
        } catch (IndexOutOfBoundsException e) {
            MyLog.e(e);
        } catch (Exception e) {
            MyLog.e(e);
        }
        super.onDraw(canvas);
    }
}
