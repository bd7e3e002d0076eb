package com.bralalin.android.service.config;

/**
 * What BralaLin.init sets up. The defaults suit the app; a subclass may return other configs, and
 * a null HTTP or image config keeps BralaLin's default.
 */
public class ServiceConfig {

    public HttpConfig getHttpConfig() {
        return new HttpConfig.DefaultProvider();
    }

    public ImageConfig getImageConfig() {
        return new ImageConfig.DefaultTracker();
    }

    public LogConfig getLogConfig() {
        return new LogConfig(1, "BralaLin");
    }
}
