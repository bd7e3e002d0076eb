package com.bralalin.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * Decodes the image at uri, shrunk by sampleSize (2 gives half width and height).
     *
     * @return the bitmap, or null when the uri cannot be read or decoded
     */
    public static Bitmap decode(Context context, Uri uri, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
