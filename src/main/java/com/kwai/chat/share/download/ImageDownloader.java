package com.kwai.chat.share.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kwai.chat.components.threading.ThreadPools;
import com.kwai.chat.share.util.ImageUtils;

/**
 * Fetches an http(s) image for a share off the main thread and reports back on the main thread,
 * where the callers touch the share SDKs and finish their activities. The bytes come from
 * ImageUtils.loadImageBytes, which also keeps them in the "share_sdk" cache.
 */
public class ImageDownloader {

    public interface DownloadCallback {
        void onSuccess(byte[] data);

        void onFailure();
    }

    public void download(final String url, Context context, final DownloadCallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ThreadPools.submitNet(() -> {
            final byte[] data = ImageUtils.loadImageBytes(url, appContext);
            mainHandler.post(() -> {
                if (data != null && data.length > 0) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure();
                }
            });
        });
    }
}
