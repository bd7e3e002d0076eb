package com.kwai.chat.components.utils.bitmap;

import android.graphics.Bitmap;

/**
 * 模糊处理位图（相机占位图）
 */
public class BitmapSaver {

    /**
     * Blurs the bitmap with three box-blur passes of the given radius, which come close to a
     * gaussian blur. With inPlace the given bitmap (which must be mutable) is changed and returned;
     * otherwise a blurred copy is returned.
     */
    public static Bitmap save(Bitmap bitmap, int radius, boolean inPlace) {
        Bitmap target = inPlace ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = target.getWidth();
        int h = target.getHeight();
        if (radius < 1 || w == 0 || h == 0) {
            return target;
        }
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        target.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, 1, w);
            boxBlur(buffer, pixels, h, w, radius, w, 1);
        }
        target.setPixels(pixels, 0, w, 0, 0, w, h);
        return target;
    }

    /**
     * Averages each pixel with its neighbours within radius along one axis, clamping at the
     * edges. step walks along a line, lineStep moves to the next line.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int drop = in[base + clamp(i - radius, length) * step];
                int add = in[base + clamp(i + radius + 1, length) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
