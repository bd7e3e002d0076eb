/*
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), written from the
 * app's calls. After start() it answers one fixed position to the registered listeners on the main
 * thread, unless stopped first. The position comes from the system properties buff.location.lat and
 * buff.location.lng (decimal degrees), by default 39.9087, 116.3975. A value that doesn't parse (e.g.
 * "none") gives what the SDK answers when it has no fix: a BDLocation of type TypeCriteriaException.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    static final String PROPERTY_LATITUDE = "buff.location.lat";
    static final String PROPERTY_LONGITUDE = "buff.location.lng";

    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
        BDLocation fix;
        try {
            fix = new BDLocation(BDLocation.TypeGpsLocation,
                    "fixed position from " + PROPERTY_LATITUDE + "/" + PROPERTY_LONGITUDE,
                    Double.parseDouble(System.getProperty(PROPERTY_LATITUDE, "39.9087")),
                    Double.parseDouble(System.getProperty(PROPERTY_LONGITUDE, "116.3975")));
        } catch (NumberFormatException e) {
            fix = new BDLocation(BDLocation.TypeCriteriaException, "no fix: " + e.getMessage(), 0, 0);
        }
        final BDLocation location = fix;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (started) {
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
