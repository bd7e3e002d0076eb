/*
 * Lazily created singleton that gets one-shot location fixes through the Baidu LocationClient.
 * requestLocation queues startLocation on the urgent pool, which zeroes the stored coordinates and
 * starts the client. Each callback is queued back to the same pool, where handleLocationResult
 * stops the client. It keeps the coordinates only for GPS, offline or network fixes and posts a
 * BoolHolder with the outcome on the default EventBus.
 */
package com.kwai.buff.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.kwai.buff.model.BoolHolder;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.threading.ThreadPools;

import org.greenrobot.eventbus.EventBus;

public class LocationProvider implements BDLocationListener {

    /**
     * Volatile so the double-checked locking in getInstance cannot see a partly built instance.
     */
    private static volatile LocationProvider instance = null;

    private LocationClient locationClient;
    private double latitude;
    private double longitude;

    public static LocationProvider getInstance() {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider();
                }
            }
        }
        return instance;
    }

    private LocationProvider() {
        locationClient = new LocationClient(GlobalContext.getAppContext());
        locationClient.registerLocationListener(this);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Coordinates are requested in the gcj02 system, so getLatitude and getLongitude return
        // gcj02 values.
        option.setCoorType("gcj02");
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
    }

    public void requestLocation() {
        ThreadPools.submitUrgent(LocationStartTask.create(this));
    }

    final void startLocation() {
        // Zeroing first means a failed fix leaves 0, 0 instead of the previous coordinates.
        latitude = 0;
        longitude = 0;
        locationClient.start();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        ThreadPools.submitUrgent(LocationResultTask.create(this, location));
    }

    final void handleLocationResult(BDLocation location) {
        // Stopping on the first result makes each requestLocation yield a single fix.
        locationClient.stop();
        Tracer.verbose("location result is: " + location.getLocTypeDescription());

        boolean success = false;
        // Any other location type, such as an error code, leaves success false and the coordinates
        // at 0.
        switch (location.getLocType()) {
            case BDLocation.TypeGpsLocation:
            case BDLocation.TypeOffLineLocation:
            case BDLocation.TypeNetWorkLocation:
                success = true;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                break;
        }
        EventBus.getDefault().post(new BoolHolder(success));
    }
}
