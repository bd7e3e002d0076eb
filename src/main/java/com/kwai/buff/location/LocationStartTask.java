/*
 * Runnable queued on the urgent pool by requestLocation; it calls startLocation, which zeroes the
 * coordinates and starts the client.
 */
package com.kwai.buff.location;

final class LocationStartTask implements Runnable {
    private final LocationProvider provider;

    private LocationStartTask(LocationProvider provider) {
        this.provider = provider;
    }

    public static Runnable create(LocationProvider provider) {
        return new LocationStartTask(provider);
    }

    @Override
    public void run() {
        provider.startLocation();
    }
}
