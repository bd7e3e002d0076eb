package com.facebook.imagepipeline.h;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.facebook.common.internal.g;
import com.facebook.common.internal.k;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.imagepipeline.common.TooManyBitmapsException;
import com.facebook.imagepipeline.nativecode.Bitmaps;

/**
 * Base for decoders that read from a pooled byte buffer. Subclasses supply the two decode methods,
 * and every result passes through a(Bitmap).
 */
abstract class b implements e {

  // JPEG end-of-image marker
  protected static final byte[] a_3 = new byte[] { (byte) 0xFF, (byte) 0xD9 };

  private final com.facebook.imagepipeline.memory.a b_3;

  public b() {
    this.b_3 = com.facebook.imagepipeline.memory.b.a();
  }

  @Override
  public com.facebook.common.references.a<Bitmap> a(
      final com.facebook.imagepipeline.f.d encodedImage,
      final Bitmap.Config config) {
    final BitmapFactory.Options bitmapOptions = a(encodedImage.i(), config);
    com.facebook.common.references.a<PooledByteBuffer> jpegByteBufferRef = encodedImage.c();
    g.a(jpegByteBufferRef);
    try {
      final Bitmap bitmap = a(jpegByteBufferRef, bitmapOptions);
      return a(bitmap);
    } finally {
      // Sits in finally so the reference is released even when a subclass decode throws.
      com.facebook.common.references.a.c(jpegByteBufferRef);
    }
  }

  @Override
  public com.facebook.common.references.a<Bitmap> a(
      final com.facebook.imagepipeline.f.d encodedImage,
      final Bitmap.Config config,
      final int count) {

    final BitmapFactory.Options bitmapOptions = a(encodedImage.i(), config);
    com.facebook.common.references.a<PooledByteBuffer> jpegByteBufferRef = encodedImage.c();
    g.a(jpegByteBufferRef);
    try {
      final Bitmap bitmap = a(jpegByteBufferRef, count, bitmapOptions);
      return a(bitmap);
    } finally {
      com.facebook.common.references.a.c(jpegByteBufferRef);
    }
  }

  abstract Bitmap a(
      final com.facebook.common.references.a<PooledByteBuffer> jpeg,
      final BitmapFactory.Options bitmapOptions);

  abstract Bitmap a(
      final com.facebook.common.references.a<PooledByteBuffer> jpeg,
      final int length,
      final BitmapFactory.Options bitmapOptions);

  private static BitmapFactory.Options a(
      final int sampleSize,
      final Bitmap.Config bitmapConfig) {

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = true;
    options.inPreferredConfig = bitmapConfig;
    // Legacy flags: purgeable lets the system reclaim pixel memory, and input-shareable lets it
    // keep the input for re-decoding.
    options.inPurgeable = true;
    options.inInputShareable = true;
    options.inSampleSize = sampleSize;
    // inMutable exists only from Honeycomb onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      options.inMutable = true;
    }
    return options;
  }

  // Checks whether the first jpegLength bytes end with the JPEG end-of-image marker
  protected static boolean a(com.facebook.common.references.a<PooledByteBuffer> jpeg, int jpegLength) {
      final PooledByteBuffer jpegBuf = jpeg.a();
      // The length check keeps both indices non-negative; a length of 1 would otherwise read index
      // -1.
      return jpegLength >= 2
          && jpegBuf.a(jpegLength - 2) == (byte) 0xFF
          && jpegBuf.a(jpegLength - 1) == (byte) 0xD9;
  }

  /**
   * Every failure path recycles the bitmap before throwing, so the caller never receives a bitmap
   * that was not accepted.
   */
  public com.facebook.common.references.a<Bitmap> a(Bitmap bitmap) {
    try {
      Bitmaps.a(bitmap);
    } catch (Exception e) {
      bitmap.recycle();
      throw k.b(e);
    }

    // A false result means b_3 did not take the bitmap; it is freed and TooManyBitmapsException is
    // thrown.
    if (!this.b_3.a(bitmap)) {
      bitmap.recycle();
      throw new TooManyBitmapsException();
    }
    return com.facebook.common.references.a.a(bitmap, this.b_3.a());
  }
}
