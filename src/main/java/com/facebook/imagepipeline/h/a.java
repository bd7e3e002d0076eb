/*
 * Decodes encoded images into bitmaps whose pixel memory comes from a bitmap pool, and shares a
 * set of scratch decode buffers across calls. Each decode first reads only the image bounds into
 * an options object, then decodes into a pooled bitmap sized from those bounds. A failure with any
 * config other than ARGB_8888 is retried once with ARGB_8888. The partial overload caps the stream
 * to a byte count and, when the data is incomplete at that point, appends an end-of-image marker
 * so the decoder sees a terminated stream.
 */
package com.facebook.imagepipeline.h;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.Pools;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.streams.LimitedInputStream;
import com.facebook.common.streams.TailAppendingInputStream;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.memory.BitmapPool;
import com.facebook.imageutils.BitmapUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class a implements e {

  /**
   * Scratch buffers lent to the decoder as temp storage, shared by every decode on this instance.
   * A decode takes one, allocates a fresh 16 KB buffer if the pool is empty, and releases it back
   * afterward.
   */
  final Pools.SynchronizedPool<ByteBuffer> a_3;

  private final BitmapPool b;

  // JPEG end-of-image marker, appended to incomplete streams
  private static final byte[] c = new byte[] { (byte) 0xFF, (byte) 0xD9 };

  /**
   * Seeds the buffer pool with maxNumThreads buffers of 16 * 1024 bytes each. With 0, nothing is
   * seeded and the first decode allocates its own buffer.
   */
  public a(
      final BitmapPool bitmapPool,
      final int maxNumThreads,
      final Pools.SynchronizedPool byteBufferPool) {
    this.b = bitmapPool;
    this.a_3 = byteBufferPool;
    for (int i = 0; i < maxNumThreads; ++i) {
      this.a_3.release(ByteBuffer.allocate(16 * 1024));
    }
  }

  @Override
  public CloseableReference<Bitmap> a(
      EncodedImage encodedImage,
      Bitmap.Config bitmapConfig) {
    BitmapFactory.Options options = b(encodedImage, bitmapConfig);
    // A retry is only possible when a narrower config was asked for. An ARGB_8888 failure is
    // rethrown, which also keeps the retry from recursing more than once.
    final boolean retryOnFail = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
    try {
      return a(encodedImage.getInputStream(), options);
    } catch (RuntimeException re) {
      if (retryOnFail) {
        return a(encodedImage, Bitmap.Config.ARGB_8888);
      }
      throw re;
    }
  }

  @Override
  public CloseableReference<Bitmap> a(
      final EncodedImage encodedImage,
      final Bitmap.Config bitmapConfig,
      final int sampleSize) {

    // The third argument is used as a byte count: completeness is checked at that offset and the
    // stream is capped to it.
    final boolean isJpegComplete = encodedImage.isCompleteAt(sampleSize);
    final BitmapFactory.Options options = b(encodedImage, bitmapConfig);
    InputStream jpegStream = encodedImage.getInputStream();
    Preconditions.checkNotNull(jpegStream);
    // The stream is wrapped only when the image is longer than the cap; e.g. 10,000 bytes with a
    // cap of 6,000 exposes just the first 6,000.
    if (encodedImage.getSize() > sampleSize) {
      jpegStream = new LimitedInputStream(jpegStream, sampleSize);
    }
    if (!isJpegComplete) {
      jpegStream = new TailAppendingInputStream(jpegStream, c);
    }
    final boolean retryOnFail = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
    try {
      return a(jpegStream, options);
    } catch (RuntimeException re) {
      if (retryOnFail) {
        // The retry goes through the two-argument overload, so it reads a fresh, uncapped stream
        // of the image.
        return a(encodedImage, Bitmap.Config.ARGB_8888);
      }
      throw re;
    }
  }

  /**
   * Expects options already filled by b(), with outWidth, outHeight and inPreferredConfig set. The
   * pooled bitmap is requested at the byte size derived from those bounds and that config.
   */
  protected CloseableReference<Bitmap> a(
      InputStream inputStream,
      BitmapFactory.Options options) {
    Preconditions.checkNotNull(inputStream);
    int width = options.outWidth;
    int height = options.outHeight;
    int sizeInBytes = BitmapUtil.getSizeInByteForBitmap(width, height, options.inPreferredConfig);
    final Bitmap bitmap = b.get(sizeInBytes);
    if (bitmap == null) {
      throw new NullPointerException("BitmapPool.get returned null");
    }
    // inBitmap makes the decoder write into the pooled bitmap instead of allocating a new one.
    options.inBitmap = bitmap;
    ByteBuffer decodeBuffer = a_3.acquire();
    if (decodeBuffer == null) {
      decodeBuffer = ByteBuffer.allocate(16 * 1024);
    }
    Bitmap decodedBitmap;
    try {
      // The finally block returns the scratch buffer whether decoding succeeds or throws. On a
      // throw, the pooled bitmap is also released so it does not stay checked out.
      options.inTempStorage = decodeBuffer.array();
      decodedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
    } catch (RuntimeException re) {
      b.release(bitmap);
      throw re;
    } finally {
      a_3.release(decodeBuffer);
    }
    // If the decoder returned a different bitmap than the pooled one, the pooled one goes back to
    // the pool, the other is recycled, and the call fails.
    if (bitmap != decodedBitmap) {
      b.release(bitmap);
      decodedBitmap.recycle();
      throw new IllegalStateException();
    }
    // Closing the returned reference releases the bitmap to the pool.
    return CloseableReference.of(decodedBitmap, b);
  }

  /**
   * Runs a bounds-only pass over the image's stream at the image's sample size and rejects data
   * the decoder cannot size, which shows up as -1 dimensions. It then turns the same options into
   * a full, mutable, dithered decode with the requested config.
   */
  private static BitmapFactory.Options b(
      final EncodedImage encodedImage,
      final Bitmap.Config bitmapConfig) {

    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inSampleSize = encodedImage.getSampleSize();
    decodeOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(encodedImage.getInputStream(), null, decodeOptions);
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
