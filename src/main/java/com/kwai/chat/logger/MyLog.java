/*
 * Logging entry point that forwards to Tracer.
 */
package com.kwai.chat.logger;

import com.kwai.chat.components.tracer.Tracer;

/**
 * 日志入口，写入 Tracer
 */
public class MyLog {

    public static void e(Throwable e) {
        // Passes the throwable unchanged to Tracer's exception logging.
        Tracer.errorException(e);
    }
}
