/*
 * Loads bitmaps and UTF-8 text from filesystem paths. Bitmap decoding escalates from full size to
 * half and then quarter sampling whenever a decode throws, and text is read line by line into one
 * string.
 */
package com.velbeno.gifshow.magicemoji.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileBitmapLoader implements BitmapLoader {
    public FileBitmapLoader()
    {
    }

    @Override
    public Bitmap loadBitmap(String fileName) {
        Bitmap bmp = null;
        try {
            // A missing or undecodable file returns null without throwing, so the retries below
            // only run when decoding throws.
            bmp = BitmapFactory.decodeFile(fileName);
        } catch (Throwable e) {
            // retry with downsampling, e.g. when the full-size decode runs out of memory
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so 4000x3000 decodes as 2000x1500, a
            // quarter of the pixels; 4 gives 1000x750.
            opts.inSampleSize = 2;
            try {
                bmp = BitmapFactory.decodeFile(fileName, opts);
            } catch (Throwable e1) {
                opts.inSampleSize = 4;
                // Nothing guards this last attempt, so a throw here propagates to the caller.
                bmp = BitmapFactory.decodeFile(fileName, opts);
            }
        }
        return bmp;
    }

    @Override
    public String loadText(String fileName) {
        StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader
                    (new FileInputStream(fileName), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips "\n" or "\r\n", so line endings come out normalized and a
                // trailing "\n" is always added; "a\r\nb" becomes "a\nb\n".
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            // Returns the text read before the failure, an empty string if the file never opened,
            // never null.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
        return content.toString();
    }
}
