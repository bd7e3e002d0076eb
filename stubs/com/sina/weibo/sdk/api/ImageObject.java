/*
 * Stand-in for the Weibo SDK 4.x image object (com.sina.weibo.sdk.api.ImageObject): image bytes or
 * a local path.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {
    public byte[] imageData;
    public String imagePath;

    /**
     * A null bitmap leaves no image bytes.
     */
    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
