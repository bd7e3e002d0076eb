/*
 * Maps a requested service interface to the single object that implements it: HTTP, image loading,
 * JSON parsing or device information. The HTTP and image services get their configs from BralaLin
 * when they are handed out. Device information comes from values AppGlobals holds, and the MAC
 * address is cached after the first read.
 */
package com.bralalin.android.service.config;

import android.content.Context;

import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.device.DeviceInfoService;
import com.bralalin.android.service.http.HttpService;
import com.bralalin.android.service.http.client.HttpServiceImpl;
import com.bralalin.android.service.image.ImageService;
import com.bralalin.android.service.image.glide.GlideImageService;
import com.bralalin.android.service.json.JsonHelper;
import com.bralalin.android.service.json.JsonParser;
import com.bralalin.android.util.AppGlobals;
import com.bralalin.android.util.DeviceUtil;

/**
 * Hands out the one implementation of each service interface.
 */
public class ServiceFactory {

    /**
     * A single shared instance, so the cached MAC address lasts as long as the process.
     */
    private static final DeviceInfoService deviceInfo = new AppDeviceInfo();

    /**
     * Throws IllegalArgumentException for any other class, so asking for an implementation type
     * such as HttpServiceImpl also fails.
     */
    public static <T> T create(Context context, Class<T> clazz) {
        Object service;
        if (clazz == HttpService.class) {
            service = HttpServiceImpl.getInstance(context, BralaLin.getPrimaryProvider());
        } else if (clazz == ImageService.class) {
            service = GlideImageService.getInstance(BralaLin.getSecondaryProvider());
        } else if (clazz == JsonParser.class) {
            service = JsonHelper.getInstance();
        } else if (clazz == DeviceInfoService.class) {
            service = deviceInfo;
        } else {
            throw new IllegalArgumentException("no service for " + clazz.getName());
        }
        // A checked cast back to the requested interface type.
        return clazz.cast(service);
    }

    /**
     * Reads what AppGlobals.init found; the MAC address is read once.
     */
    private static class AppDeviceInfo implements DeviceInfoService {
        private String macAddress;
        /**
         * Kept apart from macAddress so that a null result is also cached and not read again.
         */
        private boolean macRead;

        @Override
        public String getAppVersion() {
            // Read at each call, so it reflects AppGlobals' current value.
            return AppGlobals.versionName;
        }

        @Override
        public synchronized String getMacAddress() {
            if (!macRead) {
                macAddress = DeviceUtil.getMacAddress();
                macRead = true;
            }
            return macAddress;
        }

        @Override
        public String getDeviceId() {
            return AppGlobals.deviceId;
        }
    }
}
