/*
 * Hands Lottie image-asset requests to the fragment: fetchBitmap passes each asset to
 * CallFragment.loadImageAsset and returns its bitmap. Instances come only from create().
 */
package com.bralalin.call.call;

import android.graphics.Bitmap;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieImageAsset;

final class LottieImageLoader implements ImageAssetDelegate {
  private final CallFragment fragment;

  private LottieImageLoader(CallFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public Bitmap fetchBitmap(LottieImageAsset asset) {
    return fragment.loadImageAsset(asset);
  }

  public static ImageAssetDelegate create(CallFragment fragment) {
    return new LottieImageLoader(fragment);
  }
}
