/*
 * Holds process-wide library state: the application context plus an HTTP config and an image
 * config, each starting as a built-in default. init stores the application context, replaces a
 * config only when the ServiceConfig returns non-null for it, and then configures Logger. create
 * hands the stored context to ServiceFactory, so it should follow init.
 */
package com.bralalin.android.service;

import android.content.Context;

import com.bralalin.android.service.config.HttpConfig;
import com.bralalin.android.service.config.ImageConfig;
import com.bralalin.android.service.config.ServiceConfig;
import com.bralalin.android.service.config.ServiceFactory;
import com.bralalin.android.util.Logger;

public class BralaLin {

    private static Context appContext;
    private static HttpConfig primaryProvider = new HttpConfig.DefaultProvider();
    private static ImageConfig secondaryProvider = new ImageConfig.DefaultTracker();

    public synchronized static void init(final Context context, final ServiceConfig config) {
        // This is only a warning: execution continues with the application context taken from the
        // given one. The message uses Logger's initial level and tag, since configure runs
        // afterwards.
        if (context != context.getApplicationContext()) {
            Logger.debug("please init bralalin inside application,not other context");
        }
        appContext = context.getApplicationContext();
        setPrimaryProvider(config.getHttpConfig());
        setSecondaryProvider(config.getImageConfig());
        Logger.configure(config.getLogConfig());
    }

    private static void setPrimaryProvider(HttpConfig provider) {
        if (provider != null) {
            primaryProvider = provider;
        }
    }

    private static void setSecondaryProvider(ImageConfig provider) {
        if (provider != null) {
            secondaryProvider = provider;
        }
    }

    public static HttpConfig getPrimaryProvider() {
        return primaryProvider;
    }

    public static ImageConfig getSecondaryProvider() {
        return secondaryProvider;
    }

    public static <T> T create(Class<T> clazz) {
        return ServiceFactory.create(appContext, clazz);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
