package com.facebook.imagepipeline.h;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.Pools;

import com.facebook.common.internal.g;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Decodes with BitmapFactory straight into a bitmap obtained from b (via inBitmap), using 16 KiB
 * scratch buffers shared by all decoding threads.
 */
@ThreadSafe
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class a implements e {

  final Pools.SynchronizedPool<ByteBuffer> a_3;

  private final com.facebook.imagepipeline.memory.c b;

  // JPEG end-of-image marker, appended to incomplete streams
  private static final byte[] c = new byte[] { (byte) 0xFF, (byte) 0xD9 };

  public a(
      final com.facebook.imagepipeline.memory.c bitmapPool,
      final int maxNumThreads,
      final Pools.SynchronizedPool byteBufferPool) {
    this.b = bitmapPool;
    this.a_3 = byteBufferPool;
    // Pre-fills the pool with one 16 KiB (16384-byte) buffer per thread, so up to maxNumThreads
    // concurrent decodes need no new allocation.
    for (int i = 0; i < maxNumThreads; ++i) {
      this.a_3.release(ByteBuffer.allocate(16 * 1024));
    }
  }

  @Override
  public com.facebook.common.references.a<Bitmap> a(
      com.facebook.imagepipeline.f.d encodedImage,
      Bitmap.Config bitmapConfig) {
    BitmapFactory.Options options = b(encodedImage, bitmapConfig);
    // Only configs other than ARGB_8888 retry, and the retry asks for ARGB_8888, so there is at
    // most one extra attempt.
    final boolean retryOnFail = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
    try {
      return a(encodedImage.d(), options);
    } catch (RuntimeException re) {
      if (retryOnFail) {
        return a(encodedImage, Bitmap.Config.ARGB_8888);
      }
      throw re;
    }
  }

  @Override
  public com.facebook.common.references.a<Bitmap> a(
      final com.facebook.imagepipeline.f.d encodedImage,
      final Bitmap.Config bitmapConfig,
      final int sampleSize) {

    final boolean isJpegComplete = encodedImage.e(sampleSize);
    final BitmapFactory.Options options = b(encodedImage, bitmapConfig);
    InputStream jpegStream = encodedImage.d();
    g.a(jpegStream);
    if (encodedImage.k() > sampleSize) {
      jpegStream = new com.facebook.common.f.a(jpegStream, sampleSize);
    }
    // This wrapper goes outermost, so c comes after the stream produced by the sampleSize wrapper
    // above.
    if (!isJpegComplete) {
      jpegStream = new com.facebook.common.f.b(jpegStream, c);
    }
    final boolean retryOnFail = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
    try {
      return a(jpegStream, options);
    } catch (RuntimeException re) {
      if (retryOnFail) {
        return a(encodedImage, Bitmap.Config.ARGB_8888);
      }
      throw re;
    }
  }

  protected com.facebook.common.references.a<Bitmap> a(
      InputStream inputStream,
      BitmapFactory.Options options) {
    g.a(inputStream);
    int width = options.outWidth;
    int height = options.outHeight;
    // width and height come from the bounds pass in b(...), which already applied inSampleSize.
    int sizeInBytes = com.facebook.d.a.a(width, height, options.inPreferredConfig);
    final Bitmap bitmap = b.a(sizeInBytes);
    if (bitmap == null) {
      throw new NullPointerException("BitmapPool.get returned null");
    }
    // Decoding into this bitmap relies on b(...) having set inMutable.
    options.inBitmap = bitmap;
    ByteBuffer decodeBuffer = a_3.acquire();
    // An empty pool yields null, so a fresh buffer is used; the finally block offers it to the
    // pool as well.
    if (decodeBuffer == null) {
      decodeBuffer = ByteBuffer.allocate(16 * 1024);
    }
    Bitmap decodedBitmap;
    try {
      // The decoder uses this array as scratch space instead of allocating its own on every
      // decode.
      options.inTempStorage = decodeBuffer.array();
      decodedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
    } catch (RuntimeException re) {
      b.a(bitmap);
      throw re;
    } finally {
      a_3.release(decodeBuffer);
    }
    // BitmapFactory must have written into the supplied bitmap; any other result is discarded and
    // both bitmaps are freed.
    if (bitmap != decodedBitmap) {
      b.a(bitmap);
      decodedBitmap.recycle();
      throw new IllegalStateException();
    }
    return com.facebook.common.references.a.a(decodedBitmap, b);
  }

  private static BitmapFactory.Options b(
      final com.facebook.imagepipeline.f.d encodedImage,
      final Bitmap.Config bitmapConfig) {

    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inSampleSize = encodedImage.i();
    decodeOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(encodedImage.d(), null, decodeOptions);
    // BitmapFactory reports -1 dimensions when it cannot read the header.
    if (decodeOptions.outWidth == -1 || decodeOptions.outHeight == -1) {
      throw new IllegalArgumentException();
    }
    decodeOptions.inJustDecodeBounds = false;
    decodeOptions.inDither = true;
    decodeOptions.inPreferredConfig = bitmapConfig;
    decodeOptions.inMutable = true;
    return decodeOptions;
  }
}
