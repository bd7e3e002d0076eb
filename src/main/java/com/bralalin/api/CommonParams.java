/*
 * Builds a new map on each call with the fixed platform value "android", the app version, release
 * channel, MAC address and device id. APIRequester merges this map into both kinds of request, so
 * its keys override same-named request parameters.
 */
package com.bralalin.api;

import com.kwai.chat.components.channel.ReleaseChannel;
import com.bralalin.android.service.ServiceLocator;
import com.bralalin.android.service.device.DeviceInfoService;

import java.util.HashMap;
import java.util.Map;

public class CommonParams {

    public static Map<String, String> getCommonParams() {
        String appver = ServiceLocator.create(DeviceInfoService.class).getAppVersion();
        String channel = ReleaseChannel.getChannel();
        String mac = ServiceLocator.create(DeviceInfoService.class).getMacAddress();
        String deviceId = ServiceLocator.create(DeviceInfoService.class).getDeviceId();

        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("appver", appver);
        params.put("channel", channel);
        params.put("mac", mac);
        params.put("deviceId", deviceId);

        return params;
    }

}
