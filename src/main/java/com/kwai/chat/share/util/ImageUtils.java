/*
 * Bitmap and byte helpers for the share flow: loading and scaling bitmaps, PNG encoding and
 * decoding, writing images to files, and fetching image bytes over HTTP with a cache in
 * SharedPreferences. Scaling always targets exact sizes without keeping the aspect ratio.
 * compressToPngBytes (when asked) and saveBitmapToFile recycle the bitmap they are given, so
 * callers must not reuse it. Many errors are caught and printed or dropped, and the methods then
 * return null, the input, or the File rather than throwing.
 */
package com.kwai.chat.share.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUtils {

    /**
     * Returns null if nothing exists at the path; otherwise decodes the whole file and scales it
     * to exactly width by height.
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        if (!new File(path).exists()) {
            return null;
        }

        Bitmap b = BitmapFactory.decodeFile(path);
        Bitmap sb = Bitmap.createScaledBitmap(b, width, height, true);
        // createScaledBitmap can return the source itself when the size already matches, and
        // recycling it then would return a recycled bitmap.
        if (sb != b) {
            b.recycle();
        }
        return sb;
    }

    /**
     * The cache key is the URL string in the private share_sdk preferences. On a miss, a non-200
     * response or a connection error leaves the stream null, so null is cached; a cached null
     * reads back as null, so the next call tries the download again.
     */
    public static byte[] loadImageBytes(String icon, Context context) {
        byte[] imageBytes = getCachedObject(context, icon);

        if (imageBytes == null) {

            InputStream is = null;
            HttpURLConnection conn = null;

            try {
                conn =
                        (HttpURLConnection)
                                new URL(icon).openConnection();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            imageBytes = readStream(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            putCachedObject(context, icon, imageBytes);
        }

        return imageBytes;
    }

    /**
     * Copies the stream one byte at a time until -1. It returns null for a null stream or a read
     * error and leaves the input open.
     */
    public static byte[] readStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) {
                    swapStream.write(b);
                }
                byte[] in_b = swapStream.toByteArray();
                swapStream.close();
                return in_b;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Quality 100 is ignored because PNG is lossless. Recycling happens only after the bytes are
     * captured, and a null bitmap yields null.
     */
    public static byte[] compressToPngBytes(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Stores o with Java serialization as Base64 text (flag 0, the default encoding) under key;
     * commit writes synchronously. Any failure is dropped and nothing is stored.
     */
    private static void putCachedObject(Context context, String key, Object o) {
        SharedPreferences sharedPref = context.getSharedPreferences("share_sdk", Context.MODE_PRIVATE);
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);

            byte[] objectBytes = baos.toByteArray();
            String objectString = new String(Base64.encode(objectBytes, 0));

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, objectString);
            editor.commit();


        } catch (Exception ex) {


        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }

                if (oos != null) {
                    oos.close();
                }


            } catch (Exception ex) {

            }
        }
    }

    /**
     * Reverses putCachedObject, returning null when the key is absent or the stored text fails to
     * deserialize.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getCachedObject(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("share_sdk", Context.MODE_PRIVATE);
        if (!sharedPref.contains(key)) {
            return null;
        }

        String objectString = sharedPref.getString(key, null);
        T result = null;

        byte[] objectBytes = Base64.decode(objectString, 0);
        ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
            result = (T) ois.readObject();
        } catch (StreamCorruptedException ex) {

        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }

                if (ois != null) {
                    ois.close();
                }


            } catch (Exception ex) {

            }
        }

        return result;
    }


    /**
     * 将bitmap转化成文件
     */
    public static File saveBitmapToFile(Bitmap bitmap, File file,
            Bitmap.CompressFormat format) {
        // Creates missing parent folders and the file, then recycles the bitmap after writing.
        // Errors are swallowed and the same File is returned either way, so its existence does not
        // prove the write succeeded.
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            BufferedOutputStream os = new BufferedOutputStream(
                    new FileOutputStream(file));
            bitmap.compress(format, 100, os);
            os.flush();
            os.close();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // Only a hint to the VM; a collection is not guaranteed.
            System.gc();

        } catch (Exception e) {

        }
        return file;
    }

    /**
     * 将字节数组写入文件
     */
    public static File writeBytesToFile(byte[] content, String dir, String fileName) {
        // Writes content to dir/fileName, creating dir if needed and replacing any existing file.
        // Errors are printed, and the File is returned even if the write failed.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            File sd = new File(dir);
            if (!(sd.exists()) && !(sd.isDirectory())) {
                sd.mkdirs();
            }
            file = new File(sd, fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing bos also closes fos, so the later close has no further effect.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 缩放图片
     */
    public static byte[] scaleImageBytes(byte[] imageBytes, int dstW, int dstH) {
        // Decodes, scales and re-encodes as PNG. If anything throws, the input comes back
        // unchanged: undecodable bytes give a null bitmap, scaleBitmap returns that null, and
        // bitmap.recycle() then throws into the catch.
        try {
            Bitmap bitmap = bytesToBitmap(imageBytes);
            Bitmap newBitmap = scaleBitmap(bitmap, dstW, dstH);
            byte[] scaledBytes = bitmapToPngBytes(newBitmap);
            bitmap.recycle();
            newBitmap.recycle();
            imageBytes = scaledBytes;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageBytes;
    }

    /**
     * Unlike compressToPngBytes, this leaves the bitmap unrecycled, so the caller keeps ownership
     * of it.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        byte[] imageBytes = null;
        if (bitmap == null) {
            return imageBytes;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        imageBytes = baos.toByteArray();

        return imageBytes;
    }

    /**
     * BitmapFactory also returns null for bytes it cannot decode.
     */
    public static Bitmap bytesToBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Scale factors are computed per axis, so 200 by 354 to 100 by 177 gives 0.5 on both, while
     * 400 by 300 to 100 by 100 gives 0.25 and about 0.333. On any exception, such as a null
     * bitmap, the input is returned.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int dstW, int dstH) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = ((float) dstW / width);
            float scaleHeight = ((float) dstH / height);
            matrix.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            return newBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

}
