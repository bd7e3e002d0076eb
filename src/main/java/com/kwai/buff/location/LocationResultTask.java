/*
 * Runnable that carries one BDLocation from the SDK callback to the urgent pool, where the
 * provider's handleLocationResult processes it off the callback thread.
 */
package com.kwai.buff.location;

import com.baidu.location.BDLocation;

final class LocationResultTask implements Runnable {
    private final LocationProvider provider;
    private final BDLocation location;

    private LocationResultTask(LocationProvider provider, BDLocation location) {
        this.provider = provider;
        this.location = location;
    }

    public static Runnable create(LocationProvider provider, BDLocation location) {
        return new LocationResultTask(provider, location);
    }

    @Override
    public void run() {
        provider.handleLocationResult(location);
    }
}
