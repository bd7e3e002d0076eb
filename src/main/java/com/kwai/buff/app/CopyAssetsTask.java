/*
 * Carries the target path and asset manager from AppHelper.initFaceModel onto the IO pool. Its run
 * method hands both to AppHelper.copyFaceModel, and create is the only way to build one.
 */
package com.kwai.buff.app;

import android.content.res.AssetManager;

final class CopyAssetsTask implements Runnable {

    private final String path;
    private final AssetManager assetManager;

    private CopyAssetsTask(String path, AssetManager assetManager) {
        this.path = path;
        this.assetManager = assetManager;
    }

    public static Runnable create(String path, AssetManager assetManager) {
        return new CopyAssetsTask(path, assetManager);
    }

    @Override
    public void run() {
        AppHelper.copyFaceModel(path, assetManager);
    }
}
