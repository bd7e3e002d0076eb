/*
 * Helpers that read a whole input into memory: one decodes a text asset as UTF-8 into a single
 * string, the other drains an input stream into a byte array. Neither throws; failures are logged
 * or printed instead.
 */
package com.velbeno.plugin.magicemoji.util;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
    private IOUtils() {

    }

    /**
     * A newline is appended after each line read, so the result ends with "\n" even when the
     * asset's last line had none. On an open or read error, the text gathered so far is returned,
     * which is empty if the open failed.
     */
    public static String loadString(AssetManager manager, String fileName) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(manager.open(fileName), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.d("camera", "assets io:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d("camera", "assets io:" + e.getMessage());
                }
            }
        }
        return builder.toString();
    }

    /**
     * Reads 1024-byte chunks until end of stream and closes both streams on success; returns null
     * if a read fails.
     */
    public static byte[] inputStreamToBytes(InputStream in) {

        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            byte[] data = bos.toByteArray();
            bos.close();
            in.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
