package com.kwai.chat.components.utils;

import com.kwai.chat.components.tracer.Tracer;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流的关闭
 */
public class StreamUtils {

    /**
     * Closes the stream and logs a failure.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Tracer.errorException(e);
            }
        }
    }

    /**
     * Closes the stream and ignores a failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
