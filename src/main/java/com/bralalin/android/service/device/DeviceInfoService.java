package com.bralalin.android.service.device;

/**
 * Device facts sent with every API call (see com.bralalin.api.CommonParams).
 */
public interface DeviceInfoService {

    String getAppVersion();

    String getMacAddress();

    String getDeviceId();
}
