package com.velbeno.plugin.magicemoji.util;

import android.hardware.SensorEventListener;

/**
 * Plain holder whose public fields are read and written directly by callers.
 */
public class SensorValues {

    /**
     * Last sensor value returned
     */
    public float[] mValues = new float[16];
    /**
     * The accuracy of the last sensor's value.
     */
    public int mAccuracy;
    public SensorEventListener mSensorEventListener;
}
