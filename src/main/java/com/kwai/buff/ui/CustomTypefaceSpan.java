/*
 * A span that replaces the paint's typeface with one fixed typeface. It does this both when text
 * is drawn and when it is measured, so drawn and measured widths use the same font.
 */
package com.kwai.buff.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        // The family name given to the parent is not what gets drawn, because both overrides below
        // set the typeface directly.
        super("normal");
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyledTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyledTypeface(paint, typeface);
    }

    /**
     * Example: the old style is BOLD_ITALIC (3) and tf is ITALIC (2), so fake = 3 & ~2 = 1, and
     * only fake bold is set. A null old typeface counts as style 0, so nothing is faked. A skew of
     * -0.25 slants the glyphs to imitate italic.
     */
    private static void applyStyledTypeface(Paint paint, Typeface tf) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        oldStyle = old == null ? 0 : old.getStyle();

        // Styles the old typeface had but the new one lacks are faked on the paint
        int fake = oldStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
