/*
 * Exposes a sensor type, tag, and a readable, writable float array.
 */
package com.velbeno.gifshow.magicemoji.callback;

public interface SensorSource {

    int getSensorType();
    float[] getSensorValues();
    void setSensorValues(float[] values);
    String getSensorTag();
}
