package com.bralalin.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备ID: a random id made on first use and kept in the app's preferences, so it stays the same
 * until the app data is cleared.
 */
public class DeviceIdProvider {

    private final SharedPreferences prefs;

    public DeviceIdProvider(Context context) {
        prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
    }

    public synchronized String getDeviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
