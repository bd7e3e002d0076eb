/*
 * Tracks device orientation from the accelerometer as one of four codes in the public orientation
 * field, which FaceppFaceDetect reads on every detect call. When Z is above 6.9367840475180325 the
 * X and Y thresholds are 4.905 in magnitude; otherwise they are 6.9367840475180325. The checks run
 * in the order x high, x low, y low, with 0 as the fallback.
 */
package com.velbeno.plugin.magicemoji.facedetect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorEventUtil implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mSensor;
    public int orientation = 0;
    public boolean isFrontCamera = true;

    public SensorEventUtil(Activity context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registration happens in the constructor, so orientation updates begin as soon as the
        // helper exists.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];

            // 根据重力分量判断设备方向
            if (event.values[SensorManager.DATA_Z] > 6.9367840475180325) {
                // Example: x = 5, y = 0, z = 8 passes the first test and gives orientation 1. With
                // z = 3 the same x is below 6.9367840475180325, so orientation becomes 0.
                if (x >= 4.905) {
                    orientation = 1;
                } else if (x <= -4.905) {
                    orientation = 2;
                } else if (y <= -4.905) {
                    orientation = 3;
                } else {
                    orientation = 0;
                }
            } else {
                if (x >= 6.9367840475180325) {
                    orientation = 1;
                } else if (x <= -6.9367840475180325) {
                    orientation = 2;
                } else if (y <= -6.9367840475180325) {
                    orientation = 3;
                } else {
                    orientation = 0;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
