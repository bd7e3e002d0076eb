/*
 * Abstract base for decoders that read the image's pooled byte buffer instead of a stream. Both
 * public decodes build purgeable options from the image's sample size and borrow the byte-buffer
 * reference for the length of the call. They hand the actual decode to a subclass, then pin the
 * result and count it against a shared bitmap counter. The buffer reference is closed in finally
 * on every path, including when the subclass or the pinning throws.
 */
package com.facebook.imagepipeline.h;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Throwables;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.common.TooManyBitmapsException;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.memory.BitmapCounter;
import com.facebook.imagepipeline.memory.BitmapCounterProvider;
import com.facebook.imagepipeline.nativecode.Bitmaps;

abstract class b implements e {

  // JPEG end-of-image marker
  protected static final byte[] a_3 = new byte[] { (byte) 0xFF, (byte) 0xD9 };

  /**
   * Counter obtained from BitmapCounterProvider. Each bitmap returned is added here, and the
   * reference's releaser gives it back on close.
   */
  private final BitmapCounter b_3;

  public b() {
    this.b_3 = BitmapCounterProvider.get();
  }

  @Override
  public CloseableReference<Bitmap> a(
      final EncodedImage encodedImage,
      final Bitmap.Config config) {
    final BitmapFactory.Options bitmapOptions = a(encodedImage.getSampleSize(), config);
    CloseableReference<PooledByteBuffer> jpegByteBufferRef = encodedImage.getByteBufferRef();
    Preconditions.checkNotNull(jpegByteBufferRef);
    try {
      final Bitmap bitmap = a(jpegByteBufferRef, bitmapOptions);
      return a(bitmap);
    } finally {
      CloseableReference.closeSafely(jpegByteBufferRef);
    }
  }

  /**
   * The third argument is passed to the subclass as the number of encoded bytes to decode.
   */
  @Override
  public CloseableReference<Bitmap> a(
      final EncodedImage encodedImage,
      final Bitmap.Config config,
      final int count) {

    final BitmapFactory.Options bitmapOptions = a(encodedImage.getSampleSize(), config);
    CloseableReference<PooledByteBuffer> jpegByteBufferRef = encodedImage.getByteBufferRef();
    Preconditions.checkNotNull(jpegByteBufferRef);
    try {
      final Bitmap bitmap = a(jpegByteBufferRef, count, bitmapOptions);
      return a(bitmap);
    } finally {
      CloseableReference.closeSafely(jpegByteBufferRef);
    }
  }

  abstract Bitmap a(
      final CloseableReference<PooledByteBuffer> jpeg,
      final BitmapFactory.Options bitmapOptions);

  abstract Bitmap a(
      final CloseableReference<PooledByteBuffer> jpeg,
      final int length,
      final BitmapFactory.Options bitmapOptions);

  private static BitmapFactory.Options a(
      final int sampleSize,
      final Bitmap.Config bitmapConfig) {

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = true;
    options.inPreferredConfig = bitmapConfig;
    options.inPurgeable = true;
    options.inInputShareable = true;
    options.inSampleSize = sampleSize;
    // inMutable is only set from Honeycomb on, where the options field is honoured.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      options.inMutable = true;
    }
    return options;
  }

  // Checks whether the first jpegLength bytes end with the JPEG end-of-image marker
  protected static boolean a(CloseableReference<PooledByteBuffer> jpeg, int jpegLength) {
      // Lengths below 2 short-circuit to false before any read, so read never gets a negative
      // index. E.g. length 500 checks the bytes at 498 and 499.
      final PooledByteBuffer jpegBuf = jpeg.get();
      return jpegLength >= 2
          && jpegBuf.read(jpegLength - 2) == (byte) 0xFF
          && jpegBuf.read(jpegLength - 1) == (byte) 0xD9;
  }

  /**
   * Pins the bitmap, then registers it with the counter. Either failure recycles the bitmap before
   * throwing, so the caller gets a counted reference or an exception, never an uncounted bitmap.
   */
  public CloseableReference<Bitmap> a(Bitmap bitmap) {
    try {
      Bitmaps.pinBitmap(bitmap);
    } catch (Exception e) {
      bitmap.recycle();
      throw Throwables.propagate(e);
    }

    // A false result from the counter means the bitmap is refused: it is recycled and a
    // TooManyBitmapsException is thrown.
    if (!this.b_3.increase(bitmap)) {
      bitmap.recycle();
      throw new TooManyBitmapsException();
    }
    return CloseableReference.of(bitmap, this.b_3.getReleaser());
  }
}
