package com.facebook.imagepipeline.h;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.EncodedImage;

/**
 * Decodes an encoded image into a bitmap the caller must close.
 */
public interface e {
    CloseableReference<Bitmap> a(EncodedImage encodedImage, Bitmap.Config bitmapConfig);

    /**
     * Decodes only the first length bytes of a JPEG, completing it with an end-of-image marker where
     * it lacks one.
     */
    CloseableReference<Bitmap> a(EncodedImage encodedImage, Bitmap.Config bitmapConfig, int length);
}
